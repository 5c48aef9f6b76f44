import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 14 and 15, behind the activation check (passed by test code): the battles of level 3
 * (tools/mkdata.py: a weak monster below the arrival spot, whose fight summons one or two of the
 * level's kinds, and a strong one at the left edge, fought alone); then the rules the battle rests
 * on.
 * The map helpers are MapTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        bootPaid();
        newGame();
        // Level 0: the story trigger gives task 0, two potions and 200, the chest 100.
        go(DOWN, 418);
        go(RIGHT, 999);
        MapTest.closeMessage("获得 金疮药 x 2");
        MapTest.closeMessage("获得 200两");
        MapTest.closeMessage("前往长安城");
        for (int i = 0; i < 1000 && !(BattleScene.textPageShown && BattleScene.scrollLines != null
                && BattleScene.scrollOffset == GameCanvas.centerY - BattleScene.scrollLines.length * 25); i++) {
            Thread.sleep(20);
        }
        press(FIRE);
        go(LEFT, 105);
        go(UP, 0);
        press(FIRE);
        MapTest.closeMessage("获得:100两");
        toLevel3();
    }

    static void toLevel3() throws Exception {
        go(DOWN, 9999);
        reach(5);
        reach(7);
        assertEquals(3, BattleScene.currentLevel);
    }

    /**
     * MapTest.walk, again while the hero stopped short with nothing going on (a slow frame can
     * end a walk): no level change, dialog, script or monster running at him.
     */
    static void go(int key, int to) throws InterruptedException {
        for (int i = 0; i < 3 && BattleScene.currentState == 7 && hero().controllable
                && !BattleScene.dialogShown && !Unit.eventRunning && (key == UP ? hero().posY > to
                        : key == DOWN ? hero().posY < to : key == LEFT ? hero().posX > to : hero().posX < to); i++) {
            MapTest.walk(key, to);
        }
    }

    /** Waits for a battle state (2: the command grid of the hero's turn; 99: the result pages). */
    static void battle(int state) throws InterruptedException {
        for (int i = 0; i < 1000 && BattleScene.battleState != state; i++) {
            Thread.sleep(20);
        }
        assertEquals(state, BattleScene.battleState);
        Thread.sleep(100);
    }

    /** On the hero's turn, runs a command of the grid: the cell a key away from the cursor (0: at it). */
    static void command(int key) throws InterruptedException {
        battle(2);
        assertEquals(5, BattleScene.dialogType);
        if (key != 0) {
            press(key);
        }
        press(FIRE);
    }

    static Unit hero() {
        return Unit.playerUnit;
    }

    static Unit enemy(int i) {
        return Unit.unitsByTeam[1][i];
    }

    static void page(String title, String line) throws InterruptedException {
        for (int i = 0; i < 500 && !line.equals(BattleScene.dialogLines[0]); i++) {
            Thread.sleep(20);
        }
        assertEquals(title, BattleScene.dialogTitle);
        assertEquals(line, BattleScene.dialogLines[0]);
    }

    @Test
    public void job14aWinAgainstTheWeakMonsters() throws Exception {
        // The rolls of Unit.random take one path every run: seed 1 summons two, and both stand
        // through the attack and 横扫千军 until the poison is checked.
        Unit.random.setSeed(1);
        go(DOWN, 9999);
        // It ran at the hero: the fade, then the battle, where it stands aside (held).
        battle(2);
        assertTrue(BattleScene.battleActive);
        assertEquals(48, Unit.encounterUnit.typeId);
        assertTrue(Unit.encounterUnit.held);
        int n = Unit.unitCounts[1];
        assertTrue(n == 1 || n == 2);
        // The level's summons (Unit.summonTable row 3) fight in its place.
        assertTrue(enemy(0).typeId == 39 || enemy(0).typeId == 35);
        assertSame(hero(), BattleScene.castingUnit);
        // The battle shop (right) sells at 11 instead of 10 times the price.
        command(RIGHT);
        waitState(16);
        // Up on its only item keeps that item selected.
        press(UP);
        assertEquals(0, BattleScene.listScroll);
        assertEquals(0, BattleScene.listCursor);
        press(FIRE);
        assertEquals(220, BattleScene.totalPrice);
        press(FIRE);
        assertEquals(80, Unit.gold);
        assertEquals(3, Unit.getItemCount(1));
        press(SOFT_RIGHT);
        waitState(7);
        // Attack (the centre): the hero walks over and strikes; then the enemies act.
        press(LEFT);
        command(0);
        battle(4);
        press(FIRE);
        battle(2);
        assertTrue(enemy(0).getStat(9) > 0 && enemy(0).getStat(9) < 119);
        int hp = hero().getStat(9);
        assertTrue(hp < 220);
        // An item (up) from ItemGrid: a potion on the hero.
        command(UP);
        waitState(17);
        assertEquals(2, BattleScene.menuMode);
        press(FIRE);
        battle(12);
        press(FIRE);
        battle(14);
        assertEquals(2, Unit.getItemCount(1));
        assertEquals(Math.min(220, hp + 100), hero().getStat(9));
        // A skill (left) from the skill list: 横扫千军, the third, costs 20 + 2 a level of qi and
        // poisons every enemy, who fall poisoned.
        command(LEFT);
        waitState(17);
        assertEquals(0, BattleScene.menuMode);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        battle(6);
        press(FIRE);
        assertEquals(120 - 28, hero().getStat(13));
        battle(2);
        assertEquals(1, enemy(0).debuff[0]);
        while (BattleScene.battleState != 99) {
            for (int i = 0; i < 1000 && BattleScene.battleState != 2 && BattleScene.battleState != 99; i++) {
                Thread.sleep(20);
            }
            if (BattleScene.battleState == 2) {
                command(0);
                battle(4);
                press(FIRE);
                Thread.sleep(500);
            }
        }
        // Victory: 500 exp, 60 silver and (task 0) a potion for each enemy; level 4 goes to 5.
        page("唐三藏", "获得经验" + 500 * n + "点");
        assertEquals("升级到5级", BattleScene.dialogLines[1]);
        page("战斗获得", "获得银两" + 60 * n + "两");
        page("战斗获得", "获得:金疮药 x " + n);
        for (int i = 0; i < 500 && (BattleScene.battleActive || Unit.unitCounts[1] > 0); i++) {
            Thread.sleep(20);
        }
        assertFalse(BattleScene.battleActive);
        assertEquals(0, Unit.unitCounts[1]);
        // Back where the monster met him (and there he stays).
        Thread.sleep(500);
        assertEquals(105, hero().posX);
        assertEquals(5, hero().getStat(0));
        assertEquals(500 * n - 500, hero().exp);
        assertEquals(80 + 60 * n, Unit.gold);
        assertEquals(2 + n, Unit.getItemCount(1));
        assertTrue(hero().controllable);
        assertEquals(3, BattleScene.currentLevel);
    }

    @Test
    public void job14bEscapeFromTheWeakMonsters() throws Exception {
        // Back on level 3, the weak monster stands again.
        go(UP, -999);
        reach(5);
        reach(7);
        toLevel3();
        // As in job14a, the battle's rolls take one path every run up to the escape.
        Unit.random.setSeed(1);
        go(DOWN, 9999);
        int gold = Unit.gold;
        int exp = hero().exp;
        // The escape roll (Unit.randomBelow(100), the next one on the hero's turn) must come out
        // 1..49: seed 0 rolls 76, seed 1 25. First 横扫千军: these enemies leave the battle poisoned.
        command(LEFT);
        waitState(17);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        battle(6);
        press(FIRE);
        battle(2);
        press(RIGHT);
        Unit.random.setSeed(0);
        command(DOWN);
        assertEquals("逃跑失败", BattleScene.dialogLines[0]);
        assertEquals(10, BattleScene.battleState);
        press(FIRE);
        battle(2);
        Unit.random.setSeed(1);
        command(DOWN);
        battle(9);
        int x = hero().posX;
        Thread.sleep(200);
        assertTrue(hero().posX > x);
        for (int i = 0; i < 500 && BattleScene.battleActive; i++) {
            Thread.sleep(20);
        }
        assertFalse(BattleScene.battleActive);
        assertEquals(gold, Unit.gold);
        assertEquals(exp, hero().exp);
    }

    @Test
    public void job15LoseAgainstTheStrongMonster() throws Exception {
        go(DOWN, 250);
        go(LEFT, 0);
        battle(2);
        assertEquals(1, Unit.unitCounts[1]);
        assertEquals(31, enemy(0).typeId);
        // It had its first turn: no poison tick of the enemies of the last battle.
        assertEquals(enemy(0).stats[10], enemy(0).getStat(9));
        // No escape from a monster fought alone, even with a winning roll.
        Unit.random.setSeed(1);
        command(DOWN);
        assertEquals("逃跑失败", BattleScene.dialogLines[0]);
        press(FIRE);
        while (BattleScene.currentState == 7) {
            for (int i = 0; i < 1000 && BattleScene.battleState != 2 && BattleScene.currentState == 7; i++) {
                Thread.sleep(20);
            }
            if (BattleScene.currentState == 7) {
                command(0);
                battle(4);
                press(FIRE);
                Thread.sleep(500);
            }
        }
        // The party wiped: game over (12); yes opens the load list, no goes to the title.
        waitState(12);
        press(SOFT_LEFT);
        waitState(20);
        press(SOFT_RIGHT);
        waitState(12);
        press(SOFT_RIGHT);
        waitState(4);
    }

    /** A weak monster (30 attack, 2 defence), as the battle summons it, joins the enemy side. */
    static Unit fighter(int speed) {
        Unit unit = (Unit) Renderer.create(39, -1, 0, 0);
        unit.loadUnitType(11, 1);
        unit.joinTeam(1);
        unit.stats[29] = (short) speed;
        unit.rank = 0;
        return unit;
    }

    @Test
    public void rule0MonsterRunsStraightAtTheHero() {
        Unit.clearTeam(1);
        Unit monster = fighter(3);
        monster.setPosition(hero().posX - 40, hero().posY + 5, true);
        monster.moveTowards(hero());
        assertTrue(monster.speedX > 0 && monster.speedY < 0);
    }

    @Test
    public void rule1TurnOrderFollowsSpeedOncePerRound() {
        Unit hero = hero();
        hero.stats[29] = 9;
        hero.rank = 0;
        Unit.clearTeam(1);
        Unit fast = fighter(12);
        Unit slow = fighter(3);
        Unit[] order = {fast, hero, slow, fast, hero, slow, hero, slow};
        for (int i = 0; i < order.length; i++) {
            if (i == 6) {
                // A fallen unit has no more turns.
                fast.setStat(9, 0);
            }
            assertSame(order[i], BattleScene.selectNextUnit());
            BattleScene.clearUnitFlags();
        }
    }

    /** hit or a critical twice hit, with hit = attack * 85..99 % - defence */
    static void assertHit(int hit, int attack, int defence) {
        int low = attack * 85 / 100 - defence;
        int high = attack * 99 / 100 - defence;
        assertTrue(hit + " of " + attack, hit >= low && hit <= high || hit >= 2 * low && hit <= 2 * high && hit % 2 == 0);
    }

    @Test
    public void rule2DamageFromAttackAndDefenceHealFromLevel() {
        Unit hero = hero();
        Unit.clearTeam(1);
        Unit weak = fighter(3);
        int attack = hero.getStat(17);
        for (int i = 0; i < 200; i++) {
            BattleScene.skillOrItemId = 0;
            assertHit(-hero.calcDamage(hero, weak), attack, 2);
            // Skill 1 strikes with twice the attack.
            BattleScene.skillOrItemId = 1;
            assertHit(-hero.calcDamage(hero, weak), 2 * attack, 2);
            // Any blow that the defence would stop still takes 10..24 (or a critical 30..48).
            BattleScene.skillOrItemId = 0;
            int hit = -weak.calcDamage(weak, hero);
            assertTrue(hit >= 10 && hit <= 24 || hit >= 30 && hit <= 48);
        }
        // Skill 26 heals 30 + 20 a level of the caster.
        hero.setStat(9, 1);
        hero.applySkillEffect(26, hero);
        assertEquals(1 + 30 + 20 * hero.getStat(0), hero.getStat(9));
        // Skill 27 poisons (status 1, which has an icon) for 3 turns, half the attack at once.
        Unit.random.setSeed(0);
        weak.setStat(9, 100);
        weak.applySkillEffect(27, hero);
        assertEquals(1, weak.debuff[0]);
        assertEquals(3, weak.debuff[1]);
        assertEquals(100 - hero.stats[17] / 2, weak.getStat(9));
    }

    @Test
    public void rule3RewardsAndLevelUp() {
        Unit.clearTeam(1);
        fighter(3);
        fighter(3);
        // Each weak monster gives 500 exp and 60 silver, and while task 0 is open a potion, up to 5.
        Unit.itemCounts[1] = 3;
        Unit.computeRewards();
        assertEquals(1000, Unit.battleRewards[0]);
        assertEquals(120, Unit.battleRewards[1]);
        assertEquals(1, Unit.rewardDropCount);
        assertEquals(1, Unit.battleRewards[2]);
        assertEquals(2, Unit.battleRewards[3]);
        Unit.itemCounts[1] = 4;
        Unit.computeRewards();
        assertEquals(1, Unit.battleRewards[3]);
        Unit.taskQueue.removeAllElements();
        Unit.computeRewards();
        assertEquals(0, Unit.rewardDropCount);
        // Exp past a level's need carries on to the next levels and refills hp.
        Unit hero = hero();
        hero.stats[0] = 4;
        hero.exp = 0;
        assertEquals(6, hero.gainExp(500 + 600 + 100));
        assertEquals(100, hero.exp);
        assertEquals(hero.getStat(10), hero.getStat(9));
        assertEquals(0, hero.gainExp(100));
        assertEquals(200, hero.exp);
    }
}
