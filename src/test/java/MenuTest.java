import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 16-21 behind the activation check (passed by test code): the character menu from the map
 * of level 0, after the story trigger (script 0: 2 x item 1, task 0) and the member trigger
 * (script 1: member 孙悟空 joins; items 2..5 cap, robe (hero only), shoes, staff (level 4), 6 key
 * item, 2 x item 7 qi potion). Then the rules under these screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        bootPaid();
        newGame();
        MapTest.walk(DOWN, 418);
        MapTest.walk(RIGHT, 999);
        closeAll();
        MapTest.walk(RIGHT, 999);
        closeAll();
        reach(5);
        reach(7);
    }

    /** Closes the script's messages and story page until no script waits. */
    static void closeAll() throws Exception {
        for (int i = 0; i < 600 && (Unit.eventRunning || BattleScene.dialogShown || BattleScene.textPageShown); i++) {
            if (BattleScene.dialogShown || BattleScene.textPageShown) {
                press(FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertFalse(Unit.eventRunning);
    }

    static Unit member(int i) {
        return Unit.unitsByTeam[0][i];
    }

    /** Left soft on the map, down to the entry, fire. */
    static void open(int entry) throws Exception {
        press(SOFT_LEFT);
        waitState(8);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(entry, MainMenuScreen.state);
    }

    /** Right soft until the map shows again. */
    static void toMap() throws Exception {
        for (int i = 0; i < 8 && BattleScene.currentState != 7; i++) {
            press(SOFT_RIGHT);
        }
        waitState(7);
    }

    static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            press(codes[i]);
        }
    }

    @Test
    public void job16MenuFromMapAndBack() throws Exception {
        press(SOFT_LEFT);
        waitState(8);
        assertEquals(-1, MainMenuScreen.state);
        keys(UP, UP);
        assertEquals(3, MainMenuScreen.selectedIndex);
        press(SOFT_RIGHT);
        waitState(7);
    }

    @Test
    public void job17StatusSwitchesMember() throws Exception {
        assertEquals(2, Unit.unitCounts[0]);
        open(0);
        assertEquals(member(0), UiRenderer.selectedUnit);
        press(RIGHT);
        assertEquals(1, member(1).typeId);
        assertEquals(member(1), UiRenderer.selectedUnit);
        press(RIGHT);
        assertEquals(member(0), UiRenderer.selectedUnit);
        press(SOFT_RIGHT);
        assertEquals(-1, MainMenuScreen.state);
        toMap();
    }

    @Test
    public void job18EquipUnequipDrop() throws Exception {
        Unit hero = member(0);
        hero.setStat(9, 100);
        int max = hero.stats[10];
        int def = hero.stats[21];
        open(1);
        // slot 1 -> 装备 -> the robe in the list -> 装备: maximum hp +40, defence +5, hp kept
        keys(DOWN, FIRE, FIRE, FIRE, FIRE);
        assertEquals(3, hero.stats[4]);
        assertEquals(0, Unit.itemCounts[3]);
        assertEquals(max + 40, hero.stats[10]);
        assertEquals(def + 5, hero.stats[21]);
        assertEquals(100, hero.stats[9]);
        // back from the list, 卸下: back as before
        keys(SOFT_RIGHT, FIRE, DOWN, FIRE);
        assertEquals(0, hero.stats[4]);
        assertEquals(1, Unit.itemCounts[3]);
        assertEquals(max, hero.stats[10]);
        assertEquals(def, hero.stats[21]);
        // slot 2 -> 装备 -> the shoes -> 丢弃 -> 确定
        keys(SOFT_RIGHT, DOWN, FIRE, FIRE, FIRE, DOWN, FIRE);
        assertTrue(EquipmentScreen.getInstance().confirmOpen);
        press(FIRE);
        assertEquals(0, Unit.itemCounts[4]);
        toMap();
    }

    @Test
    public void job19BagPotionsCompareDrop() throws Exception {
        Unit hero = member(0);
        hero.setStat(9, hero.stats[10] - 30);
        hero.setStat(13, 10);
        open(2);
        // tab 2 (consumables): 金疮药 -> 使用 (100 hp, capped at the maximum), then 回气丹
        keys(DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals(hero.stats[10], hero.stats[9]);
        assertEquals(30, ItemBagScreen.getInstance().hpBonus);
        assertEquals(1, Unit.itemCounts[1]);
        keys(RIGHT, FIRE, FIRE);
        assertEquals(70, hero.stats[13]);
        assertEquals(1, Unit.itemCounts[7]);
        // tab 0 (equipment): the cap -> 比较, closed with fire
        keys(SOFT_RIGHT, UP, UP, FIRE, FIRE, DOWN, DOWN, FIRE);
        ItemBagScreen bag = ItemBagScreen.getInstance();
        assertTrue(bag.subConfirmed && bag.subSelection == 2);
        press(FIRE);
        assertFalse(bag.subConfirmed);
        // 丢弃 -> 取消 keeps it (and does not equip it), 丢弃 -> 确定 drops it
        keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
        assertEquals(1, Unit.itemCounts[2]);
        assertEquals(0, hero.stats[2]);
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(0, Unit.itemCounts[2]);
        toMap();
    }

    @Test
    public void job20SkillHealsMember() throws Exception {
        Unit hero = member(0);
        int qi = hero.stats[13];
        member(1).setStat(9, 50);
        open(3);
        // 回春术 (skill 26, row 1) on member 1: 30 + 20 x its level 3; qi 10 + 2 x the caster's level 4
        keys(DOWN, FIRE, RIGHT, FIRE);
        assertEquals(140, member(1).stats[9]);
        assertEquals(qi - 18, hero.stats[13]);
        for (int i = 0; i < 250 && BattleSkillScreen.getInstance().showingHealPopup; i++) {
            Thread.sleep(20);
        }
        toMap();
    }

    @Test
    public void job21TasksFromMenuAndKey0() throws Exception {
        assertEquals("0", Unit.taskQueue.elementAt(0).toString());
        assertEquals("前往长安城", BattleScene.texts[272]);
        open(4);
        press(SOFT_RIGHT);
        assertEquals(-1, MainMenuScreen.state);
        toMap();
        press(48);
        waitState(27);
        assertTrue(BattleScene.taskPanelFromMap);
        press(SOFT_RIGHT);
        waitState(7);
        assertFalse(BattleScene.taskPanelFromMap);
    }

    @Test
    public void rule1EquipRefusedBelowItsLevelOrToAnotherHero() throws Exception {
        EquipmentScreen screen = EquipmentScreen.getInstance();
        open(1);
        // member 1 (level 3): the staff needs level 4, the robe is the hero's
        keys(RIGHT, UP, FIRE, FIRE, FIRE, FIRE);
        assertTrue(screen.errorShown);
        keys(FIRE, SOFT_RIGHT, UP, UP, FIRE, FIRE, FIRE, FIRE);
        assertTrue(screen.errorShown);
        assertEquals(0, member(1).stats[5]);
        assertEquals(0, member(1).stats[4]);
        assertEquals(1, Unit.itemCounts[5]);
        assertEquals(1, Unit.itemCounts[3]);
        toMap();
    }

    @Test
    public void rule2HealNeedsMoreQiThanItsCost() throws Exception {
        Unit hero = member(0);
        BattleSkillScreen screen = BattleSkillScreen.getInstance();
        member(1).setStat(9, 50);
        hero.setStat(13, 18);
        open(3);
        // the target stays on member 1 from job 20
        keys(UP, DOWN, FIRE, FIRE);
        assertTrue(screen.showingMessage);
        assertEquals(18, hero.stats[13]);
        assertEquals(50, member(1).stats[9]);
        press(FIRE);
        assertFalse(screen.showingMessage);
        // The whole party's heal (skill 28, row 3) likewise: qi 20 + 2 x 4.
        keys(DOWN, DOWN, FIRE);
        assertTrue(screen.showingMessage);
        assertEquals(18, hero.stats[13]);
        assertEquals(50, member(1).stats[9]);
        press(FIRE);
        toMap();
    }
}
