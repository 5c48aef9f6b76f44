import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every game object (Unit). Holds the object pool and the type table read from /cfg, the
 * list of live objects that the map ticks and paints, and per object its place, speed, boxes,
 * collision switches and an animation player over a SpriteFrame sheet that follows the rules of
 * SpriteAnimation: positions and speeds in fixed point with 8 fractional bits beside whole pixels,
 * setAnimation flags 1024 (skip when already set), mask 3 (speed from the sheet offsets) and mask
 * 12 (rebuild the boxes), and boxes {left, top, right, bottom} in world pixels.
 *
 * create takes an object from the pool but does not put it on the live list: activate and refresh
 * do, so the sprites that menus make with create are never ticked or painted on the map. The map
 * runs updateAll once a frame while it updates, and paints the live list with paint in world
 * pixels under its view translation.
 */
public abstract class Renderer {
    // The pool (allocate, filled by setUnit); the last effectCount objects are effect players.
    static Renderer[] pool;
    static int effectBase;
    static Renderer[] liveBuffer;
    // The type table (/cfg): per type its sheet, default animation and effect sheet, -1 = none.
    static short[] typeSheets;
    static short[] typeAnims;
    static short[] typeEffects;
    // Head of the live list, kept in posY order (higher on the map is painted first).
    static Renderer first;
    Renderer next;
    boolean used;
    boolean active;
    boolean held;
    boolean moved;

    SpriteFrame sheet;
    // A loader object's outcome and its message, read by BattleScene's state 2.
    Renderer result;
    String text;
    int typeId;
    int aiId = -1;
    int animId = -1;
    byte[] frameData;
    int frameIndex = -1;
    int frameTick;
    int frameCount;
    boolean animationDone;
    int animParam;
    boolean flipped;
    boolean visible = true;
    boolean enabled = true;
    boolean controllable = true;
    boolean busy;

    boolean collideUnits;
    boolean collideMap;
    boolean clampToMap;
    boolean passThrough;
    boolean triggerEvents;
    int blocked;
    int typeFlags;
    int eventTimer;

    int fixedX;
    int fixedY;
    int posX;
    int posY;
    // speedX/speedY: fixed point <<8; stepX/stepY: the same speed in whole pixels
    int speedX;
    int speedY;
    int stepX;
    int stepY;

    // walkTo: target point, and whether it has been reached
    int walkX;
    int walkY;
    boolean walkRun;
    boolean walkUpdate;
    boolean arrived = true;

    short[] hitBox = new short[4];
    short[] attrs = new short[4];
    short[] area = new short[4];
    static short[] probe = new short[4];

    Renderer effect;

    static final int WALK_SPEED = 8;

    // ---------------------------------------------------------------- hooks (Unit)

    public abstract void resetState();

    public abstract void updateUnit();

    public abstract int tileMaskAt(int x, int y);

    public abstract int mergeTileHit(int tx, int ty, int status, int kind, int extra);

    public abstract int contactMask(Renderer other);

    public abstract void onDeath();

    // ---------------------------------------------------------------- pool and type table

    /**
     * count objects, of which the last effectCount are kept as effect players for refresh.
     */
    public static void allocate(int count, int effectCount) {
        pool = new Renderer[count];
        liveBuffer = new Renderer[count];
        effectBase = count - effectCount;
        first = null;
    }

    public static void setUnit(int index, Renderer object) {
        pool[index] = object;
    }

    /**
     * The type table block of /cfg, all big-endian:
     *   u8  count                      number of types (type ids 0 .. count-1)
     *   count x {
     *     s16 sheet                    index into BattleScene.sprites (/a), -1 = none
     *     s16 anim                     animation used when create gets anim -1, -1 = none
     *     s16 effectSheet              sheet of the unit's effect player (refresh), -1 = none
     *   }
     */
    public static void load(DataInputStream in) throws IOException {
        int count = in.readByte() & 0xff;
        typeSheets = new short[count];
        typeAnims = new short[count];
        typeEffects = new short[count];
        for (int i = 0; i < count; i++) {
            typeSheets[i] = in.readShort();
            typeAnims[i] = in.readShort();
            typeEffects[i] = in.readShort();
        }
    }

