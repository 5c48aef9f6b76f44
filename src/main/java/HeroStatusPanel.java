/*
 * Draws the status screen for one member of team 0 and lets the player cycle through the team.
 * paint hands off to drawHeroStatus, which reads Unit.unitsByTeam[0][heroIndex] afresh on each
 * call. It then lays out a name banner with two arrows, a portrait card, four labelled rows, a
 * two-by-two grid of further stats and the gold amount. It ends by running handleClicks, so the
 * touch rectangles match the layout just drawn. handleInput and handleClicks only move heroIndex,
 * wrapping at Unit.unitCounts[0], or leave through MainMenuScreen.setState(-1); the change shows
 * on the next paint.
 */
import javax.microedition.lcdui.Graphics;

public class HeroStatusPanel extends UiRenderer {
    /**
     * Created on the first getInstance call, and the private constructor keeps it the only
     * instance, so heroIndex carries over between visits unless a back action resets it to 0.
     */
    private static HeroStatusPanel instance = null;
    int[] statValues = new int[6];
    int[] statTemp = new int[6];
    int rowSpace;
    int panelWidth3 = (GameCanvas.width - (margin * 2));
    int gapTop = 60;
    int panelHeight3 = 180;
    int valueWidth = (110 - (glyphWidth * 2));
    int statBoxWidth = ((100 - (glyphWidth * 2)) - 20);
    int minHeight = 140;
    int buttonHeight = 34;
    int iconSize = 16;
    int panelX = ((GameCanvas.width - this.boxWidth) / 2);
    int rowHeight = 30;
    int gap = 20;
    /**
     * Labels pair with statIndex by position, so entry i draws stats[statIndex[i]]. Entries 0 to 3
     * fill the upper rows and 4 to 7 the lower grid. statIndex[3] is not read, because that row
     * draws a gauge from exp instead.
     */
    String[] statNames = {"等级", "体力", "真气", "经验", "攻击", "防御", "暴击", "速度"};
    int[] statIndex = {0, 9, 13, 1, 17, 21, 25, 29};

    private HeroStatusPanel() {
    }

    public static HeroStatusPanel getInstance() {
        if (instance == null) {
            instance = new HeroStatusPanel();
        }
        return instance;
    }

    @Override // UiRenderer
    public void paint(Graphics g2) {
        drawHeroStatus(g2);
    }

