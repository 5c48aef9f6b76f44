/*
 * Drives a new paid game through the map's system menu, in name order: sound and help, saving into
 * the first slot and overwriting it, loading that save back, returning to the title and
 * continuing, and the resume prompt after the app is paused. The tests share one running game and
 * build on one another. The static savedX is set when job23 saves, and assertSaved checks it in
 * both job24 and job25. The helpers read the record stores directly, so the assertions check what
 * was written to storage and not only what is in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 22-25 and 28: system menu, save, load, back to the title, resume; behind the check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameHarness {
    /**
     * The player's x position when job23 saves; assertSaved compares the loaded position against
     * it, so job24 and job25 only pass after job23.
     */
    static int savedX;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, past the activation check and into a new game; each test starts
        // on the map (state 7) and ends there.
        bootPaid();
        newGame();
    }

    /**
     * After a map change or a load the game reaches state 5 before the map state 7; the fixed
     * five-second sleep lies between the two waits.
     */
    static void toMap() throws Exception {
        waitState(5);
        Thread.sleep(5000);
        waitState(7);
    }

    static BattleScene scene() {
        return GameMidlet.instance.canvas.scene;
    }

    static boolean mapMusic() {
        // True only when the player of the current level's music track exists and is started.
        Player player = BattleScene.sounds[BattleScene.levelMusicTracks[BattleScene.currentLevel]];
        return player != null && player.getState() == Player.STARTED;
    }

    static void openEntry(int entry) throws Exception {
        // Soft right on the map opens the system menu (state 23) with the cursor on entry 0, so
        // pressing DOWN entry times reaches the entry; the assert catches a wrong start position.
        press(SOFT_RIGHT);
        waitState(23);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, BattleScene.cursorIndex);
        press(FIRE);
    }

    static int savedGold() {
        // Gold is read back from storage: record 2 of the save store, decoded as an int starting
        // at byte 3 of a 255-byte buffer.
        byte[] buf = new byte[255];
        GameCanvas.accessRecord("baxian1", false, 2, buf, 0, buf.length);
        return BoundsUtil.readInt(buf, 3);
    }

    @Test
    public void job22SystemMenuSoundAndHelp() throws Exception {
        // The menu wraps both ways, over the hidden entry 5.
        press(SOFT_RIGHT);
        waitState(23);
        press(UP);
        assertEquals(4, BattleScene.cursorIndex);
        press(DOWN);
        assertEquals(0, BattleScene.cursorIndex);
        press(SOFT_RIGHT);
        waitState(7);
        // Each fire on entry 2 toggles sound: the first turns it off and stops the level music,
        // the second turns it on and restarts it, and the menu stays open between presses.
        openEntry(2);
        assertFalse(BattleScene.soundEnabled);
        assertFalse(mapMusic());
        press(FIRE);
        assertTrue(BattleScene.soundEnabled);
        assertTrue(mapMusic());
        // Entry 3 opens help (state 9); soft right returns to the menu with the cursor still on
        // entry 3.
        press(DOWN);
        press(FIRE);
        waitState(9);
        press(SOFT_RIGHT);
        waitState(23);
        assertEquals(3, BattleScene.cursorIndex);
        press(SOFT_RIGHT);
        waitState(7);
    }

    @Test
    public void job23SaveWritesSlotAndAsksBeforeOverwrite() throws Exception {
        // These values are set before saving so that a later load must bring back each of them.
        // Two steps right give an x above 105, a position that only this save restores.
        press(RIGHT);
        press(RIGHT);
        savedX = Unit.playerUnit.posX;
        assertTrue(savedX > 105);
        Unit.gold = 100;
        Unit.itemCounts[1] = 3;
        Unit.taskQueue.addElement(new Integer(1));
        Unit.playerUnit.stats[9] = 100;
        openEntry(0);
        waitState(20);
        assertEquals("存档为空", scene().slotMapNames[0]);
        press(FIRE);
        BattleScene s = scene();
        // The slot's member line is built from the hero's name text followed by its level, 4.
        String hero = " " + BattleScene.texts[GameData.unitTemplates[0][7]] + "4级";
        assertEquals(BattleScene.mapNames[0], s.slotMapNames[0]);
        assertEquals(hero, s.slotMembersLine1[0]);
        assertEquals("存档为空", s.slotMapNames[1]);
        assertEquals(100, savedGold());
        // Records 3 to 6 of the save store must each be non-empty, and the task and member-state
        // stores must each hold exactly one record.
        for (int id = 3; id <= 6; id++) {
            assertTrue(GameCanvas.accessRecord("baxian1", false, id, new byte[1024], 0, 1024) > 0);
        }
        String[] stores = {"baxian1task", "baxian1personstate"};
        for (int i = 0; i < 2; i++) {
            RecordStore store = RecordStore.openRecordStore(stores[i], false);
            assertEquals(1, store.getNumRecords());
            store.closeRecordStore();
        }
        // The slot is occupied now: cancel keeps the old save, confirm overwrites it.
        Unit.gold = 123;
        press(FIRE);
        // State 25 asks before overwriting. Soft right cancels and soft left confirms, and both
        // lead back to the slot screen (state 20).
        waitState(25);
        press(SOFT_RIGHT);
        waitState(20);
        assertEquals(100, savedGold());
        press(FIRE);
        waitState(25);
        press(SOFT_LEFT);
        waitState(20);
        assertEquals(123, savedGold());
        press(SOFT_RIGHT);
        waitState(23);
        assertEquals(0, BattleScene.cursorIndex);
        press(SOFT_RIGHT);
        waitState(7);
    }

    @Test
    public void job24LoadBringsBackTheSaveAndEmptySlotIsRefused() throws Exception {
        // Gold, potions, tasks and the level (now 3) are all changed, so a successful load has to
        // restore every one of them.
        Unit.gold = 7;
        Unit.itemCounts[1] = 0;
        Unit.taskQueue.removeAllElements();
        Unit.taskQueue.addElement(new Integer(2));
        Unit.playerUnit.changeMap(3, 60, 60);
        toMap();
        assertEquals(3, BattleScene.currentLevel);
        openEntry(1);
        waitState(20);
        // Fire on the empty second slot only raises a notice: the state stays 20 and the task
        // queue is still [2], so nothing was loaded.
        press(DOWN);
        press(FIRE);
        assertTrue(BattleScene.emptySlotNotice);
        assertEquals(20, BattleScene.currentState);
        assertEquals("[2]", Unit.taskQueue.toString());
        press(UP);
        press(FIRE);
        toMap();
        assertSaved();
    }

    /**
     * Expects the values from job23's save: level 0, one party member, the saved x and y 370,
     * level stat 4, hp 100, gold 123 from the overwrite, 3 potions, task queue [1], and the level
     * music playing again.
     */
    static void assertSaved() {
        assertEquals(0, BattleScene.currentLevel);
        assertEquals(1, Unit.unitCounts[0]);
        assertEquals(savedX, Unit.playerUnit.posX);
        assertEquals(370, Unit.playerUnit.posY);
        assertEquals(4, Unit.playerUnit.stats[0]);
        assertEquals(100, Unit.playerUnit.stats[9]);
        assertEquals(123, Unit.gold);
        assertEquals(3, Unit.itemCounts[1]);
        assertEquals("[1]", Unit.taskQueue.toString());
        assertTrue(mapMusic());
    }

    @Test
    public void job25BackToTitleThenContinue() throws Exception {
        // Entry 4 asks first (state 18). Soft right declines and keeps the cursor on 4; the second
        // time, soft left accepts and shows the title (state 4).
        openEntry(4);
        waitState(18);
        press(SOFT_RIGHT);
        waitState(23);
        assertEquals(4, BattleScene.cursorIndex);
        press(FIRE);
        waitState(18);
        press(SOFT_LEFT);
        waitState(4);
        assertNotNull(BattleScene.iconImage);
        // Gold is set to 9 so that continuing must reload the saved 123. One RIGHT on the title
        // reaches the entry that opens the slot screen, and fire there loads slot 0.
        Unit.gold = 9;
        press(RIGHT);
        press(FIRE);
        waitState(20);
        press(FIRE);
        toMap();
        assertSaved();
    }

    @Test
    public void job28ResumePromptYesResumesNoQuits() throws Exception {
        // The key held when the game is covered is let go on the other screen: it counts as up.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT);
        // After the pause, the resume prompt shows (state 28) and the music stops. Soft left
        // answers yes and returns to the map with music. An x unchanged over 300 ms shows that the
        // held RIGHT was taken as released. Soft right answers no, which stops the game loop.
        Thread.sleep(200);
        MIDletBridge.getMIDletAccess().pauseApp();
        waitState(28);
        assertFalse(mapMusic());
        // A second cover while the prompt shows keeps the state that yes returns to.
        MIDletBridge.getMIDletAccess().pauseApp();
        press(SOFT_LEFT);
        waitState(7);
        assertTrue(mapMusic());
        int x = Unit.playerUnit.posX;
        Thread.sleep(300);
        assertEquals(x, Unit.playerUnit.posX);
        MIDletBridge.getMIDletAccess().pauseApp();
        waitState(28);
        press(SOFT_RIGHT);
        Thread.sleep(300);
        assertFalse(GameCanvas.running);
    }
}