    /**
     * The index of the type's sheet in BattleScene.sprites.
     */
    public static int sheetIndexOf(int type) {
        return typeSheets[type];
    }

    static SpriteFrame sheetOf(int sheet) {
        if (sheet < 0) {
            return null;
        }
        SpriteFrame s = BattleScene.sprites[sheet];
        BattleScene.loadImage(s.imageIndex);
        return s;
    }

    /**
     * Takes a free place in the pool (null when none is left), puts a newly made object of the
     * same class there, so that nothing of the last use carries over, and sets it up as the type
     * at (x, y) with animation anim (-1: the type's own). The animation is set before resetState,
     * because it also carries the object's parameter (script, chest or door number). The object
     * is not live until activate or refresh.
     */
    public static Renderer create(int type, int anim, int x, int y) {
        Renderer r = null;
        for (int i = 0; i < effectBase; i++) {
            if (pool[i] != null && !pool[i].used) {
                try {
                    pool[i] = (Renderer) pool[i].getClass().newInstance();
                } catch (Exception e) {
                }
                r = pool[i];
                break;
            }
        }
        if (r == null) {
            return null;
        }
        r.used = true;
        r.held = false;
        r.next = null;
        r.typeId = type;
        r.aiId = -1;
        r.sheet = sheetOf(typeSheets[type]);
        r.animId = -1;
        r.frameData = null;
        r.frameIndex = -1;
        r.animationDone = false;
        r.flipped = false;
        r.visible = true;
        r.controllable = true;
        r.busy = false;
        r.arrived = true;
        r.setSpeed(0, 0);
        for (int i = 0; i < 4; i++) {
            r.area[i] = 0;
        }
        r.setPosition(x, y, false);
        if (anim < 0) {
            anim = typeAnims[type];
        }
        if (anim >= 0) {
            r.setAnimation(anim, 15);
        } else {
            r.updateBounds();
        }
        r.resetState();
        return r;
    }

