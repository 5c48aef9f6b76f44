/*
 * Plays one animation from a SpriteFrame sheet and keeps a sprite's position and two boxes in step
 * with it. frameData begins with an index into the sheet's offsets, followed by one (cell,
 * duration) byte pair per frame. Position, hot point and speed are kept in fixed point with 8
 * fraction bits, and shifted right to mirror them as whole pixels. The usual order is setSheet,
 * setAnimation and setPosition, then drawAndStep once per tick to draw, advance the timer and
 * recompute hitBox and auxBox from the sheet's anchorTable. Flag bits 1 and 2 apply hot point and
 * speed, 4 and 8 apply the boxes, and 1024 skips work when nothing changed.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimation {
    SpriteFrame sheet;
    byte[] frameData;
    int animIndex;
    int frameCount;
    int currentFrame;
    int frameTick;
    boolean looped;
    boolean flipped;
    int fixedX;
    int fixedY;
    int fixedHotX;
    int fixedHotY;
    int fixedSpeedX;
    int fixedSpeedY;
    int posX;
    int posY;
    int hotX;
    int hotY;
    int speedX;
    int speedY;
    short[] hitBox = new short[4];
    short[] auxBox = new short[4];

    public void setSheet(SpriteFrame sheetFrameD) {
        this.sheet = sheetFrameD;
        BattleScene.loadImage(this.sheet.imageIndex);
    }

    /**
     * frameCount = (length - 1) >> 1, so 7 bytes hold 3 frames. frameTick starts at -1, so the
     * first frame lasts one advanceFrame call longer than its duration.
     */
    public void setAnimation(int animIndex, int applyFlags) {
        if ((applyFlags & 1024) != 0 && animIndex == this.animIndex) {
            return;
        }
        this.animIndex = animIndex;
        this.frameData = this.sheet.animations[this.animIndex];
        this.looped = false;
        this.currentFrame = 0;
        this.frameTick = -1;
        this.frameCount = (this.frameData.length - 1) >> 1;
        // Each offsets record is 4 values, hot x, hot y, speed x and speed y, starting at 4 times
        // frameData[0].
        int offsetBase = (this.frameData[0] & 255) << 2;
        if ((applyFlags & 3) != 0) {
            setHotX(this.sheet.offsets[offsetBase]);
            setHotY(this.sheet.offsets[offsetBase + 1]);
            setSpeed(this.sheet.offsets[offsetBase + 2], this.sheet.offsets[offsetBase + 3]);
        }
        if ((applyFlags & 12) != 0) {
            updateBounds();
        }
        // -1037 is ~1036, which clears 1024 and the box bits. New hot and speed values are negated
        // for a flipped sprite, while boxes from updateBounds are already mirrored. Clearing 1024
        // lets the call go ahead even though the flip state is unchanged.
        if (this.flipped) {
            setFlip(this.flipped, applyFlags & (-1037));
        }
    }

    /**
     * Box x edges are mirrored about posX: with posX 50, a box from 40 to 70 becomes 30 to 60.
     */
    public void setFlip(boolean flipped, int applyFlags) {
        if (flipped == this.flipped && (applyFlags & 1024) != 0) {
            return;
        }
        this.flipped = flipped;
        if ((applyFlags & 12) != 0) {
            short x0 = this.hitBox[0];
            short x1 = this.hitBox[2];
            this.hitBox[0] = (short) ((this.posX << 1) - x1);
            this.hitBox[2] = (short) ((this.posX << 1) - x0);
            short y0 = this.auxBox[0];
            short y1 = this.auxBox[2];
            this.auxBox[0] = (short) ((this.posX << 1) - y1);
            this.auxBox[2] = (short) ((this.posX << 1) - y0);
        }
        if ((applyFlags & 3) != 0) {
            this.hotX = -this.hotX;
            this.fixedHotX = -this.fixedHotX;
            this.speedX = -this.speedX;
            this.fixedSpeedX = -this.fixedSpeedX;
        }
    }

    public void drawFrame(Graphics g2, int x, int y) {
        int cell = this.frameData[1 + (this.currentFrame << 1)] & 255;
        this.sheet.drawFrame(g2, cell, x, y, this.flipped);
    }

    /**
     * A duration of 3 keeps frame 0 current for 4 calls (tick -1 to 2) and later frames for 3.
     * looped turns true on the first wrap and stays set until setAnimation.
     */
    public void advanceFrame() {
        int dur = this.frameData[2 + (this.currentFrame << 1)] & 255;
        this.frameTick++;
        if (this.frameTick >= dur) {
            this.currentFrame++;
            if (this.currentFrame >= this.frameCount) {
                this.currentFrame = 0;
                this.looped = true;
            }
            this.frameTick = 0;
        }
    }

    public void draw(Graphics g2) {
        drawAndStep(g2, 0, 0);
    }

    public void drawAndStep(Graphics g2, int dx, int dy) {
        drawFrame(g2, this.posX + dx, this.posY + dy);
        advanceFrame();
        updateBounds();
    }

    /**
     * Even idx are x edges and odd idx y edges. When flipped, x edges are read mirrored, the left
     * one from the negated right anchor. Anchors -10 and 20 at posX 100 give 90..120 unflipped and
     * 80..110 flipped.
     */
    public void updateBounds() {
        int cell = this.frameData[1 + (this.currentFrame << 1)] & 255;
        int base0 = (this.sheet.frames[cell][0] & 255) << 2;
        int base1 = (this.sheet.frames[cell][1] & 255) << 2;
        boolean cond = true;
        for (int idx = 0; idx < 4; idx++) {
            int center = cond ? this.posX : this.posY;
            if (cond && this.flipped) {
                this.hitBox[idx] = (short) ((-this.sheet.anchorTable[(base0 + 2) - idx]) + center);
                this.auxBox[idx] = (short) ((-this.sheet.anchorTable[(base1 + 2) - idx]) + center);
            } else {
                this.hitBox[idx] = (short) (this.sheet.anchorTable[base0 + idx] + center);
                this.auxBox[idx] = (short) (this.sheet.anchorTable[base1 + idx] + center);
            }
            cond = !cond;
        }
    }

    public void setPosition(int x, int y, boolean update) {
        // Whole pixels become fixed point, so 3 becomes 768. The shift back floors, so fixed -1
        // gives pixel -1.
        setFixedPosition(x << 8, y << 8, update);
    }

    public void setFixedPosition(int fixedX, int fixedY, boolean update) {
        this.fixedX = fixedX;
        this.fixedY = fixedY;
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
        if (update) {
            updateBounds();
        }
    }

    public void movePosition(int dxFixed, int dyFixed, boolean update) {
        setFixedPosition(this.fixedX + dxFixed, this.fixedY + dyFixed, update);
    }

    public void setSpeed(int fixedVx, int fixedVy) {
        this.fixedSpeedX = fixedVx;
        this.fixedSpeedY = fixedVy;
        this.speedX = this.fixedSpeedX >> 8;
        this.speedY = this.fixedSpeedY >> 8;
    }

    public void setHotX(int fixedHotX) {
        this.fixedHotX = fixedHotX;
        this.hotX = this.fixedHotX >> 8;
    }

    public void setHotY(int fixedHotY) {
        this.fixedHotY = fixedHotY;
        this.hotY = this.fixedHotY >> 8;
    }

    public void centerOn(int targetX, int targetY) {
        // halfW and halfH are the hit box midpoint, and the sprite moves so that midpoint lands on
        // the target. posX 100, box 90..120 (midpoint 105) and target 200 give posX 195.
        int halfW = (this.hitBox[0] + this.hitBox[2]) >> 1;
        int halfH = (this.hitBox[1] + this.hitBox[3]) >> 1;
        setPosition((this.posX - halfW) + targetX, (this.posY - halfH) + targetY, true);
    }

    public void flip() {
        // 15 sets both the box and hot/speed bits and omits 1024, so the flip always toggles and
        // updates both.
        setFlip(!this.flipped, 15);
    }
}