    public void drawHeroStatus(Graphics g2) {
        g2.setFont(GameCanvas.font);
        BattleScene.uiSheet.computeBounds(this.insets, 53);
        int pad = this.insets[3];
        // The frame is 214 wide at offsetX - 7, so it reaches 7 px past each side of the 200-wide
        // panel drawn below. pad, taken from insets[3], keeps the panel inside the frame's top and
        // bottom borders.
        drawWindowFrame(g2, this.offsetX - 7, this.offsetY, 214, 220);
        BattleScene.textRenderers[3].drawText("状态", g2, GameCanvas.centerX, this.offsetY, 17);
        drawPanel(g2, 7292440, this.offsetX, this.offsetY + pad, 200, 220 - (pad * 2), 4);
        // heroIndex must stay below Unit.unitCounts[0]; the input handlers keep it in that range
        // by wrapping.
        this.selectedUnit = Unit.unitsByTeam[0][this.heroIndex];
        g2.setColor(13480837);
        // Name banner: 180 px wide from offsetX + 10, which leaves 10 px either side inside the
        // 200-wide panel, and one glyph height plus 4 tall.
        g2.fillRect(this.offsetX + 10, this.offsetY + pad + 6, 180, this.glyphHeight + 4);
        g2.setColor(0);
        g2.drawRect(this.offsetX + 10, this.offsetY + pad + 6, 180, this.glyphHeight + 4);
        // stats[7] serves as an index into BattleScene.texts for the name shown in the banner.
        BattleScene.textRenderers[3].drawText(BattleScene.texts[this.selectedUnit.stats[7]], g2, GameCanvas.centerX, this.offsetY + pad + 8, 17);
        // arrowPulse cycles 0..4, and the arrows sit one pixel wider on steps 2-4. With a single
        // member it is reset each paint, so the arrows stay still.
        if (Unit.unitCounts[0] == 1) {
            this.arrowPulse = 0;
        }
        if (this.arrowPulse < 2) {
            BattleScene.uiSheet.drawFrameRef(g2, 4, GameCanvas.centerX - 60, this.offsetY + pad + 10, false);
            BattleScene.uiSheet.drawFrameRef(g2, 4, GameCanvas.centerX + 60, this.offsetY + pad + 10, true);
            this.arrowPulse++;
        } else {
            BattleScene.uiSheet.drawFrameRef(g2, 4, GameCanvas.centerX - 61, this.offsetY + pad + 10, false);
            BattleScene.uiSheet.drawFrameRef(g2, 4, GameCanvas.centerX + 61, this.offsetY + pad + 10, true);
            this.arrowPulse++;
            if (this.arrowPulse > 4) {
                this.arrowPulse = 0;
            }
        }
        // Kept in a field because handleClicks, called at the end of this method, places the arrow
        // touch rectangles rowSpace below the banner.
        this.rowSpace = (this.glyphHeight * 4) + 5;
        drawCard(g2, this.offsetX + 15, this.offsetY + pad + this.glyphHeight + 4 + 10, this.selectedUnit.typeId);
        int valueX = this.offsetX + 80;
        // Rows start just under the banner (banner height glyphHeight + 4, then a 10 px gap),
        // level with the card, and step down glyphHeight + 1 each. Value boxes sit two glyphs plus
        // margin right of valueX, clear of the two-character label.
        int rowY = this.offsetY + pad + this.glyphHeight + 4 + 10;
        for (int i2 = 0; i2 < 4; i2++) {
            BattleScene.textRenderers[3].drawText(this.statNames[i2], g2, valueX, rowY + ((this.glyphHeight + 1) * i2), 0);
            if (i2 != 3) {
                drawButton(g2, String.valueOf(this.selectedUnit.stats[this.statIndex[i2]]), (this.glyphWidth * 2) + valueX + this.margin, rowY + ((this.glyphHeight + 1) * i2), this.valueWidth, this.glyphHeight - 2, 1);
            } else {
                // The fourth row, 经验, is a gauge of exp as a percentage of what the unit's level
                // needs (GameData.expTable). For example, exp 75 of 100 gives 75.
                drawGauge(g2, 3733248, (this.glyphWidth * 2) + valueX + this.margin, rowY + ((this.glyphHeight + 1) * i2), this.valueWidth, this.glyphHeight, (this.selectedUnit.exp * 100) / GameData.expTable[this.selectedUnit.stats[0]]);
            }
        }
        int colX = this.offsetX + 7;
        int rowY2 = (this.offsetY + pad) + (this.glyphHeight * 4) + 35;
        // i3 % 2 picks the column and i3 / 2 the row. So i3 = 3 (速度, stats[29]) lands 100 px right
        // of colX on the second row, glyphHeight + margin below rowY2.
        for (int i3 = 0; i3 < 4; i3++) {
            BattleScene.textRenderers[3].drawText(this.statNames[i3 + 4], g2, colX + (100 * (i3 % 2)), rowY2 + ((this.glyphHeight + this.margin) * (i3 / 2)), 0);
            drawButton(g2, String.valueOf(this.selectedUnit.stats[this.statIndex[i3 + 4]]), colX + (100 * (i3 % 2)) + (this.glyphWidth * 2) + 5, rowY2 + ((this.glyphHeight + this.margin) * (i3 / 2)), this.statBoxWidth, this.glyphHeight - 2, 1);
        }
        // The icon, a 5 px gap and the value box are centred as one group in the 200 px panel. The
        // free space, 200 - 2*glyphWidth - valueWidth - 5, is halved for the left edge, and the
        // box starts 2*glyphWidth + 5 further right. Both sit 25 px above the panel's inner bottom
        // edge.
        BattleScene.uiSheet.drawFrameRef(g2, 26, this.offsetX + ((((200 - (this.glyphWidth * 2)) - this.valueWidth) - 5) / 2), ((this.offsetY + 220) - pad) - 25, false);
        drawButton(g2, String.valueOf(Unit.gold), this.offsetX + ((((200 - (this.glyphWidth * 2)) - this.valueWidth) - 5) / 2) + (this.glyphWidth * 2) + 5, ((this.offsetY + 220) - pad) - 25, this.valueWidth, this.glyphHeight - 2, 1);
        handleClicks(g2);
    }

