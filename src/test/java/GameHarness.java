import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots GameMidlet in MicroEmulator inside this JVM, without a display (320x240 full screen, RMS
 * in memory), and drives it with keys as a player would.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    static NoUiDisplayComponent display;

    public static void boot() throws Exception {
        display = new NoUiDisplayComponent();
        final J2SEInputMethod input = new J2SEInputMethod();
        final J2SEFontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common emulator = new Common(context);
        List params = new ArrayList(Arrays.asList(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "320", "240", "GameMidlet"}));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitState(15);
    }

    /** Boots, answers the sound prompt and passes the activation check, as test code alone may. */
    public static void bootPaid() throws Exception {
        boot();
        press(SOFT_LEFT);
        waitState(4);
        GameCanvas.accessRecord("dl_llxy", true, 1, new byte[] {1}, 0, 1);
        SmsPayManager.getInstance().loadState();
    }

    /** Title entry 0 behind the check: the story, skipped, then the map of level 0. */
    public static void newGame() throws Exception {
        press(FIRE);
        waitState(22);
        press(SOFT_RIGHT);
        reach(7);
    }

    /** Waits up to 30 seconds for a state (a level loads in 130 frames). */
    static void reach(int state) throws InterruptedException {
        for (int i = 0; i < 1500 && BattleScene.currentState != state; i++) {
            Thread.sleep(20);
        }
        waitState(state);
    }

    /** One short key press, then a wait of a few frames for the game to act on it. */
    public static void press(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(30);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(200);
    }

    /** Waits until BattleScene.currentState is the given state; fails after 10 seconds. */
    public static void waitState(int state) throws InterruptedException {
        for (int i = 0; i < 500 && BattleScene.currentState != state; i++) {
            Thread.sleep(20);
        }
        if (BattleScene.currentState != state) {
            throw new AssertionError("state " + BattleScene.currentState + ", expected " + state);
        }
        Thread.sleep(150);
    }

    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }
}
