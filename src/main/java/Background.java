import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The map view: the tile layers of the current level, the units placed on it, the camera, the
 * level exits and the screen effects (fade, flash, shake). Everything is static; there is one map.
 *
 * Each frame of the map state, BattleScene calls paint(g), which runs one tick of the world (every
 * live unit's update and the camera) while worldRunning is set, and then draws the map, the
 * units and the effects. The menus draw the still map behind them with drawBackground(g).
 */
public class Background {
    // Screen (view) size, from init.
    static int viewWidth;
    static int viewHeight;
    // Map size in pixels (also the limits for units that keep to the map).
    public static int mapWidth;
    public static int mapHeight;
    static int tileWidth;
    static int tileHeight;
    static int columns;
    static int rows;
    // layers[k][row * columns + column]: tile codes. Layer 0 is the ground and holds the codes
    // that Unit.tileMaskAt reads for collision.
    static byte[][] layers;
    // One colour per tile code (code & 15). Codes 1, 2, 3, 7, 10, 11 and 14 block (Unit.tileMaskAt).
    static final int[] tileColors = { 0x4C9A2A, 0x6B6B6B, 0x2A62B8, 0x1F5E1F, 0xC8A96E, 0xA0785A,
            0xE0C878, 0x8B5A2B, 0x9C6B3C, 0x6CBF4A, 0x4A4A4A, 0x8E3B2E, 0xA83232, 0xF0F0F0,
            0x5A4632, 0x202020 };

    // Camera: the world position of the top-left corner of the screen.
    public static int offsetX;
    public static int offsetY;
    // The camera keeps this unit in the middle of the screen, outside battle and while no scroll
    // runs.
    public static Renderer followTarget;
    // Pixels per tick of a running scroll; 0 when no scroll runs. A scroll sets it back to 0 when
    // it arrives.
    public static int scrollSpeed;
    static int scrollX;
    static int scrollY;
    // The camera stays within these world bounds {left, top, right, bottom}.
    static int[] bounds = new int[4];
    static boolean battleMode;

    // True while the world runs: units and camera are updated each frame. Entering the map sets it;
    // menus, dialogs, the shop and the battle fade clear it.
    public static boolean worldRunning = true;

    // A level change asked for by requestLevel: BattleScene's map state acts on it after this frame's
    // paint.
    public static boolean exitTriggered;
    // The level to load; -2 is game over; any other value outside the levels moves on to the next
    // mapData row, or to the title after the last one.
    public static int exitTarget = -1;

    // Fade: fadeLevel goes from 40 (clear) to 0 (black) by fadeStep each frame. fadedOut is true once
    // the screen is black.
    static final int FADE_CLEAR = 40;
    public static int fadeLevel = FADE_CLEAR;
    public static int fadeStep = 2;
    public static boolean fadedOut;
    static int[] fadeRow;

    // Flash: while on, the screen is covered with flashColor (0xRRGGBB) every other frame.
    public static int flashColor = 0xFFFFFF;
    static boolean flashing;
    // Shake: while on, the view is drawn a few pixels off, changing each frame.
    static boolean shaking;
    static int frame;

    public static void init(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        fadeRow = new int[w];
        clearBounds();
    }

    /**
     * Reads a level file /l<N> and places its units. Units left from the previous map are removed
     * first: the party (team 0) is only taken off the map, since startBattle puts it back after a
     * level change; everything else is destroyed.
     *
     * Layout of /l<N> (DataInputStream, big-endian):
     *   u8  tileWidth, u8 tileHeight     tile size in pixels
     *   u16 columns, u16 rows            map size in tiles
     *   u8  layerCount                   at least 1
     *   layerCount x (columns * rows) x u8   tile codes, row by row; layer 0 is the ground and
     *                                    the collision layer (getTile), code 0 on the other layers
     *                                    is empty
     *   u16 unitCount
     *   unitCount x {
     *     u8  type                       Unit typeId
     *     s16 anim                       first animation; for types 76, 77 and 79 also the door
     *                                    link key, the script number and the chest number
     *     s16 x, s16 y                   world position in pixels
     *     s16 id                         the id findById finds it by, -1 for none
     *     s16 left, top, right, bottom   the unit's area in world pixels (patrol area of a
     *                                    monster, trigger area of a script, camera bounds of a
     *                                    type 76 anchor); all 0 leaves the type's own area
     *   }
     */
    public static void load(DataInputStream in) throws IOException {
        clearUnits();
        tileWidth = in.readUnsignedByte();
        tileHeight = in.readUnsignedByte();
        columns = in.readUnsignedShort();
        rows = in.readUnsignedShort();
        mapWidth = columns * tileWidth;
        mapHeight = rows * tileHeight;
        int layerCount = in.readUnsignedByte();
        layers = new byte[layerCount][columns * rows];
        for (int k = 0; k < layerCount; k++) {
            in.readFully(layers[k]);
        }
        clearBounds();
        offsetX = 0;
        offsetY = 0;
        scrollSpeed = 0;
        battleMode = false;

        int unitCount = in.readUnsignedShort();
        for (int i = 0; i < unitCount; i++) {
            int type = in.readUnsignedByte();
            int anim = in.readShort();
            int x = in.readShort();
            int y = in.readShort();
            int id = in.readShort();
            int left = in.readShort();
            int top = in.readShort();
            int right = in.readShort();
            int bottom = in.readShort();
            Renderer unit = Renderer.create(type, anim, x, y);
            if (unit == null) {
                continue;
            }
            unit.aiId = id;
            if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                unit.setArea(left, top, right, bottom);
            }
            unit.activate();
        }
    }

    /**
     * Enters the loaded map: places the party (Unit.enterMap) and puts the camera on the hero.
     */
    public static void enterMap() {
        Unit.enterMap();
        // Entering a map starts a new walk, as the end of a battle does (Unit.finishBattle): the
        // followers hide until the hero has taken six steps from where he stands.
        for (int i = 0; i < Unit.unitCounts[0]; i++) {
            Unit.unitsByTeam[0][i].resetFollowTrail();
            Unit.unitsByTeam[0][i].visible = i == 0;
        }
        Unit.walkStartSaved = false;
        Unit.heroStepped = false;
        followTarget = Unit.playerUnit;
        scrollSpeed = 0;
        if (followTarget != null) {
            centerOn(followTarget.posX, followTarget.posY);
        }
    }

    // Takes every unit off the map: party members are deactivated, the rest destroyed.
    static void clearUnits() {
        Renderer unit = Renderer.first;
        while (unit != null) {
            Renderer next = unit.next;
            boolean member = false;
            for (int i = 0; i < Unit.unitsByTeam[0].length; i++) {
                if (Unit.unitsByTeam[0][i] == unit) {
                    member = true;
                }
            }
            if (member) {
                unit.deactivate(false);
            } else {
                unit.destroy(false);
            }
            unit = next;
        }
    }

    /**
     * Asks for a level change: exitTarget is the level (-2 = game over). BattleScene's map state
     * sees exitTriggered after this frame's paint and loads it.
     */
    public static void requestLevel(int level) {
        exitTarget = level;
        exitTriggered = true;
    }

    /**
     * Leaves the map: clears the exit request (exitTarget is kept for the caller to read), battle
     * mode, the scroll and the screen effects.
     */
    public static void reset() {
        exitTriggered = false;
        battleMode = false;
        scrollSpeed = 0;
        flashing = false;
        shaking = false;
        fadeLevel = FADE_CLEAR;
        fadeStep = 2;
        fadedOut = false;
    }

    /**
     * The tile code of a layer at a world position in pixels; 0 outside the map.
     */
    public static int getTile(int layer, int x, int y) {
        if (layers == null || layer >= layers.length || x < 0 || y < 0 || x >= mapWidth
                || y >= mapHeight) {
            return 0;
        }
        return layers[layer][(y / tileHeight) * columns + x / tileWidth] & 0xFF;
    }

    /**
     * Centres the camera on a world point, kept within the bounds. While scrollSpeed is above 0 the
     * camera scrolls there at that speed (and scrollSpeed drops to 0 on arrival); otherwise it is
     * there at once.
     */
    public static void centerOn(int x, int y) {
        scrollX = clampX(x - (viewWidth >> 1));
        scrollY = clampY(y - (viewHeight >> 1));
        if (scrollSpeed <= 0) {
            scrollSpeed = 0;
            offsetX = scrollX;
            offsetY = scrollY;
        }
    }

    /**
     * In battle the camera stays where the battle put it instead of following followTarget.
     */
    public static void setBattleMode(boolean on) {
        battleMode = on;
    }

    /**
     * Keeps the camera within {left, top, right, bottom} in world pixels. The callers pass mode 0,
     * the only one there is.
     */
    public static void setBounds(int left, int top, int right, int bottom, int mode) {
        bounds[0] = left;
        bounds[1] = top;
        bounds[2] = right;
        bounds[3] = bottom;
    }

    public static void clearBounds() {
        setBounds(0, 0, mapWidth, mapHeight, 0);
    }

    // A bound narrower than the screen centres the view on it.
    static int clampX(int x) {
        if (bounds[2] - bounds[0] <= viewWidth) {
            return bounds[0] + ((bounds[2] - bounds[0] - viewWidth) >> 1);
        }
        if (x < bounds[0]) {
            return bounds[0];
        }
        if (x > bounds[2] - viewWidth) {
            return bounds[2] - viewWidth;
        }
        return x;
    }

    static int clampY(int y) {
        if (bounds[3] - bounds[1] <= viewHeight) {
            return bounds[1] + ((bounds[3] - bounds[1] - viewHeight) >> 1);
        }
        if (y < bounds[1]) {
            return bounds[1];
        }
        if (y > bounds[3] - viewHeight) {
            return bounds[3] - viewHeight;
        }
        return y;
    }

    public static void startFlash() {
        flashing = true;
    }

    public static void stopFlash() {
        flashing = false;
    }

    public static void startShake() {
        shaking = true;
    }

    public static void stopShake() {
        shaking = false;
    }

    /**
     * One frame of the map: while worldRunning, every live unit is updated (Renderer.updateAll) and the camera
     * moves (scroll, or follow outside battle); the fade moves on; then the map, the units and the
     * flash and fade are drawn.
     */
    public static void paint(Graphics g) {
        frame++;
        if (worldRunning) {
            Renderer.updateAll();
            if (scrollSpeed > 0) {
                offsetX = approach(offsetX, scrollX, scrollSpeed);
                offsetY = approach(offsetY, scrollY, scrollSpeed);
                if (offsetX == scrollX && offsetY == scrollY) {
                    scrollSpeed = 0;
                }
            } else if (followTarget != null && !battleMode) {
                centerOn(followTarget.posX, followTarget.posY);
            }
        }
        fadeLevel += fadeStep;
        if (fadeLevel < 0) {
            fadeLevel = 0;
        } else if (fadeLevel > FADE_CLEAR) {
            fadeLevel = FADE_CLEAR;
        }
        fadedOut = fadeLevel == 0;

        if (shaking) {
            drawView(g, (frame & 1) == 0 ? 3 : -3, (frame & 2) == 0 ? 2 : -2);
        } else {
            drawView(g, 0, 0);
        }
        if (flashing && (frame & 1) == 0) {
            g.setColor(flashColor);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
        if (fadeLevel == 0) {
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        } else if (fadeLevel < FADE_CLEAR) {
            int alpha = (FADE_CLEAR - fadeLevel) * 255 / FADE_CLEAR;
            for (int i = 0; i < viewWidth; i++) {
                fadeRow[i] = alpha << 24;
            }
            for (int y = 0; y < viewHeight; y++) {
                g.drawRGB(fadeRow, 0, viewWidth, 0, y, viewWidth, 1, true);
            }
        }
    }

    static int approach(int v, int target, int step) {
        if (v < target) {
            return v + step < target ? v + step : target;
        }
        return v - step > target ? v - step : target;
    }

    /**
     * Draws the map and its units as they stand, without updating them (behind the menus).
     */
    public static void drawBackground(Graphics g) {
        drawView(g, 0, 0);
    }

    // Draws the tiles in view, then the visible units in list order, moved by (dx, dy).
    static void drawView(Graphics g, int dx, int dy) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        if (layers == null) {
            return;
        }
        int left = offsetX - dx;
        int top = offsetY - dy;
        int firstCol = left > 0 ? left / tileWidth : 0;
        int firstRow = top > 0 ? top / tileHeight : 0;
        int lastCol = (left + viewWidth) / tileWidth;
        int lastRow = (top + viewHeight) / tileHeight;
        if (lastCol > columns - 1) {
            lastCol = columns - 1;
        }
        if (lastRow > rows - 1) {
            lastRow = rows - 1;
        }
        g.translate(-left, -top);
        try {
            for (int k = 0; k < layers.length; k++) {
                for (int row = firstRow; row <= lastRow; row++) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        int code = layers[k][row * columns + col] & 0xFF;
                        if (k == 0 || code != 0) {
                            g.setColor(tileColors[code & 15]);
                            g.fillRect(col * tileWidth, row * tileHeight, tileWidth, tileHeight);
                        }
                    }
                }
            }
            for (Renderer unit = Renderer.first; unit != null; unit = unit.next) {
                if (unit.visible) {
                    unit.paint(g);
                }
            }
        } finally {
            g.translate(left, top);
        }
    }
}