    /**
     * Only one key acts per call. With three members, going back from index 0 wraps to 2 and going
     * forward from 2 wraps to 0. The three keys in the last branch reset heroIndex to 0 before
     * leaving, so the next visit opens on the first member.
     */
    public void handleInput() {
        if (GameCanvas.isKeyPressed(32770)) {
            this.heroIndex--;
            if (this.heroIndex < 0) {
                this.heroIndex = Unit.unitCounts[0] - 1;
            }
        } else if (GameCanvas.isKeyPressed(32771)) {
            this.heroIndex++;
            if (this.heroIndex >= Unit.unitCounts[0]) {
                this.heroIndex = 0;
            }
        } else if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389) || GameCanvas.isKeyPressed(16390)) {
            this.heroIndex = 0;
            MainMenuScreen.setState(-1);
        }
    }

    /**
     * Four rectangles are tested, each set from two corners. Two are the arrows, iconSizes[2] wide
     * and iconSizes[3] tall at rowSpace below the panel top, with three glyph widths between them.
     * The other two are bottom corner areas, two characters wide and one font height tall. Both
     * corners leave the screen, but only the right one resets heroIndex. Nothing is tested while
     * touch is disabled.
     */
    void handleClicks(Graphics g2) {
        if (!GameCanvas.touchDisabled) {
            setRect(rect, this.offsetX + 5, this.offsetY + this.insets[3] + (this.margin * 2) + this.rowSpace, this.offsetX + 5 + this.iconSizes[2], this.offsetY + this.insets[3] + (this.margin * 2) + this.rowSpace + this.iconSizes[3]);
            if (GameCanvas.isTouched(rect)) {
                System.out.println(new StringBuffer().append("currentHeroIndex===").append(this.heroIndex).toString());
                this.heroIndex--;
                if (this.heroIndex < 0) {
                    this.heroIndex = Unit.unitCounts[0] - 1;
                }
            }
            setRect(rect, (this.offsetX + 5 + this.iconSizes[2]) + (this.glyphWidth * 3), this.offsetY + this.insets[3] + (this.margin * 2) + this.rowSpace, this.offsetX + 5 + this.iconSizes[2] + (this.glyphWidth * 3) + this.iconSizes[2], this.offsetY + this.insets[3] + (this.margin * 2) + this.rowSpace + this.iconSizes[3]);
            if (GameCanvas.isTouched(rect)) {
                this.heroIndex++;
                if (this.heroIndex >= Unit.unitCounts[0]) {
                    this.heroIndex = 0;
                }
            }
            setRect(rect, this.offsetX + (this.charWidth / 2), (GameCanvas.height - this.fontHeight) - this.offsetY, this.offsetX + (this.charWidth / 2) + (this.charWidth * 2), GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
            }
            setRect(rect, ((GameCanvas.width - (this.charWidth * 2)) - (this.charWidth / 2)) - this.offsetX, (GameCanvas.height - this.fontHeight) - this.offsetY, (((GameCanvas.width - (this.charWidth * 2)) - (this.charWidth / 2)) + (this.charWidth * 2)) - this.offsetX, GameCanvas.height - this.offsetY);
            if (GameCanvas.isTouched(rect)) {
                MainMenuScreen.setState(-1);
                this.heroIndex = 0;
            }
        }
    }
}
