import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen Canvas. It holds the screen figures, the font, the key and touch state
 * that the screens read once per frame, the touch zones, the RMS and image helpers, and the frame
 * loop that drives BattleScene.
 *
 * Key codes as the screens test them: 0x4000 + k is "pressed during this frame", 0x8000 + k is
 * "held during this frame" (down now, or pressed during this frame), with k = 0 up, 1 down, 2 left,
 * 3 right, 4 fire, 5 left soft key, 6 right soft key. Any other code is a raw key code pressed
 * during this frame (48 '0', 50 '2', 42 '*', 35 '#', ...); a tap on the screen counts as raw code
 * 63. Events gathered between two frames are taken over at the start of the next frame and
 * replaced at the start of the one after it.
 */
public class GameCanvas extends Canvas implements Runnable {
    // milliseconds per frame, about 16 frames a second
    static final int FRAME_TIME = 60;

    // the raw code that a tap on the screen counts as
    static final int POINTER_KEY = 63;

    static int width;
    static int height;
    static int centerX;
    static int centerY;

    static Font font = Font.getDefaultFont();

    // The frame loop runs while this is true; the game sets it false to quit.
    static boolean running;

    // true on a device without a pointer: the screens skip their touch handling
    static boolean touchDisabled;

    // pointer position during this frame (where it is down, or where it tapped); -1 when no touch
    static int touchX = -1;
    static int touchY = -1;

    // The touch zones in use: a row of 6-short records {anchors, x1, y1, x2, y2, keyCode}, one of
    // the rows given to initTable. savedTable keeps a row while a dialog has its own.
    static short[] activeTable;
    static short[] savedTable;

    // key remap pairs {rawKey, gameKey} installed by setKeyRemap
    static int[][] keyMap = new int[0][];

    /**
     * Key state words, one bit per virtual key k. [0] pressed during this frame, [1] pressed by
     * events since this frame began, [2] posted for the next frame, [3] down now (set by a press,
     * cleared by a release), [4] held during this frame.
     */
    static int[] keyState = new int[5];

    // raw codes pressed during this frame, and those pressed by events since it began
    static int[] rawKeys = new int[8];
    static int rawCount;
    static int[] pendingRaw = new int[8];
    static int pendingRawCount;

    // a tap during this frame and where it was, and the same gathered from events
    static boolean tapped;
    static int tapX;
    static int tapY;
    static boolean pendingTap;
    static int pendingTapX;
    static int pendingTapY;
    static boolean pointerDown;
    static int lastX;
    static int lastY;

    // the frame buffer that BattleScene draws into, and its Graphics
    static Image buffer;
    static Graphics screen;

    static final Object lock = new Object();

    BattleScene scene;

    public GameCanvas() {
        setFullScreenMode(true);
        touchDisabled = !hasPointerEvents();
        setFigures(getWidth(), getHeight());
    }

    static void setFigures(int w, int h) {
        width = w;
        height = h;
        centerX = w >> 1;
        centerY = h >> 1;
    }