    /**
     * Live objects first, then the ones taken off the list but kept (deactivate), whose id
     * scripts may still use.
     */
    public static Renderer findById(int id) {
        for (Renderer r = first; r != null; r = r.next) {
            if (r.aiId == id) {
                return r;
            }
        }
        for (int i = 0; i < effectBase; i++) {
            Renderer r = pool[i];
            if (r != null && r.used && !r.active && r.aiId == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * The live object of the type whose animation (its key: door link, script or chest number)
     * is key.
     */
    public static Renderer findByType(int type, int key) {
        for (Renderer r = first; r != null; r = r.next) {
            if (r.typeId == type && r.animId == key) {
                return r;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- live list

    /**
     * Puts the object on the live list (in posY order) unless it is there already or freed.
     */
    public void activate() {
        if (!used || active) {
            return;
        }
        active = true;
        if (first == null || first.posY > posY) {
            next = first;
            first = this;
            return;
        }
        Renderer r = first;
        while (r.next != null && r.next.posY <= posY) {
            r = r.next;
        }
        next = r.next;
        r.next = this;
    }

    void unlink() {
        if (!active) {
            return;
        }
        active = false;
        if (first == this) {
            first = next;
        } else {
            for (Renderer r = first; r != null; r = r.next) {
                if (r.next == this) {
                    r.next = next;
                    break;
                }
            }
        }
        next = null;
    }

    /**
     * Takes the object off the live list and keeps it (findById still finds it; activate brings
     * it back). died runs the death hook.
     */
    public void deactivate(boolean died) {
        unlink();
        if (died) {
            onDeath();
        }
    }

    /**
     * Takes the object off the live list and frees it and its effect player. died runs the death
     * hook.
     */
    public void destroy(boolean died) {
        unlink();
        if (died) {
            onDeath();
        }
        used = false;
        if (effect != null) {
            effect.used = false;
            effect = null;
        }
    }

    /**
     * Makes the object live with boxes for its current frame, and gives it an effect player when
     * its type has an effect sheet and it has none yet (the pool keeps enough for two teams of
     * four, the cursor marker and a running script).
     */
    public void refresh() {
        activate();
        updateBounds();
        if (effect == null && typeEffects[typeId] >= 0) {
            for (int i = effectBase; i < pool.length; i++) {
                if (pool[i] != null && !pool[i].used) {
                    effect = pool[i];
                    effect.used = true;
                    effect.sheet = sheetOf(typeEffects[typeId]);
                    effect.animId = -1;
                    effect.frameData = null;
                    effect.frameIndex = -1;
                    effect.animationDone = false;
                    effect.flipped = false;
                    effect.setPosition(0, 0, true);
                    break;
                }
            }
        }
    }

    /**
     * Re-sorts the live list by posY, so objects lower on the map are painted over higher ones.
     */
    public static void sortLayer() {
        Renderer sorted = null;
        Renderer r = first;
        while (r != null) {
            Renderer n = r.next;
            if (sorted == null || sorted.posY > r.posY) {
                r.next = sorted;
                sorted = r;
            } else {
                Renderer s = sorted;
                while (s.next != null && s.next.posY <= r.posY) {
                    s = s.next;
                }
                r.next = s.next;
                s.next = r;
            }
            r = n;
        }
        first = sorted;
    }

    /**
     * Freezes (true) or releases the object: a held object is neither ticked, painted nor met.
     */
    public void hold(boolean on) {
        held = on;
    }

    /**
     * One tick of every live object that is not held, then the draw order is renewed. The list
     * is copied first, because an object may free itself or others while it acts.
     */
    public static void updateAll() {
        int n = 0;
        for (Renderer r = first; r != null && n < liveBuffer.length; r = r.next) {
            liveBuffer[n++] = r;
        }
        for (int i = 0; i < n; i++) {
            Renderer r = liveBuffer[i];
            liveBuffer[i] = null;
            if (r.active && !r.held) {
                r.update();
            }
        }
        sortLayer();
    }

    /**
     * A controllable object acts (updateUnit), moves by its speed unless it already did this tick
     * (applyMovement) and goes on with a walk (walkTo); every object then plays its animation and
     * so does its effect player. An effect player has no place of its own: it is stepped at
     * (0, 0), so its boxes are its frame's own anchors and attrs[0] != 0 marks a hit frame.
     */
    void update() {
        if (controllable) {
            moved = false;
            updateUnit();
            if (!used) {
                return;
            }
            if (!moved) {
                applyMovement();
            }
            if (!arrived) {
                stepWalk();
            }
        }
        step();
        if (effect != null) {
            effect.setPosition(0, 0, false);
            if (!effect.animationDone) {
                effect.step();
            }
        }
    }

    // ---------------------------------------------------------------- animation

    public void setAnimation(int anim, int flags) {
        if ((flags & 1024) != 0 && anim == animId) {
            return;
        }
        animId = anim;
        animationDone = false;
        if (sheet == null) {
            // A type without a sheet keeps the number only (its parameter).
            return;
        }
        frameData = sheet.animations[anim];
        frameIndex = 0;
        frameTick = -1;
        frameCount = (frameData.length - 1) >> 1;
        if ((flags & 3) != 0) {
            int base = (frameData[0] & 255) << 2;
            setSpeed(sheet.offsets[base + 2], sheet.offsets[base + 3]);
            if (flipped) {
                setSpeed(-speedX, speedY);
            }
        }
        if ((flags & 12) != 0) {
            updateBounds();
        }
    }

    /**
     * Goes to frame index of the current animation, tick ticks into it.
     */
    public void setFrame(int index, int tick) {
        frameIndex = index;
        frameTick = tick;
        updateBounds();
    }

    void advance() {
        if (frameData == null) {
            return;
        }
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        int dur = frameData[2 + (frameIndex << 1)] & 255;
        frameTick++;
        if (frameTick >= dur) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
                animationDone = true;
            }
            frameTick = 0;
        }
    }

    void step() {
        advance();
        updateBounds();
    }

    /**
     * hitBox from the frame's first anchor box and attrs from its second, in world pixels; with
     * no frame both are the point (posX, posY).
     */
    public void updateBounds() {
        if (frameData == null) {
            hitBox[0] = hitBox[2] = attrs[0] = attrs[2] = (short) posX;
            hitBox[1] = hitBox[3] = attrs[1] = attrs[3] = (short) posY;
            return;
        }
        int cell = frameData[1 + ((frameIndex < 0 ? 0 : frameIndex) << 1)] & 255;
        int base0 = (sheet.frames[cell][0] & 255) << 2;
        int base1 = (sheet.frames[cell][1] & 255) << 2;
        for (int idx = 0; idx < 4; idx++) {
            boolean isX = (idx & 1) == 0;
            int center = isX ? posX : posY;
            if (isX && flipped) {
                hitBox[idx] = (short) (-sheet.anchorTable[base0 + 2 - idx] + center);
                attrs[idx] = (short) (-sheet.anchorTable[base1 + 2 - idx] + center);
            } else {
                hitBox[idx] = (short) (sheet.anchorTable[base0 + idx] + center);
                attrs[idx] = (short) (sheet.anchorTable[base1 + idx] + center);
            }
        }
    }

    public void flip() {
        flipped = !flipped;
        setSpeed(-speedX, speedY);
        updateBounds();
    }

    /**
     * Draws the current frame at (x, y).
     */
    void drawAt(Graphics g, int x, int y) {
        if (frameData == null) {
            return;
        }
        int cell = frameData[1 + ((frameIndex < 0 ? 0 : frameIndex) << 1)] & 255;
        sheet.drawFrame(g, cell, x, y, flipped);
    }

    /**
     * Draws the current frame at (posX, posY) in the caller's coordinates (the map translates to
     * the view, battle places effects in screen pixels), and over it the effect player while that
     * plays. A held object is not drawn.
     */
    public void paint(Graphics g) {
        if (held) {
            return;
        }
        drawAt(g, posX, posY);
        if (effect != null && effect.frameData != null && !effect.animationDone) {
            effect.drawAt(g, posX, posY);
        }
    }

    /**
     * Draws and plays on: for objects off the live list, such as the sprites of the menus.
     */
    public void draw(Graphics g) {
        paint(g);
        step();
    }

    // ---------------------------------------------------------------- place and motion

    public void setPosition(int x, int y, boolean update) {
        setFixedPosition(x << 8, y << 8, update);
    }

    void setFixedPosition(int fx, int fy, boolean update) {
        fixedX = fx;
        fixedY = fy;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        if (update) {
            updateBounds();
        }
    }

    void setSpeed(int fx, int fy) {
        setSpeedX(fx);
        setSpeedY(fy);
    }

    public void setSpeedX(int fx) {
        speedX = fx;
        stepX = fx >> 8;
    }

    public void setSpeedY(int fy) {
        speedY = fy;
        stepY = fy >> 8;
    }

    /**
     * Sets the speed (fixed point); with mirror the x speed is turned round while the object is
     * flipped.
     */
    public void setMotion(int fx, int fy, boolean mirror) {
        setSpeed(mirror && flipped ? -fx : fx, fy);
    }

    public void setArea(int left, int top, int right, int bottom) {
        area[0] = (short) left;
        area[1] = (short) top;
        area[2] = (short) right;
        area[3] = (short) bottom;
    }

    /**
     * Walks straight to (x, y), WALK_SPEED pixels a tick (twice that with run), apart from the
     * speed and the animation; arrived turns true on the tick it gets there. update rebuilds the
     * boxes on every step.
     */
    public void walkTo(int x, int y, boolean run, boolean update) {
        walkX = x;
        walkY = y;
        walkRun = run;
        walkUpdate = update;
        arrived = false;
    }

    public void walkTo(int x, int y, boolean update) {
        walkTo(x, y, false, update);
    }

    void stepWalk() {
        int dx = walkX - posX;
        int dy = walkY - posY;
        int d = BoundsUtil.distance(dx, dy);
        int s = walkRun ? WALK_SPEED * 2 : WALK_SPEED;
        if (d <= s) {
            setPosition(walkX, walkY, walkUpdate);
            arrived = true;
        } else {
            setPosition(posX + dx * s / d, posY + dy * s / d, walkUpdate);
        }
    }

    /**
     * Moves by the speed, x first, then y. With collideMap a step is refused where a tile under a
     * corner of hitBox at the new place has the axis bit in tileMaskAt (8 for x, 0x10 for y),
     * folded over the corners by mergeTileHit; with clampToMap where the new place is off the map;
     * with collideUnits where hitBox would meet a live object whose
     * contactMask is not 0 (objects with passThrough are never met). blocked gets the folded
     * bits of the refused steps, 0 when nothing stopped the object.
     */
    public void applyMovement() {
        moved = true;
        blocked = 0;
        if (speedX != 0) {
            int dx = ((fixedX + speedX) >> 8) - posX;
            int hit = dx == 0 ? 0 : collide(dx, 0, 8);
            if (hit == 0) {
                setFixedPosition(fixedX + speedX, fixedY, false);
            }
            blocked |= hit;
        }
        if (speedY != 0) {
            int dy = ((fixedY + speedY) >> 8) - posY;
            int hit = dy == 0 ? 0 : collide(0, dy, 0x10);
            if (hit == 0) {
                setFixedPosition(fixedX, fixedY + speedY, false);
            }
            blocked |= hit;
        }
        updateBounds();
    }

    int collide(int dx, int dy, int kind) {
        int hit = 0;
        probe[0] = (short) (hitBox[0] + dx);
        probe[1] = (short) (hitBox[1] + dy);
        probe[2] = (short) (hitBox[2] + dx);
        probe[3] = (short) (hitBox[3] + dy);
        if (collideMap) {
            for (int c = 0; c < 4; c++) {
                int x = probe[(c & 1) == 0 ? 0 : 2] - ((c & 1) == 0 ? 0 : 1);
                int y = probe[c < 2 ? 1 : 3] - (c < 2 ? 0 : 1);
                int mask = tileMaskAt(x, y);
                if ((mask & kind) != 0) {
                    hit = mergeTileHit(x, y, mask, kind, hit);
                }
            }
        }
        if (clampToMap && (posX + dx < 0 || posY + dy < 0 || posX + dx >= Background.mapWidth
                || posY + dy >= Background.mapHeight)) {
            hit |= kind;
        }
        if (collideUnits) {
            for (Renderer r = first; r != null; r = r.next) {
                if (r != this && !r.passThrough && !r.held && BoundsUtil.intersects(probe, r.hitBox)) {
                    hit |= contactMask(r);
                }
            }
        }
        return hit;
    }

    /**
     * A tap this frame on this object: rect receives its hitBox in screen pixels.
     */
    public boolean isTouched(short[] rect) {
        rect[0] = (short) (hitBox[0] - Background.offsetX);
        rect[1] = (short) (hitBox[1] - Background.offsetY);
        rect[2] = (short) (hitBox[2] - Background.offsetX);
        rect[3] = (short) (hitBox[3] - Background.offsetY);
        return GameCanvas.isTouched(rect[0], rect[1], rect[2], rect[3]);
    }
}
