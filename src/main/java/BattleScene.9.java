import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene
{
 public static  boolean autoSave = true ;
 public static  boolean hasSaved = false ;
 public static  boolean inBattle = false ;
 static  int curMenu;
 static  Image images[];
 static  int battleInfoVals[];
 static  String battleInfoNames[];
 boolean dirty = false;
 static  int attrA[] = new int[6];
 static  Group textRenderers[];
 static  PagedText dialogPanel;
 static  Font2 font3;
 static  boolean busy;
 static  boolean dialogShown;
 static  boolean dialogLoaded;
 static  int returnState;
 static  int battleState;
 static  int jumpHeight;
 static  int nextStage;
 static  int frameCounter;
 static  boolean layoutDirty;
 static  boolean fadeDone = false;
 static  boolean exitRequested = false;
 static  int battleRound = 1;
 static  int battleEnded;
 static  int actionCount;
 static  int activeIndex = -1;
 static  int commandMask = 15;
 static  int clickCount = 0;
 public static byte difficultyMode;
 static  int pageIndex = 0;
 static  boolean isTransition;
 static  int shakeTimer = 0;
 static  short lastSaveStage = 0;
 static  boolean detailView = false;
 static  int fps = 5;
 static  int rowHeight;
 static  int rowTop;
 static  int fontSize = 40;
 static  int cheatCode = 0;
 static  int cheatLevel = 0;
 static  int padding = 20;
 static  int panelHeight = 100;
 static  int cursorRow = 0;
 static  int hoverIndex = 0;
 static  boolean popupConfirmed = false;
 static  int messageTimer = 0;

    public static void resetFlags()
    {
        dialogShown = false;
        Background.updateEnabled = true;
    }
     public static void resetSession()
    {
        if(!Unit.storyMode)
        {
            nextStage = 0;
            jumpHeight = 0;
            battleEnded = 0;
            actionCount = 0;
            returnState = 0;
            Unit.setAction(0, 7);
            Unit.resetAll();
            resetFlags();
            Unit.setEnabled(true);
        } else
        {
            battleState = 99;
            nextStage = 0;
            jumpHeight = 0;
            battleEnded = 0;
            actionCount = 0;
            returnState = 0;
            Unit.setAction(0, 7);
            Unit.resetAll();
            showResult(returnState, 0); 
        }
        
    }

    public static void drawItemLabels(Graphics graphics, Unit item, int height)
    {
        if (item == null || height <= 0)
        {
            if (item != null)
            {
                item.hpDelta = 0;
                item.mpDelta = 0;
            }
            return;
        }
        int left = (item.X - Background.cameraX) + (item.facingLeft ? -15 : -10);
        int top = (item.Y - Background.cameraY) - 15 - 30 + height;
        if (item.hpDelta != 0)
        {
            if (item.hpDelta > 0)
            {
                String text = "j" + item.hpDelta;
                textRenderers[2].draw(text, graphics, left, top, 20);
            } else
            if (item.hpDelta < 0)
            {
                String text = "a" + -item.hpDelta;
                textRenderers[Unit.altDigits ? 0 : 0].draw(text, graphics, left, top, 20);
            }
        }
        if (item.mpDelta != 0)
        {
            String text = (item.mpDelta >= 0 ? "j" : "a") + java.lang.Math.abs(item.mpDelta);
            textRenderers[1].draw(text, graphics, left, top + 30, 20);
        }
    }

     public static void drawDialog(Graphics graphics, String label, String left, String right, boolean clearFirst)
    {
        if (busy)
        {
            busy = false;
            if (dialogPanel == null)
            {
                dialogPanel = new PagedText(20, 0, GameCanvas.font);
            }
            dialogPanel.setBounds(10, 10, GameCanvas.width - 20, (GameCanvas.height - dialogPanel.lineHeight) - 20, 10);
            dialogPanel.reset();
            dialogPanel.setAlign(17);
            dialogPanel.setText(label);
        }
        if (clearFirst)
        {
            GameCanvas.prepare(0);
        }
        graphics.setColor(1192779);
        graphics.fillRect(2, GameCanvas.height - (UiRenderer.fontHeight + 7), UiRenderer.fontHeight + 4, UiRenderer.fontHeight + 4);
        graphics.fillRect((GameCanvas.width - UiRenderer.fontHeight) - 7, GameCanvas.height - (UiRenderer.fontHeight + 7), UiRenderer.fontHeight + 4, UiRenderer.fontHeight + 4);
        graphics.setColor(0xb9cdcc);
        graphics.drawLine(0, (GameCanvas.height - UiRenderer.fontHeight) - 14, GameCanvas.width, (GameCanvas.height - UiRenderer.fontHeight) - 14);
        graphics.drawRect(1, GameCanvas.height - (UiRenderer.fontHeight + 8), UiRenderer.fontHeight + 6, UiRenderer.fontHeight + 6);
        graphics.drawRect((GameCanvas.width - UiRenderer.fontHeight) - 8, GameCanvas.height - (UiRenderer.fontHeight + 8), UiRenderer.fontHeight + 6, UiRenderer.fontHeight + 6);
        graphics.setColor(0x0588c0);
        graphics.drawLine(0, (GameCanvas.height - UiRenderer.fontHeight) - 13, GameCanvas.width, (GameCanvas.height - UiRenderer.fontHeight) - 13);
        graphics.drawRect(2, GameCanvas.height - (UiRenderer.fontHeight + 7), UiRenderer.fontHeight + 4, UiRenderer.fontHeight + 4);
        graphics.drawRect((GameCanvas.width - UiRenderer.fontHeight) - 7, GameCanvas.height - (UiRenderer.fontHeight + 7), UiRenderer.fontHeight + 4, UiRenderer.fontHeight + 4);
        graphics.setColor(0x11405f);
        graphics.drawLine(0, (GameCanvas.height - UiRenderer.fontHeight) - 12, GameCanvas.width, (GameCanvas.height - UiRenderer.fontHeight) - 12);
        graphics.setColor(0xffffff);
        dialogPanel.paint(graphics, false);
        GameCanvas.resetClip(graphics);
        if (left != null) {
            graphics.drawString(left, (UiRenderer.fontHeight + 8) / 2, (GameCanvas.height - UiRenderer.fontHeight) - 5, 17);
        }
        if (right != null) {
            graphics.drawString(right, GameCanvas.width - (UiRenderer.fontHeight + 10) / 2, (GameCanvas.height - UiRenderer.fontHeight) - 5, 17);
        }
    }

     public static String getItemName(int item)
    {
        short nameIndex = GameData.itemData[item + 6];
        return nameIndex == -1 ? "" : battleInfoNames[nameIndex];
    }

    public static String formatAttributes(int offset)
    {
        StringBuffer buffer = new StringBuffer(30);
        for (int i = 0; i < 6; i++)
        {
            short value = GameData.itemData[offset + i];
            if (value != 0)
            {
                if (value > 0)
                {
                    buffer.append("+");
                }
                buffer.append(value).append("  ");
            }
        }
        return buffer.toString();
    }

     public static void startFade(byte mode)
    {
        activeIndex = 0;
        commandMask = 15;
        clickCount = 0;
        Background.updateEnabled = false;
        difficultyMode = mode;
    }

    public static void drawFadeTransition(Graphics graphics)
    {
        GameCanvas.resetClip(graphics);
        if (activeIndex == 0)
        {
            clickCount += 2;
            commandMask--;
            if (commandMask <= 0)
            {
                commandMask = 0;
                clickCount = 30;
                activeIndex = 1;
            }
            graphics.setColor(0);
            for (int i = 0; i < GameCanvas.width / 30; i++)
            {
                for (int j = 0; j < (GameCanvas.height + 60) / 30; j++)
                {
                    graphics.fillRect(commandMask + i * 30, commandMask + j * 30, clickCount, clickCount);
                }
            }
        }
        if (activeIndex == 1)
        {
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            Unit.leader.refresh();
            activeIndex = 2;
        }
        if (activeIndex == 2)
        {
            fadeDone = false;
            commandMask += 9;
            if (commandMask >= GameCanvas.halfHeight)
            {
                commandMask = GameCanvas.halfHeight;
                clickCount = 0;
                activeIndex = 3;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.halfHeight - commandMask);
            graphics.fillRect(0, GameCanvas.halfHeight + commandMask, GameCanvas.width, GameCanvas.halfHeight - commandMask);
        }
        if (activeIndex == 3)
        {
            activeIndex = -1;
            Background.updateEnabled = true;
        }
    }

    public static void drawListPanel(Graphics graphics)
    {
        GameCanvas.prepare(0);
        int startY = 0;
        int margin = 50;
        attrA[0] = 0;
        attrA[1] = startY + margin;
        attrA[2] = GameCanvas.width;
        attrA[3] = (GameCanvas.height - startY) - margin;
        attrA[4] = 0;
        attrA[5] = 0;
        GameCanvas.resetClip(graphics);
        attrA[4] = 0;
        attrA[5] = 0;
        attrA[3] -= 20;
        attrA[2] -= 8;
        if (layoutDirty)
        {
            layoutDirty = false;
            buildItemList(attrA, 10);
        }
        int scrollTop = frameCounter < 5 ? 0 : frameCounter - 5;
        if (font3.needsScroll(scrollTop))
        {
            font3.scrollTo(scrollTop);
        } else
        if (GameCanvas.isKeyDown(32768))
        {
            font3.scrollBy(-4);
        } else
        if (GameCanvas.isKeyDown(32769))
        {
            font3.scrollBy(4);
        } 
        graphics.setColor(0xcc9534);
        font3.paint(graphics, false);
    }

    public static void resetScroll()
    {
        pageIndex = 0;
        shakeTimer = 0;
        isTransition = false;
    }

    public static void drawWrappedText(Graphics graphics,String text, int x, int y, int width, int clipHeight, int color, boolean wrap)
    {
        graphics.setFont(GameCanvas.font);
        int textHeight = GameCanvas.font.getHeight();
        graphics.setClip(x, y, width + 15, clipHeight);
        if (wrap)
        {
            graphics.setColor(color);
            char[] cs = text.toCharArray();
            int offset = 0;
            int row = 0;
            for (int k = 0; k < cs.length; k++)
            {
                // 'r' and 'g' switch the text colour instead of being drawn
                if (cs[k] == 'r')
                {
                    graphics.setColor(Unit.highlightColor);
                } else if (cs[k] == 'g')
                {
                    graphics.setColor(color);
                } else
                {
                    graphics.drawChar(cs[k], x + offset, y + row * (textHeight + 5) + pageIndex, 0);
                    offset += GameCanvas.font.charWidth(cs[k]);
                    if (offset >= (width - textHeight))
                    {
                        row++;
                        offset = 0;
                    }
                }
            }
            if (((row + 1) * (textHeight + 5) - 5) > clipHeight)
            {
                shakeTimer++;
                if (shakeTimer == 30)
                {
                    isTransition = true;

                }

                if (isTransition)
                {
                    pageIndex--;

                }

                if (((textHeight + 5) * (row + 1) + pageIndex) < 0)
                {
                    pageIndex = clipHeight + 5;
                }
            }
        } else
        {
            Object unused = null;
            int charsPerLine = (width - 2) / GameCanvas.font.charWidth('\u6E38');
            int length = text.length();
            int lineCount;
            if (length % charsPerLine == 0)
            {
                lineCount = length / charsPerLine;
            } else
            {
                lineCount = length / charsPerLine + 1;
            }
            String lines[] = new String[lineCount];
            for (int k = 0; k < lineCount; k++)
            {
                if (k < lineCount - 1)
                {
                    lines[k] = text.substring(k * charsPerLine, (k + 1) * charsPerLine);
                } else
                {
                    lines[k] = text.substring(k * charsPerLine, text.length());
                }
            }

            if (((lineCount + 1) * (textHeight + 5) - 5) > clipHeight)
            {
                graphics.setColor(color);
                shakeTimer++;
                if (shakeTimer == 30)
                {
                    isTransition = true;
                }
                if (isTransition)
                {
                    pageIndex -= 2;
                }
                if (((textHeight + 5) * lineCount + pageIndex) < 0)
                {
                    pageIndex = clipHeight + 5;
                }
                for (int k = 0; k < lineCount; k++)
                {
                    graphics.drawString(lines[k], x, y + (textHeight + 5) * k + pageIndex, 20);
                }

            } else
            {
                graphics.setColor(color);
                for (int k = 0; k < lineCount; k++)
                {
                    graphics.drawString(lines[k], x, y + (textHeight + 5) * k, 20);
                }

            }
        }
        GameCanvas.resetClip(graphics);
    }
   
    public static boolean hasCurrencyAtLeast(int amount)
    {
        int currency = Unit.random(100);
        if(currency > 0 && currency<amount)
        {
            return true;
        }else{
            return false;
        }
    }

    public static void drawShopMain(Graphics graphics){
        UiRenderer.fillPanel(graphics, 0x6f4618, 0, 26, GameCanvas.width, GameCanvas.height - 52, 4);
        UiRenderer.drawBorder(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setColor(0x502105);
        graphics.drawString("商城", GameCanvas.centerX, 30, 17);
        for (int i = 0; i < fps; i++) {
            if (i < shopItemNames.length) {
                if (cheatCode != i) {
                    UiRenderer.drawBox(graphics, "", 10, UiRenderer.rects[3] + 5 + (rowHeight + UiRenderer.spacing) * i + padding, GameCanvas.width - 30 - 6, rowHeight, 9);
                } else {
                    UiRenderer.drawBox(graphics, "", 10, UiRenderer.rects[3] + 5 + (rowHeight + UiRenderer.spacing) * i + padding, GameCanvas.width - 30 - 6, rowHeight, 6);
                }
                graphics.setColor(0x502105);
                if(i+cheatLevel==5&&lastSaveStage>=3){
                    graphics.setColor(0x666666);
                }
                graphics.drawString(shopItemNames[i + cheatLevel], GameCanvas.centerX, UiRenderer.rects[3] + 5 + (rowHeight + UiRenderer.spacing) * i + padding, 17);
            }
        }
        UiRenderer.drawScrollBar(graphics, GameCanvas.width - 6 - 10, UiRenderer.rects[3] + 5 + padding, (rowHeight + UiRenderer.spacing) * fps - UiRenderer.spacing, cheatLevel, shopItemNames.length - fps, 1);
        drawFrame(graphics, UiRenderer.spacing, fontSize + rowTop + UiRenderer.spacing * 4 + padding, GameCanvas.width - UiRenderer.spacing * 2, rowHeight * 3, 0xeac155, 3);
        UiRenderer.fillPanel(graphics, 0xeac155, 10, UiRenderer.rects[3] + 10 + (rowHeight + UiRenderer.spacing) * fps + padding, GameCanvas.width - 20, panelHeight, 1);
        if(cheatCode + cheatLevel==5){
            drawWrappedText(graphics, new StringBuffer().append(shopItemDescriptions[cheatCode + cheatLevel]).append( 3 - lastSaveStage).append("次。").toString(),
                    15, UiRenderer.rects[3] + 15 + (rowHeight + UiRenderer.spacing) * fps + padding, GameCanvas.width - 30, panelHeight - 10, 0x502105, true);
        }else{
            drawWrappedText(graphics, shopItemDescriptions[cheatCode + cheatLevel],
                    15, UiRenderer.rects[3] + 15 + (rowHeight + UiRenderer.spacing) * fps + padding, GameCanvas.width - 30, panelHeight - 10, 0x502105, true);
        }
        graphics.setFont(GameCanvas.font);
        if (detailView) {
            drawPage(graphics,cheatCode+cheatLevel);
        }
        if (!detailView) {
            if (GameCanvas.isKeyPressed(32768)) {
                if (cheatCode == 0 && cheatLevel > 0)
                    cheatLevel--;
                if (cheatCode > 0) {
                    cheatCode--;
                } else {
                    cheatCode = 0;
                }
                resetScroll();
                UiRenderer.playClick();
            } else if (GameCanvas.isKeyPressed(32769)) {
                if (cheatCode == fps - 1 && cheatLevel < shopItemNames.length - fps)
                    cheatLevel++;
                if (cheatCode < fps - 1 && cheatCode < shopItemNames.length - 1)
                    cheatCode++;
                resetScroll();
                UiRenderer.playClick();
            } else if (GameCanvas.isKeyPressed(16388)||GameCanvas.isKeyPressed(16389)) {
                // the level-up entry can only be bought three times
                if(cheatCode + cheatLevel != 5 || lastSaveStage < 3){
                    detailView = true;
                }
            } else if (GameCanvas.isKeyPressed(16390)) {
                executeCommand(23);
                cheatCode = 0;
                cheatLevel = 0;
                resetScroll();
            }
        }
    }
   
    public static void drawPage(Graphics graphics,int option) {
        switch (option) {
            case 0:
                drawConfirmPopup(graphics);
            break;
            case 1:
                drawEquipList(graphics,option);
                if (exitRequested) {
                    drawConfirmPopup(graphics);
                }
            break;
            case 2:
                drawEquipList(graphics,option);
                if (exitRequested) {
                    drawConfirmPopup(graphics);
                }
            break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                drawConfirmPopup(graphics);
            break;
        }
    }

    public static void drawConfirmPopup(Graphics graphics) {
        int width = GameCanvas.width;// 预定义宽度为整个屏幕宽度
        int lineHeight = UiRenderer.fontHeight + 10;// 行高为字体大小加边框
        System.out.println("_cureent+_head===" + (cheatCode+cheatLevel));
        if (!popupConfirmed) {// 确认前的弹窗
            UiRenderer.fillPanel(graphics, 0x6f4618, (GameCanvas.width - width) / 2,
                    (GameCanvas.height - lineHeight) / 2, width, lineHeight, 1);// 居中弹窗
            graphics.setColor(0xffffff);
            graphics.drawString("是否确认发送短信？", GameCanvas.centerX,
                    (GameCanvas.height - lineHeight) / 2 + 5, 17);
        } else {// 确认后的弹窗
            int boxHeight = UiRenderer.fontHeight * 2 + 10;
            UiRenderer.fillPanel(graphics, 0x6f4618, (GameCanvas.width - width) / 2, (GameCanvas.height - boxHeight) / 2,
                    width, boxHeight, 1);
            graphics.setColor(0xffffff);
            graphics.drawString("恭喜您获得", GameCanvas.centerX, (GameCanvas.height - boxHeight) / 2 + 5,
                    17);
            switch (cheatCode+cheatLevel) {
                case 0:
                    graphics.drawString("游戏币100000两", GameCanvas.centerX,
                            (GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);// 弹框顶部+文字高度
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 1:
                case 2:
                    if(cheatCode+cheatLevel==1){
                        graphics.drawString(battleInfoNames[GameData.itemData[GameData.itemTables[3][cursorRow+hoverIndex]*14+6]], GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    }else if(cheatCode+cheatLevel==2){
                        graphics.drawString(setNames[cursorRow+hoverIndex], GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    }
                    if (messageTimer >= 50) {
                        exitRequested = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 3:
                    graphics.drawString("秘制烧烤*10", GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 4:
                    graphics.drawString("已解除装备等级限制", GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 5:
                    graphics.drawString(new StringBuffer().append("提升等级").append(lastSaveStage+1).toString(), GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 6:
                    graphics.drawString("已开启及时存档功能", GameCanvas.centerX, (GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
                case 7:
                    graphics.drawString("“灭魔咒”卷轴附送皮蛋瘦肉粥*5", GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    if (messageTimer >= 50) {
                        detailView = false;// 可以返回到主商城界面了
                        popupConfirmed = false;
                        messageTimer = 0;
                    }
                    break;
            }
            messageTimer++;
        }
        if (!popupConfirmed) {
            if (GameCanvas.isKeyPressed(16388) || GameCanvas.isKeyPressed(16389)) {
                // 选择“确认”
                switch (cheatCode+cheatLevel) {
                    case 0:
                        Unit.money+=100000;
                        popupConfirmed = true;
                        break;
                    case 1:
                        popupConfirmed = true;
                        Unit.itemCounts[GameData.itemTables[3][cursorRow+hoverIndex]]++;
                        break;
                    case 2:
                        popupConfirmed = true;
                        for(int i=0;i<4;i++){
                            Unit.itemCounts[GameData.itemTables[3][cursorRow+hoverIndex+i*4]]++;
                        }
                        break;
                    case 3:
                        Unit.itemCounts[72]+=10;
                        popupConfirmed = true;
                        break;
                    case 4:
                        hasSaved=true;
                        popupConfirmed = true;
                        break;
                    case 5:
                        adjustItemValues(lastSaveStage+2);
                        popupConfirmed = true;
                        lastSaveStage++;
                        break;
                    case 6:
                        autoSave = true;
                        popupConfirmed = true;
                        break;
                    case 7:
                        Unit.itemCounts[100]++;
                        Unit.itemCounts[68]+=5;
                        popupConfirmed = true;
                        break;
                }
            } else if (GameCanvas.isKeyPressed(16390)) {
                // 选择“取消”
                switch (cheatCode + cheatLevel) {
                    case 0:
                        detailView = false;// 返回主商城界面
                        break;
                    case 1:
                    case 2:
                        exitRequested = false;// 可以返回到主商城界面了
                        break;
                    case 3:
                        detailView = false;
                        break;
                    case 4:
                        detailView = false;
                        break;
                    case 5:
                        detailView = false;
                        break;
                    case 6:
                        detailView = false;
                        break;
                    case 7:
                        detailView = false;
                        break;
                }
            }
        }
        resetScroll();
    }

 }
