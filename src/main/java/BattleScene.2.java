import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BattleScene {

 public static boolean debugMode;

 public static boolean isInBattle = false;

 public static boolean bossFight = false;

 public static boolean actionPending = false;

 // 三个存档的记录名
 public static final String[] baxianImageNames = {
 "baxian1", "baxian2", "baxian3" };

 static int curMenu;

 static Image[] images;

 static int[] attributeValues;

 static byte[] buffer;

 static int currentMapIndex;

 static SpriteFrame[] characterSprites;

 // 游戏脚本文字
 static String[] attributeNames;

// 字符缓冲区，用于读取字符串
static char[] charBuffer = new char[ 512 ];

 static int columnCount;

 static int currentLevel = -1;

 static Group[] textRenderers;

 static int currStage;

 static int lastButton;

 public static int currentMap = -100;

 static int cursorIndex;

 public static final int[][] shopItemTable = {{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};

 public static int frameLimit = 1774;

 // 雨线：x, y, 长度, 下落速度
 public static short[][] eventTable = new short[200][4];

 static boolean canContinue = true;

 int menuWidth = 228;

 // 每个存档栏的高度
 int FONT_H = 10;

 /**
  * Subtraction binds before the shift, so this centers three rows vertically.
  */
 int menuTop = GameCanvas.screenHeight - 3 * FONT_H >> 1;

 String[] slotNames = {"存档一", "存档二", "存档三"};

 String[] slotInfos = new String[3];

 String[] saveNames = {"", "", ""};

 String[] saveDescriptions = {"", "", ""};

 public static int saveCount;

 static int battleRound = 1;

 static int xPos = 20;

 static int yPos = 100;

 static int padding = 0;

 static int panelHeight = 0;

 static boolean battleStarted = false;

 static int messageTimer = 0;

 static String[] equipTypeNames = {"\u7ec8\u6781\u88c5\u5907\uff08\u5355\u4ef6\uff09",
         "\u7ec8\u6781\u88c5\u5907\uff08\u5957\u88c5\uff09"};

 static String[] equipSetNames = {"\u8bf8\u795e\u5957\u88c5", "\u6597\u6218\u5723\u88c5", "\u5929\u84ec\u5957\u88c5",
         "\u51c0\u7985\u5957\u88c5",
         "\u5510\u4e09\u85cf\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u8bf8\u795e\u76d4\uff0c\u8bf8\u795e\u8888\u88df\uff0c\u8bf8\u795e\u978b\uff0c\u4e5d\u9521\u7985\u6756",
         "\u5b59\u609f\u7a7a\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u6597\u6218\u5723\u76d4\uff0c\u6597\u6218\u5723\u7532\uff0c\u6597\u6218\u5723\u978b\uff0c \u5982\u610f\u795e\u68cd",
         "\u732a\u516b\u6212\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u5929\u84ec\u70c8\u76d4\uff0c\u5929\u84ec\u70c8\u7532 \uff0c\u5929\u84ec\u70c8\u978b\uff0c\u4e5d\u9f7f\u9489\u8019",
         "\u6c99\u609f\u51c0\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u51c0\u7985\u5b9d\u76d4\uff0c\u51c0\u7985\u5b9d\u7532\uff0c\u51c0\u7985\u5b9d\u978b\uff0c\u6708\u7259\u94f2"};

 static byte[] skillIds = {1, 2, 4, 5, 6, 9, 11, 21, 23, 25, 26, 27};

 static String[] charNames = {"\u5510", "\u4e09", "\u85cf", "\u5b59", "\u609f", "\u7a7a", "\u732a", "\u516b", "\u6212",
         "\u6c99", "\u50e7"};

 public void loadAll() {
  GameCanvas.initTable(monsterTable);

  Background.init(GameCanvas.screenWidth, GameCanvas.screenHeight);
  BattleEffectManager.allocate(60, 10);

  {
   for (int jLoop = 0; jLoop < 60; jLoop++) {
    BattleEffectManager.setUnit(jLoop, new Unit());
   }
   for (int idx = 0; idx < shopItemTable.length; idx++) {
    GameCanvas.setEntry(idx, shopItemTable[idx]);
   }
  }

  try {
   // 读取全局配置文件
   loadConfig();
   // Each step needs the arrays sized by loadConfig. Any exception is printed and skips the
   // remaining steps and the group loop.
   loadStrings();
   loadStages();
   loadExtras();

   // 设置各组的帧并载入对应图像
   for (int g = 0; g < textRenderers.length; g++) {
    // Needs characterSprites filled by loadStages.
    textRenderers[g].setSprite(characterSprites[textRenderers[g].spriteIds[0]]);
    loadImage(textRenderers[g].sprite.imageIndex);
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 public void confirmSlot() {
  currentMap = currStage;
  isInBattle = true;
 }

 public void loadConfig() throws IOException {
  // Fields must be read in file order: sprite count, image count, column count, the value table,
  // effect data, bounds data, then groups. readByte is signed, so each count must be 0 to 127.
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/cfg"));
  currentMapIndex=dis.readByte();
  characterSprites=new SpriteFrame[currentMapIndex];
  curMenu=dis.readByte();
  images=new Image[curMenu];
  buffer=new byte[curMenu];
  columnCount=dis.readByte();
  attributeValues=BoundsUtil.readInts(dis, curMenu*columnCount);
  BattleEffectManager.load(dis);
  BoundsUtil.load(dis);
  // characterSprites is allocated by now, but its entries are only filled later by loadStages.
  loadGroups(dis);
  dis.close();
 }

 public void loadStrings() throws IOException {
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/p.jsc"));
        int len=dis.readShort()&0xFFFF;
        attributeNames=new String[len];
        for(int i=0;i<len;i++)
        {
         int iCount=dis.readShort()&0xFFFF;
            for(int k=0;k<iCount;k++)
            {
             // Every string must fit the 512-char shared buffer.
             charBuffer[k]=dis.readChar();
            }
            attributeNames[i]=new String(charBuffer,0,iCount);
        }
        dis.close();
 }

 public void loadStages() throws IOException {
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/a"));

  for(int i=0;i<currentMapIndex;i++)
   {
      characterSprites[i]=new SpriteFrame();
      characterSprites[i].read(dis);
   }
   dis.close();
 }

 public static void loadGroups(DataInputStream dis) throws IOException {
  // Unsigned, so up to 255 groups; with 0, textRenderers is left unassigned.
  int iCount=(int)(dis.readByte()&0xFF);
  if(iCount>0)
  {
   textRenderers=new Group[iCount];

   for(int i=0;i<textRenderers.length;i++)
   {
    textRenderers[i]=Group.read(dis,characterSprites);
   }

  }
 }

 public static void loadImage(int index) {
  if(images[index]==null)
  {
   // Image 0 is never loaded and its slot stays null.
   if(index==0) return;
   images[index]=GameCanvas.createImage("/c" +index);
  }
 }

 public static void releaseImage(int index) {
  images[index]=null;
 }

 public static int dispatchAction(int index, int action) {
  try {
   // action 为 -1 时依次执行全部步骤
   if (action == -1) {
    // Each step returns the step it handled and the loop resumes one past it. Step 0 returns 9, so
    // the run goes on at 10. With curMenu = 20, steps 10..20 load images 0..10 and step 21 loads
    // the level background; the rest up to 0x82 return at once.
    for (int idx = 0x0000; idx <= 0x0082; idx = dispatchAction(index, idx), idx++) {
    }
    return 0x0082;
   }
   if (action == 0) {
    Unit.resetAll();
    return 9;
   }
   if (action >= 10 && action < 1 + curMenu) {
    int idx = action - 10;
    // attributeValues holds one row of columnCount values per image, and index picks the column.
    // With columnCount 4, image 2 and index 1 this checks entry 9.
    if (BoundsUtil.isFlagSet(attributeValues, idx * columnCount + index)) {
     loadImage(idx);
    }
    return action;
   }
   if (action == 1 + curMenu) {
    DataInputStream dis = new DataInputStream("".getClass().
     getResourceAsStream("/l" + index));
    Background.load(dis);
    dis.close();
    currentLevel = index;
    return action;
   }
   if (action <= 1 + curMenu) {
    return action;
   }
  } catch (Exception e) {
   return 0;
  }
  // Returns action as passed in; the increment only changes the parameter.
  return action++;
 }

 public static void drawRain(Graphics n) {

  // 随机闪白
  int miniCounter = BoundsUtil.random(0, 50);
  if (miniCounter > 10 && miniCounter < 15) {
   n.setColor(0xFFFFFF);
   n.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  // 首次绘制时随机初始化全部雨线
  if (BattleScene.canContinue) {
   if (BattleScene.eventTable == null) {
    BattleScene.eventTable = new short[200][4];
   }
   for (int j = 0; j < BattleScene.eventTable.length; j++) {
    BattleScene.eventTable[j][0] =
     (short) BoundsUtil.random(20,
     GameCanvas.screenWidth + 50);
    BattleScene.eventTable[j][1] =
     (short) BoundsUtil.random(0, GameCanvas.screenHeight);

    BattleScene.eventTable[j][2] = (short) BoundsUtil.random(1, 10);
    BattleScene.eventTable[j][3] = (short) BoundsUtil.random(1, 8);

   }
   canContinue = false;
  }

  for (int j = 0; j < eventTable.length; j++) {
   {
    // 出界的雨线从顶部重新开始
    if (BattleScene.eventTable[j][1] > GameCanvas.screenHeight ||
     BattleScene.eventTable[j][0] < 0) {
     BattleScene.eventTable[j][0] =
      (short) BoundsUtil.random(20,
      GameCanvas.screenWidth + 50);
     BattleScene.eventTable[j][1] = -10;
     BattleScene.eventTable[j][2] = (short) BoundsUtil.random(1, 15);
     BattleScene.eventTable[j][3] = (short) BoundsUtil.random(3, 10);

    }
    eventTable[j][1] += eventTable[j][3];
    // Lines drift 3 px left each frame while falling by their speed.
    eventTable[j][0] -= 3;
    n.setColor(0xFFFFFF);
    n.drawLine(eventTable[j][0],
     eventTable[j][1],
     eventTable[j][0] -
            (eventTable[j][2] << 10) / frameLimit,
            eventTable[j][1] + eventTable[j][2]);
   }

  }

 }

 public static void drawFrame(Graphics g, int x, int y, int width, int height, int pointerFrame, int n) {

  // pointerFrame is the fill color and n picks the style; styles other than 0, 1, 4 and 5 draw
  // nothing.
  switch (n) {
   case 0:

    g.setColor(pointerFrame);
 // 绘制矩形
 g.fillRect( x, y, width + 1, height);
 g.setColor(6305288);
 g.drawRect( x - 1, y,width+1, height + 1);
 g.setColor(11760929);
 g.drawRect( x + 1, y + 2,width-3, height - 2);

break;

   case 1:

    g.setColor(pointerFrame);
 // 绘制矩形
 g.fillRect( x, y,width+1,  height);
 g.setColor(0);
 g.drawRect( x, y,width - 1, height );
 g.setColor(16753152);
 g.drawRect( x + 1, y + 1, width - 3,height-2);

    break;

   case 4:

    g.setColor(pointerFrame);
 // 绘制矩形
 g.fillRect( x, y, width, height );
 g.setColor(0);
 g.drawLine( x, y, x + width, y);
 g.drawLine( x, y + height, x + width, y +height);
 g.setColor(10708506);
 g.drawLine( x, y + 1, x + width, y + 1);
 g.drawLine( x, y + height-1, x + width,y + height - 1);
 g.setColor(12816947);
 g.drawRect( x + 1, y + 3, width - 4, height-6);
 g.drawRect( x + 1, y + 3, 4, 4 );
 g.drawRect( x + width - 7, y + 3, 4, 4 );
 g.drawRect( x + 1, y + height - 7,4,4);
 g.drawRect( x + width - 7, y + height-7, 4, 4 );

    break;
   case 5:
    // Style 5 ignores x, y, width and height and always fills the bottom 60 px.
    UiRenderer.drawPanel(g, 13343040, 0, GameCanvas.screenHeight - 60,
            GameCanvas.screenWidth,
            60, 2);
    break;

   default:
    break;
  }
 }

 public void paintSlots(Graphics graphics) {
  FONT_H = GameCanvas.font.getHeight() * 3;
     // With a 16 px font, FONT_H is 48, and on a 320 px screen menuTop is (320 - 144) >> 1 = 88.
     menuTop = GameCanvas.screenHeight - FONT_H * 3 >> 1;
     UiRenderer.drawBackground(graphics, 0, 0,
      GameCanvas.screenWidth,
      GameCanvas.screenHeight );
  UiRenderer.drawPanel(graphics, 7292440, 0, 25,
     GameCanvas.screenWidth,
     GameCanvas.screenHeight - 50, 4);
  // 3个存档
  for (int i = 0; i < 3; i++) {
   if (i == saveCount) {
    UiRenderer.drawPanel(graphics, 16580532,
                GameCanvas.centerX - (menuWidth >> 1),
                menuTop + i * FONT_H, menuWidth, FONT_H, 2);
   } else {
    UiRenderer.drawPanel(graphics, 15384917,
                GameCanvas.centerX - (menuWidth >> 1),
                menuTop + i * FONT_H, menuWidth, FONT_H, 2);
   }
   graphics.setColor(0);
   graphics.drawString(slotNames[i] + ":" + slotInfos[i],
         GameCanvas.centerX,
         menuTop + 7 + i * FONT_H + 2,
         Graphics.HCENTER | Graphics.TOP);
   graphics.drawString(saveNames[i],
         GameCanvas.centerX,
        menuTop + 7 + i * FONT_H + (GameCanvas.font.getHeight()) +
          3,
          Graphics.HCENTER | Graphics.TOP);
   graphics.drawString(saveDescriptions[i],
         GameCanvas.centerX,
         menuTop + 7 + i * FONT_H +
         (GameCanvas.font.getHeight() + 3) * 2,
         Graphics.HCENTER | Graphics.TOP);
  }

  // Shows the empty-slot message for 50 frames, then clears the flag.
  if (bossFight) {
   if ( messageTimer < 50) {
    drawEmptyMessage(graphics);
    messageTimer ++;
   } else {
    messageTimer =0;
    bossFight = false;
   }
  }
  if (GameCanvas.isKeyPressed(16384) ||
    GameCanvas.isKeyPressed(50)) {
   // The selection wraps, 0 up to 2 and 2 down to 0.
   saveCount--;
   if (saveCount < 0) {
    saveCount = 2;
   }
  }
  if (GameCanvas.isKeyPressed(16385) ||
    GameCanvas.isKeyPressed(56)) {
   saveCount++;
   if (saveCount > 2) {
    saveCount = 0;
   }
  }
  if (!GameCanvas.touchDisabled) {
   // 选择三个存档
   for (int m = 0; m < 3; m++) {
    UiRenderer.setRect(UiRenderer.rect, GameCanvas.centerX - (menuWidth >> 1),
       menuTop + m * FONT_H, GameCanvas.centerX - (menuWidth >> 1) + menuWidth,
       menuTop + m * FONT_H + FONT_H);
    if (GameCanvas.isPointerIn(UiRenderer.rect)) {
     // The first tap selects a slot; a second tap on the selected slot confirms it.
     if (m != saveCount) {
      saveCount = m;
     } else {
      actionPending = true;
     }
    }
   }
   // 取消
   UiRenderer.setRect(UiRenderer.rect,
         GameCanvas.screenWidth - UiRenderer.charWidth * 2 -
                  UiRenderer.charWidth / 2,
         GameCanvas.screenHeight - UiRenderer.fontHeight,
         GameCanvas.screenWidth - UiRenderer.charWidth * 2 -
                UiRenderer.charWidth / 2 +
                UiRenderer.charWidth * 2,
         GameCanvas.screenHeight);
   if (GameCanvas.isPointerIn(UiRenderer.rect)) {
    changeState(lastButton);
    if (lastButton == 23) {
     // cursorIndex is 0 only when returning to state 23 in debug mode.
     cursorIndex = debugMode ? 0 : 1;
    } else {
     cursorIndex = 1;
    }
   }
  }
 }

 public void refreshSlotInfo() {
  int i, j;
  for (i = 0; i < 3; i++) {
   saveNames[i] = "";
   saveDescriptions[i] = "";
   if (GameCanvas.readRecord(baxianImageNames[i], false, 2,
           Unit.recordBuffer, 0, Unit.recordBuffer.length) > 0) {
    slotInfos[i] = mapNames[Unit.recordBuffer[2]];
    for (j = 0; j < Unit.recordBuffer[0]; j++) {
     // Each party member takes 61 bytes: byte 0 is the member count and byte 2 the map index.
     // Member 1 has its kind at 68 and level at 77.
     byte kind = Unit.recordBuffer[7 + j * (64 - 3)];
     byte lev = Unit.recordBuffer[16 + j * (64 - 3)];
     // The first two members fill the name line and the rest fill the description line.
     if (j < 2) {
      saveNames[i] = saveNames[i] + " " +
                attributeNames[GameData.typeTable[kind][7]] + lev + "级";
     } else {
      saveDescriptions[i] = saveDescriptions[i] + " " +
                   attributeNames[GameData.typeTable[kind][7]] + lev +
                   "级";
     }
    }
   } else {
    slotInfos[i] = "存档为空";
   }
  }
 }

 public static void loadPersonState(Graphics A, String B) {
  try {
   RecordStore d = RecordStore.openRecordStore(B + "personstate", true);
   if (d.getNumRecords() == 0) {
    return;
   }
   int i;
   byte[] k;
   ByteArrayInputStream e;
   DataInputStream j;
   try {
    k = d.getRecord(1);
    e = new ByteArrayInputStream(k);
    j = new DataInputStream(e);
    // Reads shorts in the same row-major order savePersonState writes them. A short record stops
    // at EOF and leaves the remaining entries unchanged.
    for (i = 0; i < Unit.personState.length; i++) {
     for (int idx = 0; idx < Unit.personState[ i ].length; idx++) {
      Unit.personState[ i ][ idx ] = j.readShort();
     }
    }
   } catch (Exception ex) {}
   d.closeRecordStore();
   d = null;
  } catch (Exception j) {
   j.printStackTrace();
  }
 }

 public static void drawEmptyMessage(Graphics n) {
    UiRenderer
        .drawPanel(n, 16580532, 0, GameCanvas.centerY - 20, GameCanvas.screenWidth,
           40 + UiRenderer.fontHeight, 1);
   {

    n.setColor(7217462);
    n.drawString("不能读取空档!", GameCanvas.centerX,
           GameCanvas.centerY,
           Graphics.HCENTER | Graphics.TOP);
    // Any of 16388 to 16390 dismisses the message, but only when 32770 and 32771 are not also
    // pressed.
    if (!GameCanvas.isKeyPressed(32770) &&
      !GameCanvas.isKeyPressed(32771) &&
      (GameCanvas.isKeyPressed(16388) ||
       GameCanvas.isKeyPressed(16389) ||
       GameCanvas.isKeyPressed(16390))) {
     bossFight = false;
    }
   }
 }

 public static void savePersonState(String A) {
  try {
   RecordStore e = RecordStore.openRecordStore(A + "personstate", true);
   ByteArrayOutputStream k = new ByteArrayOutputStream();
   DataOutputStream j = new DataOutputStream(k);
   try {
    for (int i = 0; i < Unit.personState.length; i++) {
     for (int idx = 0; idx < Unit.personState[ i ].length; idx++) {
      j.writeShort(Unit.personState[ i ][ idx ]);
     }
    }
   } catch (Exception n) {}
   //序列化
 byte[] data = k.toByteArray();
   // The first save adds the record, which becomes id 1 in a new store; later saves overwrite id
   // 1.
   if (e.getNumRecords() == 0) {
    e.addRecord(data, 0, data.length);
   } else {
    e.setRecord(1, data, 0, data.length);
   }
   e.closeRecordStore();
   e = null;
  } catch (Exception j) {
  }
 }

} // class BattleScene
