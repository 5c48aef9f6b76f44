import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameCanvas and starts its frame loop on the first start, asks the game to
 * offer a resume when it is paused, and ends when the loop stops.
 */
public class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            SmsPayManager.getInstance().init(this, canvas, canvas);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        canvas.interrupt();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }

    /**
     * Ends the MIDlet; the frame loop calls it when it stops.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