    protected void sizeChanged(int w, int h) {
        setFigures(w, h);
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Waits until the canvas is shown (its full-screen size is known only then), loads the game
     * once, then runs one BattleScene frame into the buffer and shows it, about 16 times a second,
     * until running is false; then the MIDlet ends.
     */
    public void run() {
        for (int i = 0; i < 100 && !isShown(); i++) {
            sleep(20);
        }
        setFigures(getWidth(), getHeight());
        scene = new BattleScene();
        scene.loadAll();
        while (running) {
            long start = System.currentTimeMillis();
            if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
                buffer = Image.createImage(width, height);
                screen = buffer.getGraphics();
            }
            latchInput();
            resetClip(screen);
            try {
                scene.paintScreen(screen);
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long left = FRAME_TIME - (System.currentTimeMillis() - start);
            sleep(left > 0 ? left : 1);
        }
        GameMidlet.instance.exit();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called when the game is covered or paused: every key counts as up (its release goes to the
     * screen that covers the game), the music stops and the next frame asks whether to resume (yes
     * plays the track again). A cover while the prompt shows keeps the state it returns to.
     */
    void interrupt() {
        synchronized (lock) {
            keyState[3] = 0;
        }
        if (scene != null && BattleScene.currentState != 28) {
            BattleScene.stopTrack();
            scene.markInterrupted();
        }
    }

    protected void hideNotify() {
        interrupt();
    }

    // ---------------------------------------------------------------- screen helpers

    /**
     * Fills the whole frame buffer with one colour.
     */
    static void fillScreen(int color) {
        screen.setColor(color);
        screen.fillRect(0, 0, width, height);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /**
     * Outlines the touch zones of the row in use, so that a touch screen shows where to tap.
     */
    static void drawOverlay(Graphics g) {
        if (touchDisabled || activeTable == null) {
            return;
        }
        int color = g.getColor();
        g.setColor(0xb9cdcc);
        int[] zone = new int[4];
        for (int i = 0; i + 5 < activeTable.length; i += 6) {
            zoneBounds(i, zone);
            g.drawRect(zone[0], zone[1], zone[2] - zone[0] - 1, zone[3] - zone[1] - 1);
        }
        g.setColor(color);
    }

    // ---------------------------------------------------------------- touch zones and key remap

    /**
     * Takes the zone table; its first row is in use until a screen picks another.
     */
    static void initTable(short[][] table) {
        activeTable = table[0];
    }

    static void setKeyRemap(int idx, int[] pair) {
        if (idx >= keyMap.length) {
            int[][] grown = new int[idx + 1][];
            System.arraycopy(keyMap, 0, grown, 0, keyMap.length);
            keyMap = grown;
        }
        keyMap[idx] = pair;
    }

    /**
     * A zone anchor is a short of four nibbles: x1, y1, x2, y2 from the highest. Each nibble picks
     * the screen figure that the coordinate is relative to: 0 none, 1 width, 2 height, 3 centerX,
     * 4 centerY. So 0x0212 with {0, -60, 0, 0} is the full-width strip 60 pixels high at the bottom.
     */
    static int figure(int nibble) {
        switch (nibble & 0xf) {
            case 1:
                return width;
            case 2:
                return height;
            case 3:
                return centerX;
            case 4:
                return centerY;
            default:
                return 0;
        }
    }

    /**
     * Puts the corners {x1, y1, x2, y2} of the zone record at activeTable[i] into zone.
     */
    static void zoneBounds(int i, int[] zone) {
        int anchors = activeTable[i];
        zone[0] = figure(anchors >> 12) + activeTable[i + 1];
        zone[1] = figure(anchors >> 8) + activeTable[i + 2];
        zone[2] = figure(anchors >> 4) + activeTable[i + 3];
        zone[3] = figure(anchors) + activeTable[i + 4];
    }

    /**
     * The key code of the first zone of the row in use that holds (x, y), or -1.
     */
    static int zoneKey(int x, int y) {
        if (activeTable == null) {
            return -1;
        }
        int[] zone = new int[4];
        for (int i = 0; i + 5 < activeTable.length; i += 6) {
            zoneBounds(i, zone);
            if (x >= zone[0] && x < zone[2] && y >= zone[1] && y < zone[3]) {
                return activeTable[i + 5];
            }
        }
        return -1;
    }

    /**
     * The virtual key k of an emulator key code: the remap pairs first (digits have no game
     * action), then the soft keys -6 and -7, then the game actions. -1 for none.
     */
    int gameKey(int keyCode) {
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i] != null && keyMap[i][0] == keyCode) {
                return keyMap[i][1] & 0xff;
            }
        }
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
        }
    }

    // ---------------------------------------------------------------- input events

    protected void keyPressed(int keyCode) {
        int k = gameKey(keyCode);
        synchronized (lock) {
            addRaw(keyCode);
            if (k >= 0) {
                keyState[1] |= 1 << k;
                keyState[3] |= 1 << k;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = gameKey(keyCode);
        if (k >= 0) {
            synchronized (lock) {
                keyState[3] &= ~(1 << k);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        if (touchDisabled) {
            return;
        }
        synchronized (lock) {
            pendingTap = true;
            pendingTapX = x;
            pendingTapY = y;
            pointerDown = true;
            lastX = x;
            lastY = y;
            addRaw(POINTER_KEY);
            int code = zoneKey(x, y);
            if (code >= 0) {
                keyState[1] |= 1 << (code & 0xff);
            }
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (lock) {
            lastX = x;
            lastY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (lock) {
            pointerDown = false;
        }
    }

    static void addRaw(int keyCode) {
        if (pendingRawCount < pendingRaw.length) {
            pendingRaw[pendingRawCount++] = keyCode;
        }
    }

    /**
     * Takes over what the events gathered since the last frame, for the frame that starts now.
     */
    static void latchInput() {
        synchronized (lock) {
            keyState[0] = keyState[1] | keyState[2];
            keyState[1] = 0;
            keyState[2] = 0;
            keyState[4] = keyState[3] | keyState[0];
            System.arraycopy(pendingRaw, 0, rawKeys, 0, pendingRawCount);
            rawCount = pendingRawCount;
            pendingRawCount = 0;
            tapped = pendingTap;
            tapX = pendingTapX;
            tapY = pendingTapY;
            pendingTap = false;
            if (pointerDown) {
                touchX = lastX;
                touchY = lastY;
            } else if (tapped) {
                touchX = tapX;
                touchY = tapY;
            } else {
                touchX = -1;
                touchY = -1;
            }
        }
    }

    // ---------------------------------------------------------------- input queries

    /**
     * 0x4000 + k: pressed during this frame; 0x8000 + k: held during this frame; any other code: that
     * raw key code pressed during this frame.
     */
    static boolean isKeyPressed(int code) {
        if ((code & 0x8000) != 0) {
            return (keyState[4] & (1 << (code & 0xff))) != 0;
        }
        if ((code & 0x4000) != 0) {
            return (keyState[0] & (1 << (code & 0xff))) != 0;
        }
        for (int i = 0; i < rawCount; i++) {
            if (rawKeys[i] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets virtual key (code & 0xff) in key state word slot (see keyState): 0 pressed during this
     * frame, 2 pressed during the next frame, 4 held during this frame.
     */
    static void postKey(int slot, int code) {
        synchronized (lock) {
            keyState[slot] |= 1 << (code & 0xff);
        }
    }

    /**
     * Drops this frame's keys, taps and posted keys, and counts every key that is still down as up
     * until it is pressed again, so the key that changed the state does not act again.
     */
    static void flush() {
        synchronized (lock) {
            keyState[0] = 0;
            keyState[2] = 0;
            keyState[3] &= keyState[1];
            keyState[4] = 0;
            rawCount = 0;
            tapped = false;
        }
    }

    /**
     * A tap during this frame inside rect {x1, y1, x2, y2}.
     */
    static boolean isTouched(int[] rect) {
        return isTouched(rect[0], rect[1], rect[2], rect[3]);
    }

    static boolean isTouched(int x1, int y1, int x2, int y2) {
        return tapped && tapX >= x1 && tapX < x2 && tapY >= y1 && tapY < y2;
    }

    /**
     * A tap during this frame inside rect {x, y, width, height}.
     */
    static boolean isRectTapped(int[] rect) {
        return isTouched(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    // ---------------------------------------------------------------- resources

    /**
     * The image resource at path, or null when it cannot be read.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Debug.log("no image " + path);
            return null;
        }
    }

    /**
     * Reads or writes record recordId of RecordStore store from or to buf[off .. off+len). Writing
     * creates the store and any missing lower records (empty). Returns the bytes read or written,
     * 0 when the store or record is missing or empty.
     */
    static int accessRecord(String store, boolean write, int recordId, byte[] buf, int off, int len) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, write);
            if (write) {
                while (rs.getNextRecordID() <= recordId) {
                    rs.addRecord(null, 0, 0);
                }
                rs.setRecord(recordId, buf, off, len);
                return len;
            }
            if (recordId >= rs.getNextRecordID()) {
                return 0;
            }
            byte[] data = rs.getRecord(recordId);
            if (data == null) {
                return 0;
            }
            int n = data.length < len ? data.length : len;
            System.arraycopy(data, 0, buf, off, n);
            return n;
        } catch (Exception e) {
            return 0;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }
}
