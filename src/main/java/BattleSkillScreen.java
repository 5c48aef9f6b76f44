/*
 * Draws the battle skill screen for one party member and turns key and touch input into skill
 * casts. renderSkillPanel draws the caster's gauges, a three-row window onto the caster's skill
 * list and the highlighted skill's description. It then resolves any pending cast, draws the
 * result popups and calls handleClicks. handleInput and handleClicks only set flags and indices,
 * and the cast itself happens in a later render. Choosing a skill sets pickingTarget: a party-wide
 * skill resolves on the next render, while a single-target skill waits until a confirm stores
 * target and sets targetConfirmed. The one instance from getInstance keeps this state between
 * frames.
 */
import javax.microedition.lcdui.Graphics;

public class BattleSkillScreen extends UiRenderer {
    /**
     * Created on the first getInstance call; the same object, with its cursor, scroll and popup
     * state, is reused afterwards.
     */
    private static BattleSkillScreen instance = null;
    String alertText = new String("魔法不足");
    Unit target;
    int memberIndex = 0;
    String skillLabel = "技能";
    String[] statLabels = {"等级", "经验"};
    int slotWidth = 100;
    /**
     * Fixed at construction from the inherited fontHeight; rows are drawn slotHeight + margin
     * apart, so row i starts at listY + i * (slotHeight + margin).
     */
    int slotHeight = this.fontHeight + 2;
    /**
     * Set to the top of the skill list on each render and in handleClicks; renderSkillPanel then
     * moves it below the three rows, where it marks the top of the description box.
     */
    int listY;
    int gaugeWidth = 60;
    int fillWidth = 120;
    int barOffsetY = 76;
    final int columnCount = 2;
    int rowGap = 50;
    int panelBaseHeight = this.fontHeight + 2;
    int panelWidth4 = 200;
    /**
     * Figure for the single-target popup: the heal capped at the target's missing HP at cast time.
     */
    int lastHeal = 0;
    /**
     * Per-member popup figures for a party-wide heal, indexed like Unit.unitsByTeam[0].
     */
    int[] healAmounts = new int[4];
    /**
     * Set when a skill is chosen. While set, the party-stepping controls move memberIndex instead
     * of the caster, and the up/down keys leave the list alone.
     */
    boolean pickingTarget = false;
    /**
     * Set by a confirm once target is stored; the next render attempts the cast and clears this
     * flag together with pickingTarget.
     */
    boolean targetConfirmed = false;
    /**
     * Shows alertText when a cast is refused for lack of mana; the next confirm or cancel only
     * dismisses it.
     */
    boolean showingMessage = false;
    boolean showingHealPopup = false;
    boolean showingGroupPopup = false;
    /**
     * Counts render frames for whichever popup is up; the popup closes once this passes 50, so it
     * lasts 51 frames.
     */
    int popupTimer = 0;
    /**
     * The highlighted skill is stats[38 + cursorRow + scrollOffset]; cursorRow stays in 0..2 and
     * scrollOffset never goes past stats[37] - 3.
     */
    int scrollOffset = 0;
    int cursorRow = 0;
    /**
     * Read from insets[3] after computeBounds on frame 53 of uiSheet, refreshed every render;
     * everything below the title is offset by it.
     */
    int headerHeight = 0;
    final int visibleRows = 3;

    private BattleSkillScreen() {
    }

    /**
     * Lazily creates the single screen on the first call and returns that same object on every
     * later call.
     */
    public static BattleSkillScreen getInstance() {
        if (instance == null) {
            instance = new BattleSkillScreen();
        }
        return instance;
    }

    @Override
    public void paint(Graphics g) {
        this.renderSkillPanel(g);
    }

