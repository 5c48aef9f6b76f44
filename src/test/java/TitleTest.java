/*
 * Checks the start of the game in front of the activation check, in name order on one running game
 * that boot() starts unpaid. The tests cover data loading and the sound question, title cursor
 * stepping, the sound toggle, help, about, the pay screen for the first two entries, and exit.
 * Each test up to job9 leaves the title (state 4) showing for the next one. job9 ends the game
 * loop, and zPaidFlagIsReadBack, last by name, uses only the pay manager and storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.downjoy.j2me.smspack.views.SMSPayCanvas;

/** Jobs 1 to 7: the start, the title menu and the activation check, in front of the check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    static void selectEntry(int entry) throws InterruptedException {
        // RIGHT steps the cursor forward. The bound of 8 presses stops the loop when an entry is
        // never reached, such as the skipped entry 5, and the assert then fails.
        for (int i = 0; i < 8 && BattleScene.cursorIndex != entry; i++) {
            press(RIGHT);
        }
        assertEquals(entry, BattleScene.cursorIndex);
    }

    static boolean musicPlaying() {
        // True only when track 0 is the current track and its player exists and is started.
        Player player = BattleScene.sounds[0];
        return BattleScene.currentTrack == 0 && player != null
                && player.getState() == Player.STARTED;
    }

    @Test
    public void job1StartLoadsDataAndAsksForSound() throws Exception {
        // State 15 is the sound question, shown after the texts, sprites, the first sound's 6660
        // bytes and the icon have loaded; soft left answers yes.
        assertEquals(15, BattleScene.currentState);
        assertEquals("开始游戏", BattleScene.texts[0]);
        assertNotNull(BattleScene.sprites[0].frames);
        assertEquals(6660, BattleScene.soundData[0].length);
        assertNotNull(BattleScene.iconImage);
        press(SOFT_LEFT);
        waitState(4);
        assertTrue(BattleScene.soundEnabled);
        assertTrue(musicPlaying());
    }

    @Test
    public void job2TitleMenuStepsAndSkipsEntry5() throws Exception {
        // From 4, RIGHT lands on 6, past entry 5, and then wraps to 0; LEFT walks the same path
        // back.
        selectEntry(4);
        press(RIGHT);
        assertEquals(6, BattleScene.cursorIndex);
        press(RIGHT);
        assertEquals(0, BattleScene.cursorIndex);
        press(LEFT);
        assertEquals(6, BattleScene.cursorIndex);
        press(LEFT);
        assertEquals(4, BattleScene.cursorIndex);
    }

    @Test
    public void job3SoundToggle() throws Exception {
        // Each fire on entry 2 flips sound and stops or restarts the title music with it.
        selectEntry(2);
        press(FIRE);
        assertFalse(BattleScene.soundEnabled);
        assertFalse(musicPlaying());
        press(FIRE);
        assertTrue(BattleScene.soundEnabled);
        assertTrue(musicPlaying());
    }

    @Test
    public void job4HelpScrollsAndReturnsOnHelp() throws Exception {
        // Help is state 9; one DOWN must scroll its text, and soft right returns to the title with
        // the cursor kept on 3.
        selectEntry(3);
        press(FIRE);
        waitState(9);
        press(DOWN);
        assertTrue(BattleScene.textList.scrollY > 0);
        press(SOFT_RIGHT);
        waitState(4);
        assertEquals(3, BattleScene.cursorIndex);
    }

    @Test
    public void job5AboutAndBack() throws Exception {
        // About is state 10, and soft right returns to the title with the cursor kept on entry 4.
        selectEntry(4);
        press(FIRE);
        waitState(10);
        press(SOFT_RIGHT);
        waitState(4);
        assertEquals(4, BattleScene.cursorIndex);
    }

    @Test
    public void job7UnpaidActivationStartsNothing() throws Exception {
        // Entries 0 and 1 both open the pay screen when unpaid. After the release and one DOWN,
        // the game canvas is current again, and it stays current 300 ms after the resume prompt is
        // answered with soft left, so no game started.
        for (int entry = 0; entry < 2; entry++) {
            selectEntry(entry);
            // The press goes to the game, its release to the pay screen that the press opened.
            DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
            access.keyPressed(FIRE);
            Display display = Display.getDisplay(GameMidlet.instance);
            for (int i = 0; i < 50 && !(display.getCurrent() instanceof SMSPayCanvas); i++) {
                Thread.sleep(20);
            }
            assertTrue(display.getCurrent() instanceof SMSPayCanvas);
            access.keyReleased(FIRE);
            press(DOWN);
            assertTrue(display.getCurrent() instanceof GameCanvas);
            // The pay screen hid the game, so the resume prompt comes first.
            waitState(28);
            press(SOFT_LEFT);
            waitState(4);
            Thread.sleep(300);
            assertTrue(display.getCurrent() instanceof GameCanvas);
        }
    }

    @Test
    public void job9ExitAsksThenQuits() throws Exception {
        // Exit (entry 6) asks first (state 13). Soft right says no and returns to the title; soft
        // left quits, and the game loop has stopped 300 ms later.
        selectEntry(6);
        press(FIRE);
        waitState(13);
        press(SOFT_RIGHT);
        waitState(4);
        selectEntry(6);
        press(FIRE);
        waitState(13);
        press(SOFT_LEFT);
        Thread.sleep(300);
        assertFalse(GameCanvas.running);
    }

    @Test
    public void zPaidFlagIsReadBack() throws Exception {
        // requestPay(0) is refused while unpaid. After byte 1 is written to record 1 of the pay
        // store and loadState reads it again, requestPay(1) succeeds.
        SmsPayManager manager = SmsPayManager.getInstance();
        assertFalse(manager.requestPay((byte) 0));
        byte[] paid = {1};
        GameCanvas.accessRecord("dl_llxy", true, 1, paid, 0, 1);
        manager.loadState();
        assertTrue(manager.requestPay((byte) 1));
    }

}
