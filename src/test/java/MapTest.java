import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 8 to 13: a new game behind the activation check (passed by test code), the map of level 0
 * (tools/mkdata.py: wall left of the start, chest above, NPC right, story trigger down-right,
 * exit south to level 3), walking, exits, NPC talk, the story script and the chest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        bootPaid();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Unit hero() {
        return Unit.playerUnit;
    }

    /**
     * Holds a direction key until the hero gets to `to` on its axis, stops, leaves the map or
     * something opens on it. The key is let go a step early: the hero takes one more step on the
     * tick after it.
     */
    static void walk(int key, int to) throws InterruptedException {
        display().keyPressed(key);
        int last = -1;
        for (int i = 0, still = 0; i < 500 && still < 10; i++) {
            Thread.sleep(20);
            int v = key == LEFT || key == RIGHT ? hero().posX : hero().posY;
            if ((key == LEFT || key == UP ? v - 8 <= to : v + 8 >= to) || BattleScene.currentState != 7
                    || BattleScene.dialogShown || BattleScene.npcDialogOpen || Unit.eventRunning) {
                break;
            }
            still = v == last ? still + 1 : 0;
            last = v;
        }
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(30);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** Waits for a message line, then closes it with fire (the script may show the next one). */
    static void closeMessage(String line) throws InterruptedException {
        for (int i = 0; i < 250 && !(BattleScene.dialogShown && line.equals(BattleScene.dialogLines[0])); i++) {
            Thread.sleep(20);
        }
        assertEquals(line, BattleScene.dialogLines[0]);
        press(FIRE);
        assertFalse(BattleScene.dialogShown && line.equals(BattleScene.dialogLines[0]));
    }

    static int count(int type) {
        int n = 0;
        for (Renderer r = Renderer.first; r != null; r = r.next) {
            n += r.typeId == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void job08NewGameStoryLoadingMap() throws Exception {
        press(FIRE);
        waitState(22);
        assertNotNull(BattleScene.backgroundImage);
        assertTrue(BattleScene.scrollLines.length > 1);
        press(SOFT_RIGHT);
        waitState(5);
        reach(7);
        assertEquals(0, BattleScene.currentLevel);
        assertEquals(0, hero().typeId);
        assertEquals(105, hero().posX);
        assertEquals(370, hero().posY);
        assertEquals(hero(), Background.followTarget);
        Player music = BattleScene.sounds[BattleScene.levelMusicTracks[0]];
        assertEquals(BattleScene.levelMusicTracks[0], BattleScene.currentTrack);
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void job09WalkBlockFollowTap() throws Exception {
        display().keyPressed(LEFT);
        Thread.sleep(200);
        assertEquals(4, hero().animId);
        walk(LEFT, 0);
        assertEquals(0, hero().animId);
        // The wall (tile 10) is right beside the hero's box.
        assertEquals(89, hero().posX);
        assertEquals(10, Background.getTile(0, hero().hitBox[0] - 4, hero().posY));
        walk(UP, 300);
        assertEquals(hero().posY - GameCanvas.centerY, Background.offsetY);
        walk(DOWN, 370);
        int x = hero().posX;
        tap(hero().posX - Background.offsetX + 100, hero().posY - Background.offsetY);
        assertTrue(hero().posX > x);
        assertEquals(1, hero().animId);
    }

    @Test
    public void job10ExitToLevel1AndBack() throws Exception {
        walk(RIGHT, 105);
        walk(DOWN, 9999);
        reach(5);
        reach(7);
        assertEquals(3, BattleScene.currentLevel);
        // On the arrival spot linked to the exit (key 2 -> 3), give or take the step in hand.
        assertEquals(105, hero().posX, 8);
        assertEquals(48, hero().posY, 8);
        assertEquals(BattleScene.levelMusicTracks[3], BattleScene.currentTrack);
        walk(UP, -999);
        reach(5);
        reach(7);
        assertEquals(0, BattleScene.currentLevel);
        assertEquals(460, hero().posY, 8);
    }

    @Test
    public void job11NpcTalk() throws Exception {
        walk(UP, 370);
        walk(RIGHT, 999);
        // The NPC stops the hero, and he is close enough to talk.
        assertTrue(hero().posX < 150 - 11);
        assertEquals(49, Unit.targetUnit.typeId);
        press(FIRE);
        assertTrue(BattleScene.npcDialogOpen);
        assertEquals(0, BattleScene.dialogStep);
        press(FIRE);
        assertEquals(5, BattleScene.dialogStep);
        press(FIRE);
        assertEquals(10, BattleScene.dialogStep);
        press(SOFT_RIGHT);
        assertFalse(BattleScene.npcDialogOpen);
        assertEquals(7, BattleScene.currentState);
    }

    @Test
    public void job12StoryScript() throws Exception {
        int gold = Unit.gold;
        walk(DOWN, 418);
        walk(RIGHT, 999);
        assertTrue(Unit.eventRunning);
        // The titled message closes by itself.
        closeMessage("获得 金疮药 x 2");
        assertEquals(2, Unit.getItemCount(1));
        closeMessage("获得 200两");
        assertEquals(gold + 200, Unit.gold);
        closeMessage("前往长安城");
        assertTrue(Unit.hasTask(0));
        assertTrue(Unit.isFlagSet(0));
        for (int i = 0; i < 250 && !BattleScene.rainActive; i++) {
            Thread.sleep(20);
        }
        assertTrue(BattleScene.rainActive);
        for (int i = 0; i < 250 && (!BattleScene.textPageShown || BattleScene.backgroundImage == null
                || BattleScene.scrollLines == null); i++) {
            Thread.sleep(20);
        }
        assertFalse(BattleScene.rainActive);
        assertNotNull(BattleScene.backgroundImage);
        assertEquals("大雨过后，山神的声音在山间回荡：", BattleScene.scrollLines[0]);
        for (int i = 0; i < 500 && BattleScene.scrollOffset != GameCanvas.centerY - BattleScene.scrollLines.length * 25; i++) {
            Thread.sleep(20);
        }
        press(FIRE);
        Thread.sleep(300);
        assertFalse(BattleScene.textPageShown);
        assertFalse(Unit.eventRunning);
        // The story trigger (id 12) is gone; the other triggers of level 0 stay.
        assertNull(Renderer.findById(12));
    }

    @Test
    public void job12bMemberJoinsAndFollowsTheHero() throws Exception {
        walk(RIGHT, 999);
        MenuTest.closeAll();
        reach(5);
        reach(7);
        assertEquals(2, Unit.unitCounts[0]);
        Unit member = Unit.unitsByTeam[0][1];
        assertFalse(member.visible);
        walk(UP, hero().posY - 80);
        // He shows after six steps and walks five of the hero's 8-pixel steps behind him.
        assertTrue(member.visible);
        assertEquals(hero().posX, member.posX);
        assertEquals(hero().posY + 40, member.posY);
        Thread.sleep(300);
        assertEquals(hero().posY + 40, member.posY);
    }

    @Test
    public void job13ChestOnce() throws Exception {
        walk(LEFT, 105);
        walk(UP, 0);
        assertEquals(79, Unit.targetUnit.typeId);
        int gold = Unit.gold;
        press(FIRE);
        assertEquals(gold + 100, Unit.gold);
        closeMessage("获得:100两");
        Thread.sleep(200);
        assertEquals(0, count(79));
        press(FIRE);
        assertEquals(gold + 100, Unit.gold);
        assertFalse(BattleScene.dialogShown);
    }

    @Test
    public void zBackOnLevel0ChestAndScriptStayDone() throws Exception {
        walk(DOWN, 9999);
        reach(5);
        reach(7);
        walk(UP, -999);
        reach(5);
        reach(7);
        assertEquals(0, BattleScene.currentLevel);
        assertEquals(0, count(79));
        assertNotNull(Renderer.findById(12));
        walk(UP, 418);
        // Into the story trigger's area, whose script has run.
        walk(RIGHT, 180);
        assertTrue(hero().posX >= 180);
        assertFalse(Unit.eventRunning);
        assertNull(Unit.targetUnit);
    }
}