    /**
     * Draws one frame of the screen and advances its state. Drawing comes first, then the pending
     * pick or confirmed cast is resolved, so a popup or alert appears in the same frame as the
     * cast. handleClicks runs last, against the layout just drawn.
     */
    public void renderSkillPanel(Graphics g) {
        int i;
        int listX;
        int listStartY;
        g.setFont(GameCanvas.font);
        // The caster follows heroIndex every frame, so a caster change made during input shows up
        // on the next render.
        this.selectedUnit = Unit.unitsByTeam[0][heroIndex];
        BattleScene.uiSheet.computeBounds(this.insets, 53);
        this.headerHeight = this.insets[3];
        // Height of the description box: the 220-pixel panel minus three rows, two header heights
        // and 45 pixels; e.g. slotHeight 14 and headerHeight 10 give 220 - 42 - 20 - 45 = 113.
        int contentHeight = 220 - this.slotHeight * 3 - this.headerHeight * 2 - 45;
        UiRenderer.drawWindowFrame(g, this.offsetX - 7, this.offsetY, 214, 220);
        BattleScene.textRenderers[3].drawText(this.skillLabel, g, GameCanvas.centerX, this.offsetY, 17);
        this.drawPanel(g, 0x6F4618, this.offsetX, this.offsetY + this.headerHeight, 200, 220 - this.headerHeight * 2, 4);
        BattleScene.unitIconSheet.drawFrameRef(g, this.selectedUnit.typeId, this.offsetX + 5, this.offsetY + this.headerHeight + 5, false);
        int hpRatio = 60;
        int barHeight = 7;
        // Gauge fill in percent by integer division; e.g. stats[9] = 45 of stats[10] = 120 gives
        // 4500 / 120 = 37.
        this.drawGauge(g, 0xAC0813, this.offsetX + 26, this.offsetY + this.headerHeight + 10, hpRatio, barHeight, this.selectedUnit.stats[9] * 100 / this.selectedUnit.stats[10]);
        // Same for mana: stats[13] out of stats[14].
        this.drawGauge(g, 0x0B9EF0, this.offsetX + 26, this.offsetY + this.headerHeight + 10 + barHeight, hpRatio, barHeight, this.selectedUnit.stats[13] * 100 / this.selectedUnit.stats[14]);
        BattleScene.textRenderers[4].drawText("" + this.selectedUnit.stats[9] + "/" + this.selectedUnit.stats[10], g, this.offsetX + 30, this.offsetY + this.headerHeight + 10, 0);
        BattleScene.textRenderers[4].drawText("" + this.selectedUnit.stats[13] + "/" + this.selectedUnit.stats[14], g, this.offsetX + 30, this.offsetY + this.headerHeight + barHeight + 10, 0);
        g.setColor(0xCDB385);
        g.fillRect(this.offsetX + 100, this.offsetY + this.headerHeight + 6, 90, this.glyphHeight + 4);
        g.setColor(0);
        g.drawRect(this.offsetX + 100, this.offsetY + this.headerHeight + 6, 90, this.glyphHeight + 4);
        // With one member, arrowPulse is reset before each test, so it only ever reaches 1 and the
        // arrows stay still.
        if (Unit.unitCounts[0] == 1) {
            BattleSkillScreen.arrowPulse = 0;
        }
        // arrowPulse cycles 0..4 once per frame. Values 0-1 draw the arrows 5 pixels in and 2-4
        // draw them 6 pixels in, so they shift by one pixel.
        if (BattleSkillScreen.arrowPulse < 2) {
            BattleScene.uiSheet.drawFrameRef(g, 4, this.offsetX + 100 + 5, this.offsetY + this.headerHeight + 8, false);
            BattleScene.uiSheet.drawFrameRef(g, 4, this.offsetX + 200 - 10 - 5, this.offsetY + this.headerHeight + 8, true);
            BattleSkillScreen.arrowPulse++;
        } else {
            BattleScene.uiSheet.drawFrameRef(g, 4, this.offsetX + 100 + 6, this.offsetY + this.headerHeight + 8, false);
            BattleScene.uiSheet.drawFrameRef(g, 4, this.offsetX + 200 - 10 - 6, this.offsetY + this.headerHeight + 8, true);
            BattleSkillScreen.arrowPulse++;
            if (BattleSkillScreen.arrowPulse > 4) {
                BattleSkillScreen.arrowPulse = 0;
            }
        }
        // Anchor 17 is HCENTER | TOP, so the name is centred at offsetX + 145, midway between the
        // arrows at 105 and 185.
        BattleScene.textRenderers[3].drawText("" + BattleScene.texts[this.selectedUnit.stats[7]], g, this.offsetX + 200 - 10 - 45, this.offsetY + this.headerHeight + 8, 17);
        // Centres the list: (200 - 100) / 2 puts it 50 pixels in.
        listX = this.offsetX + (200 - this.slotWidth) / 2;
        listStartY = this.listY = this.offsetY + this.headerHeight + this.glyphHeight + 15;
        // All three frames are drawn even when the caster has fewer skills; row i shows skill i +
        // scrollOffset, in style 8 if it holds the cursor and style 7 otherwise.
        for (i = 0; i < 3; ++i) {
            this.drawButton(g, "", listX, listStartY + (this.slotHeight + this.margin) * i, this.slotWidth, this.slotHeight, 7);
            if (i + this.scrollOffset >= this.selectedUnit.stats[37]) continue;
            if (this.cursorRow == i) {
                this.drawButton(g, "" + BattleScene.texts[GameData.skillData[this.selectedUnit.stats[38 + i + this.scrollOffset]][0]], listX, listStartY + (this.slotHeight + this.margin) * i, this.slotWidth, this.slotHeight, 8);
                continue;
            }
            this.drawButton(g, "" + BattleScene.texts[GameData.skillData[this.selectedUnit.stats[38 + i + this.scrollOffset]][0]], listX, listStartY + (this.slotHeight + this.margin) * i, this.slotWidth, this.slotHeight, 7);
        }
        // The bar appears only with more than three skills and gets stats[37] - 3 as its last
        // offset; e.g. five skills allow offsets 0..2.
        if (this.selectedUnit.stats[37] > 3) {
            this.drawScrollBar(g, this.offsetX + 200 - 6 - 10, this.listY = this.offsetY + this.headerHeight + this.glyphHeight + 15, this.fontHeight * 3 + 12, this.scrollOffset, this.selectedUnit.stats[37] - 3, 1);
        }
        // Moves listY past the three rows and 3 more pixels, to the top of the description box.
        this.listY += (this.slotHeight + this.margin) * 3 + 3;
        g.setColor(0xEAC155);
        g.fillRect(this.offsetX + 10, this.listY, 180, contentHeight);
        g.setColor(0);
        g.drawRect(this.offsetX + 10, this.listY, 180, contentHeight);
        // stats[37] is the skill count; the description is entry 2 of the highlighted skill's
        // skillData row, wrapped to fit the box.
        if (this.selectedUnit.stats[37] > 0) {
            BattleScene.drawWrappedText(g, BattleScene.texts[GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][2]], this.offsetX + 15, this.listY + this.margin, 180, contentHeight - 5, 0x502105, true);
        } else {
            g.drawString("该队员还没有技能！", this.offsetX + 15, this.listY + this.margin, 0);
        }
        // A pick set during input is resolved here in the following frame.
        if (this.pickingTarget) {
            int healValue;
            // Only skills whose entry 15 is 5 take a party target; any other choice clears the
            // pick in the first frame after it was made, so nothing is cast.
            if (GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][15] != 5) {
                this.pickingTarget = false;
            } else {
                int skillTarget;
                // a target value of -2 heals the whole party at once, for the same mana cost and
                // only while the caster has more mana than it costs, as for one member below
                if (GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][4] == -2) {
                    // Cost is entry 6 plus twice the caster's stats[0]; e.g. 10 + 2 * 5 = 20, so
                    // the caster needs at least 21 mana.
                    skillTarget = GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][6] + this.selectedUnit.stats[0] * 2;
                    this.showingMessage = skillTarget >= this.selectedUnit.stats[13];
                    if (!this.showingMessage) {
                        this.selectedUnit.stats[13] = (short) (this.selectedUnit.stats[13] - skillTarget);
                    }
                    // Runs only after the cost was paid. Each member's heal is entry 16 plus that
                    // member's stats[0] times entry 7; e.g. 30 + 4 * 5 = 50.
                    for (skillTarget = 0; !this.showingMessage && skillTarget < Unit.unitCounts[0]; ++skillTarget) {
                        healValue = GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][16] + Unit.unitsByTeam[0][skillTarget].stats[0] * GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][7];
                        this.healAmounts[skillTarget] = healValue;
                        // Only the popup figure is capped at the missing HP (stats[10] -
                        // stats[9]). addStat receives the uncapped value and caps the sum.
                        if (this.healAmounts[skillTarget] > Unit.unitsByTeam[0][skillTarget].stats[10] - Unit.unitsByTeam[0][skillTarget].stats[9]) {
                            this.healAmounts[skillTarget] = Unit.unitsByTeam[0][skillTarget].stats[10] - Unit.unitsByTeam[0][skillTarget].stats[9];
                        }
                        Unit.unitsByTeam[0][skillTarget].addStat(9, healValue);
                    }
                    // The pick ends here without a confirm, whether the cast succeeded or the
                    // alert is shown.
                    this.showingGroupPopup = !this.showingMessage;
                    this.pickingTarget = false;
                } else {
                    // A single-target skill waits: the member at memberIndex is shown each frame
                    // until a confirm sets targetConfirmed.
                    this.drawUnitInfo(g, Unit.unitsByTeam[0][this.memberIndex]);
                }
            }
        }
        // A confirm from input is cast here, one render after it was made.
        if (this.targetConfirmed) {
            int loading = 0;
            int skillTarget = GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][6] + this.selectedUnit.stats[0] * 2;
            // the skill is cast only while the caster has more mana than it costs
            if (skillTarget < this.selectedUnit.stats[13]) {
                Unit unit = this.selectedUnit;
                unit.stats[13] = (short) (unit.stats[13] - skillTarget);
                // The heal uses the target's stats[0], while the cost above uses the caster's.
                int healValue = GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][16] + this.target.stats[0] * GameData.skillData[this.selectedUnit.stats[38 + this.cursorRow + this.scrollOffset]][7];
                this.lastHeal = healValue;
                // E.g. a target at 90 of 100 HP healed by 50 shows +10, while addStat still
                // receives 50.
                if (this.lastHeal > this.target.stats[10] - this.target.stats[9]) {
                    this.lastHeal = this.target.stats[10] - this.target.stats[9];
                }
                this.target.addStat(9, healValue);
                this.showingHealPopup = true;
            } else {
                this.showingMessage = true;
            }
            // Both flags clear whether or not the cast went through, returning control to the
            // skill list.
            this.pickingTarget = false;
            this.targetConfirmed = false;
        }
        if (this.showingHealPopup) {
            // The popup is 8 characters plus four margins wide, centred in the 200 by 220 panel.
            this.drawPanel(g, 0xFFFFFF, this.offsetX + (200 - 8 * this.charWidth - this.margin * 4) / 2, this.offsetY + (220 - this.fontHeight - this.margin * 4) / 2, 8 * this.charWidth + this.margin * 4, this.fontHeight + this.margin * 4, 1);
            g.setColor(0xFF0000);
            g.drawString("" + BattleScene.texts[this.target.stats[7]] + "生命+" + this.lastHeal, GameCanvas.centerX, this.offsetY + (220 - this.fontHeight) / 2, 17);
            // handleInput ignores keys while this popup is up.
            ++this.popupTimer;
            if (this.popupTimer > 50) {
                this.showingHealPopup = false;
                this.popupTimer = 0;
            }
        }
        if (this.showingGroupPopup) {
            // Height grows with the party: n lines of fontHeight with 4-pixel gaps between them,
            // plus four margins; e.g. three members and fontHeight 12 give 36 + 8 + 4 * margin.
            this.drawPanel(g, 0xFFFFFF, this.offsetX + (200 - 8 * this.charWidth - this.margin * 4) / 2, this.offsetY + (220 - this.fontHeight * Unit.unitCounts[0] - 4 * (Unit.unitCounts[0] - 1) - this.margin * 4) / 2, 8 * this.charWidth + this.margin * 4, this.fontHeight * Unit.unitCounts[0] + 4 * (Unit.unitCounts[0] - 1) + this.margin * 4, 1);
            g.setColor(0xFF0000);
            for (i = 0; i < Unit.unitCounts[0]; ++i) {
                // Line i sits 8 pixels below the box top plus i * (fontHeight + 4).
                g.drawString("" + BattleScene.texts[Unit.unitsByTeam[0][i].stats[7]] + "生命+" + this.healAmounts[i], GameCanvas.centerX, this.offsetY + (220 - this.fontHeight * Unit.unitCounts[0] - 4 * (Unit.unitCounts[0] - 1) - this.margin * 4) / 2 + 4 + (i * (this.fontHeight + 4) + 4), 17);
            }
            ++this.popupTimer;
            if (this.popupTimer > 50) {
                this.showingGroupPopup = false;
                this.popupTimer = 0;
            }
        }
        if (this.showingMessage) {
            // Box width follows alertText's length in characters times charWidth; the box has no
            // timer and stays until dismissed.
            BattleScene.drawFrame(g, this.offsetX + (200 - this.alertText.length() * this.charWidth - this.margin * 4) / 2, this.offsetY + (220 - this.fontHeight - this.margin * 4) / 2, this.alertText.length() * this.charWidth + this.margin * 4, this.fontHeight + this.margin * 4, 0xEAC155, 1);
            g.setColor(0xFF0000);
            g.drawString(this.alertText, GameCanvas.centerX, this.offsetY + (220 - this.fontHeight) / 2, 17);
        }
        // Touch is handled after drawing; handleClicks recomputes listY for its own hit boxes.
        this.handleClicks(g);
    }

    /**
     * Does nothing while a heal popup is showing. Only the first matching key in the chain below
     * is handled per call.
     */
    public void handleInput() {
        if (!(this.showingHealPopup || this.showingGroupPopup)) {
            // The first key pair steps through the party with wrap-around. It moves the target
            // while picking, otherwise the caster, which resets the list to the top (as the touch
            // arrows do; the skill being cast stays under the cursor while the target moves).
            if (GameCanvas.isKeyPressed(32770)) {
                if (this.pickingTarget) {
                    --this.memberIndex;
                    if (this.memberIndex < 0) {
                        this.memberIndex = Unit.unitCounts[0] - 1;
                    }
                } else {
                    --heroIndex;
                    if (heroIndex < 0) {
                        heroIndex = Unit.unitCounts[0] - 1;
                    }
                    this.cursorRow = 0;
                    this.scrollOffset = 0;
                }
            } else if (GameCanvas.isKeyPressed(32771)) {
                if (this.pickingTarget) {
                    ++this.memberIndex;
                    if (this.memberIndex > Unit.unitCounts[0] - 1) {
                        this.memberIndex = 0;
                    }
                } else {
                    ++heroIndex;
                    if (heroIndex > Unit.unitCounts[0] - 1) {
                        heroIndex = 0;
                    }
                    this.cursorRow = 0;
                    this.scrollOffset = 0;
                }
            } else if (GameCanvas.isKeyPressed(32768)) {
                // Up moves the cursor, and at row 0 scrolls the window up instead; e.g. cursor 0
                // with offset 2 becomes offset 1, still at row 0. Ignored while picking.
                if (!this.pickingTarget) {
                    --this.cursorRow;
                    if (this.cursorRow < 0) {
                        if (this.scrollOffset > 0) {
                            --this.scrollOffset;
                        }
                        this.cursorRow = 0;
                    }
                    BattleScene.resetScroll();
                }
            } else if (GameCanvas.isKeyPressed(32769)) {
                if (!this.pickingTarget) {
                    // Down moves only if another skill lies below, and past row 2 the window
                    // scrolls instead. E.g. with five skills, offset 0 and cursor 2, the cursor
                    // goes to 3, the offset becomes 1 and the cursor returns to 2, so the rows
                    // show skills 1..3 with skill 3 highlighted.
                    if (this.cursorRow + this.scrollOffset < this.selectedUnit.stats[37] - 1) {
                        ++this.cursorRow;
                        if (this.cursorRow > 2) {
                            if (this.cursorRow + this.scrollOffset <= this.selectedUnit.stats[37]) {
                                ++this.scrollOffset;
                            }
                            this.cursorRow = 2;
                        }
                    }
                    BattleScene.resetScroll();
                }
            } else if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(16389)) {
                if (GameCanvas.isKeyPressed(16390)) {
                    // Cancel steps back one level: dismiss the alert, else leave picking, else
                    // reset heroIndex and leave through MainMenuScreen.setState(-1).
                    if (this.showingMessage) {
                        this.showingMessage = false;
                    } else if (this.pickingTarget) {
                        this.pickingTarget = false;
                    } else {
                        heroIndex = 0;
                        MainMenuScreen.setState(-1);
                    }
                }
            } else if (this.showingMessage) {
                // Confirm steps forward one level: dismiss the alert, else store the member at
                // memberIndex as target, else start picking with the highlighted skill.
                this.showingMessage = false;
            } else if (this.pickingTarget && !this.targetConfirmed) {
                this.target = Unit.unitsByTeam[0][this.memberIndex];
                this.targetConfirmed = true;
            } else {
                this.pickingTarget = true;
            }
        }
    }

    /**
     * Touch counterpart of handleInput, skipped when touchDisabled. Each hit box is tested on its
     * own with the shared rect, so several can act in one call, and unlike handleInput it runs
     * while popups show.
     */
    @Override
    void handleClicks(Graphics g) {
        int row;
        g.setColor(0xFF0000);
        if (!GameCanvas.touchDisabled) {
            if (this.pickingTarget && !this.targetConfirmed) {
                int btnWidth = 160;
                int btnSize = this.glyphHeight + 64;
                // A central box 160 wide and glyphHeight + 64 tall, raised 20 pixels. Tapping it
                // confirms the current member.
                this.setRect(this.rect, this.offsetX + (200 - btnWidth) / 2, this.offsetY + (220 - btnSize) / 2 - 20, this.offsetX + (200 - btnWidth) / 2 + btnWidth, this.offsetY + (220 - btnSize) / 2 - 20 + btnSize);
                if (GameCanvas.isTouched(this.rect)) {
                    this.target = Unit.unitsByTeam[0][this.memberIndex];
                    this.targetConfirmed = true;
                }
            }
            if (this.pickingTarget) {
                // While picking, 10-pixel boxes at offsetY + 78..88 step memberIndex with
                // wrap-around; the right box mirrors the left one about the screen width.
                this.setRect(this.rect, this.offsetX + 20 + this.margin * 4, this.offsetY + 73 + 5, this.offsetX + 20 + this.margin * 4 + 10, this.offsetY + 73 + 15);
                if (GameCanvas.isTouched(this.rect)) {
                    --this.memberIndex;
                    if (this.memberIndex < 0) {
                        this.memberIndex = Unit.unitCounts[0] - 1;
                    }
                }
                this.setRect(this.rect, GameCanvas.width - (this.offsetX + 20 + this.margin * 4) - 10, this.offsetY + 73 + 5, GameCanvas.width - (this.offsetX + 20 + this.margin * 4), this.offsetY + 73 + 15);
                if (GameCanvas.isTouched(this.rect)) {
                    ++this.memberIndex;
                    if (this.memberIndex > Unit.unitCounts[0] - 1) {
                        this.memberIndex = 0;
                    }
                }
            } else {
                // Rebuilds the list boxes at the same x and top as the render. Tapping another row
                // that holds a skill moves the cursor there, and tapping the highlighted row
                // starts picking.
                int listX = this.offsetX + (200 - this.slotWidth) / 2;
                int widthOffset;
                widthOffset = this.listY = this.offsetY + this.headerHeight + this.glyphHeight + 15;
                for (row = 0; row < 3; ++row) {
                    this.setRect(this.rect, listX, widthOffset + (this.slotHeight + this.margin) * row, listX + this.slotWidth, widthOffset + this.slotHeight * (row + 1));
                    if (!GameCanvas.isTouched(this.rect)) continue;
                    if (this.cursorRow != row && row + this.scrollOffset < this.selectedUnit.stats[37]) {
                        this.cursorRow = row;
                        continue;
                    }
                    if (this.cursorRow != row) continue;
                    this.pickingTarget = true;
                }
                // Hit boxes over the two arrows beside the caster name change the caster as the
                // keys do, resetting the list to the top.
                this.setRect(this.rect, this.offsetX + 100 + 5, this.offsetY + this.headerHeight + 8, this.offsetX + 100 + 15, this.offsetY + this.headerHeight + 18);
                if (GameCanvas.isTouched(this.rect)) {
                    --heroIndex;
                    if (heroIndex < 0) {
                        heroIndex = Unit.unitCounts[0] - 1;
                    }
                    this.cursorRow = 0;
                    this.scrollOffset = 0;
                }
                this.setRect(this.rect, this.offsetX + 200 - 20 - 5, this.offsetY + this.headerHeight + 8, this.offsetX + 200 - 15, this.offsetY + this.headerHeight + 18);
                if (GameCanvas.isTouched(this.rect)) {
                    ++heroIndex;
                    if (heroIndex >= Unit.unitCounts[0]) {
                        heroIndex = 0;
                    }
                    this.cursorRow = 0;
                    this.scrollOffset = 0;
                }
            }
            // A 20-pixel box at the bottom-left acts as confirm, in the same order as the confirm
            // keys.
            this.setRect(this.rect, this.offsetX + 20, GameCanvas.height - 20 - this.offsetY, this.offsetX + 40, GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(this.rect)) {
                if (this.showingMessage) {
                    this.showingMessage = false;
                } else if (this.pickingTarget && !this.targetConfirmed) {
                    this.target = Unit.unitsByTeam[0][this.memberIndex];
                    this.targetConfirmed = true;
                } else {
                    this.pickingTarget = true;
                }
            }
            // The mirrored box at the bottom-right acts as cancel, in the same order as the cancel
            // key.
            this.setRect(this.rect, GameCanvas.width - 40 - this.offsetX, GameCanvas.height - 20 - this.offsetY, GameCanvas.width - 20 - this.offsetX, GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(this.rect)) {
                if (this.showingMessage) {
                    this.showingMessage = false;
                } else if (this.pickingTarget) {
                    this.pickingTarget = false;
                } else {
                    heroIndex = 0;
                    MainMenuScreen.setState(-1);
                }
            }
        }
    }
}
