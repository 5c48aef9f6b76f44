import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so one battle state is shared by the whole VM. Only dirty, keyNames,
 * isLocked, dialog, the menu layout fields and the slot and item fields are per instance.
 */
public class BattleScene {
    public static boolean inBattle = false;
    public static boolean autoSave = true;
    public static boolean canContinue = true;
    public static boolean paused = false;
    public static boolean musicOn = true;
    public static boolean enabled;
    public static boolean tipShown = false;
    public static boolean hintFlagA = false;
    public static boolean hintFlagB = false;
    public static boolean bonusActive = false;
    public static boolean exitRequested = false;
    public static int[] pointerPos = new int[2];

    /**
     * Every row length is a multiple of six (12, 18, 24, 12 and 12 values), so the rows read as
     * runs of six-value records. The sixth value of each record lies in 0x4002 to 0x4006.
     */
    public static short[][] monsterTable = new short[][] {
            { 0x0202, 0, -30, 30, 0, 16389, 0x1212, -30, -30, 0, 0, 16390 },
            { 0x3232, -80, -50, -35, 0, 16386, 0x3232, 35, -50, 80, 0, 16387, 0x3232, -35, -50, 35, 0, 16388 },
            { 0, 0, 0, 50, 30, 16386, 0x1010, -50, 0, 0, 30, 16387, 0x0202, 0, -30, 50, 0, 16389, 0x1212, -50, -30, 0, 0,
                    16390 },
            { 0x0202, 0, -30, 30, 0, 16389, 0x1212, -30, -30, 0, 0, 16390 },
            { 0x1212, -50, -30, 0, 0, 16390, 0x0212, 0, -60, 0, 0, 16388 }
    };

    public static final String[] baxianImageNames = { "baxian1", "baxian2", "baxian3" };
    static int saveSlot;
    static Image[] images;
    static int[] attributeValues;
    static byte[] soundData;
    static int killCount;
    static SpriteFrame[] actors;
    static String[] textLines;
    /**
     * Fixed at 512 chars; anything written into it must fit or be cut.
     */
    static char[] charBuffer = new char[512];
    static int cursorIndex;
    /**
     * Starts at -1, which is not a valid array index, so it must be assigned before being used as
     * one.
     */
    static int currentLevel = -1;
    static int scrollOffset;
    static Renderer loadingScreen;
    static byte rendererCount = 5;
    /**
     * The size is taken from rendererCount once, when the class is initialised. Changing
     * rendererCount later does not resize this array. rendererCount must stay declared above this
     * line, because static initialisers run in textual order.
     */
    static Renderer[] renderers = new Renderer[rendererCount];
    static SpriteFrame background;
    static SpriteFrame arrowButtons;
    static SpriteFrame cursorSprite;
    static SpriteFrame iconSprite;
    static SpriteFrame frameSprite;
    static SpriteFrame barSprite;
    static SpriteFrame numberSprite;
    static Image healIcon;
    static Image soundIcon;
    boolean dirty = false;
    static byte[] saveHeader = new byte[4];
    static int[] attrA = new int[6];
    static int[] attrB = new int[6];
    static int[] attrC = new int[6];
    static int[] attrD = new int[6];
    static Effect[] effects;
    static PagedText textPanel;
    static SoundPlayer bgSound;
    static boolean animating;
    static int[] attrE = new int[6];
    static String saveFileName;
    static int frameCounter;
    static int totalFrames;
    static boolean fadeActive;
    static String dialogTitle;
    /**
     * The capacities here (5 menu items, 8 dialog lines) are fixed, and no shown code grows them.
     */
    static String[] menuItems = new String[5];
    static String[] dialogLines = new String[8];
    static boolean isTransition;
    static byte[] recordBuffer = new byte[8];
    static int dialogScroll;
    static int dialogLineCount;
    static int dialogExtra;
    static int[] panelBounds = new int[6];
    static int menuMode;
    static int bossHp;
    static int bossMaxHp;
    static boolean bossFight;
    static int battleIndex;
    static int battleState;
    static boolean actionPending;
    static boolean animating1 = false;
    static boolean animating2 = false;
    static boolean hasEquipped;
    static int rewardExp;
    static int coins;
    static int deathCooldown;
    static boolean zoomBusy;
    static int jumpHeight;
    static int eatTick;
    static int cutsceneStep;
    static final short[][] mapData = {
            { 0, 0, 0, 105, 370 }
    };
    static boolean needHint;
    static Player[] bgmPlayers;
    static byte[][] soundClips;
    static int nextStage;
    static int actionCount;
    static int rowTop;
    static int columnWidth;
    static int lastButton;
    static boolean inSaveList;
    static boolean isRecordSaved;
    static int returnState;
    public static TaskPanel subScreen;
    public static boolean confirmPending = false;
    public static int defaultState = -100;
    static int menuColumn2;
    static int currentMapIndex;
    /**
     * Each row is a pair. The second values run 0x4000 to 0x4004 in order, the same range used by
     * the monsterTable records.
     */
    public static final int[][] shopItemTable = {
            { 50, 0x4000 },
            { 56, 0x4001 },
            { 52, 0x4002 },
            { 54, 0x4003 },
            { 53, 0x4004 }
    };

    String[] keyNames = { "始", "续", "音", "助", "我", "出", "乐" };

    public static boolean inSubMenu = false;
    static boolean fadeDone = false;
    static boolean optionPending = false;
    public static Image iconImage;
    public static String[] helpLines;
    public static int saveCount;
    static String[] storyText = {"\u592a\u4e0a\u8001\u541b\u8001\u674e\u5b50\u8eab\u4e3a\u5929\u5ead\u70bc\u4e39\u603b\u90e8\u957f\u5929\u5929\u7ede\u5c3d\u8111\u6c41\u641e\u521b\u6536\u6765\u8ba8\u597d\u7389\u5e1d\u3002+\u65e0\u5948\u517b\u751f\u54c1\u5e02\u573a\u957f\u671f\u88ab\u7eff\u8272\u5065\u5eb7\u65e0\u516c\u5bb3\u7684\u87e0\u6843\u56ed\uff0c\u743c\u6d46\u7389\u6db2\u6709\u70b9\u751c\u7684\u84ec\u83b1\u9152\u4e1a\u6240\u9738\u5360\uff0c\u82e6\u65e0\u51fa\u5934\u4e4b\u65e5\u3002+\u4e0d\u65e5\uff0c\u9f50\u5929\u5927\u5723\u5b59\u609f\u7a7a\u56e0\u4e0d\u6ee1\u5f3c\u9a6c\u6e29\u5b98\u804c\u592a\u5c0f\uff0c\u8001\u674e\u5b50\u5fc3\u4e0b\u4e00\u8ba1\uff0c\u8d76\u5fd9\u5411\u7389\u5e1d\u4e3e\u8350\u5b59\u609f\u7a7a\u505a\u87e0\u6843\u56ed\u7684\u770b\u62a4\u3002+\u609f\u7a7a\u679c\u7136\u4e0d\u8d1f\u4f17\u671b\u7684\u5077\u5403\u87e0\u6843\uff0c\u5927\u95f9\u5929\u5ead\uff0c\u88ab\u5982\u6765\u538b\u5236\u4e8e\u4e94\u6307\u5c71\u4e0b\u3002\u609f\u7a7a\u7ecf\u8fc7\u4e94\u767e\u5e74\u7684\u82e6\u82e6\u53cd\u7701\uff0c\u7ec8\u4e8e\u8ba4\u6e05\u4e86\u81ea\u5df1\u662f\u4e00\u4e2a\u60b2\u5267\u3002\u51b3\u5b9a\u5fcd\u8fb1\u8d1f\u91cd\uff0c\u4ece\u5934\u505a\u7334\u3002"};
    static boolean hasSaved = false;
    // translucent black (0x55000000)
    static int overlayColor = 1426063360;
    public static int frameLimit = 1774;
    /**
     * Allocated up front as 200 rows of 4 shorts, which is 1600 values held for the life of the
     * class.
     */
    public static short[][] actionRecords = new short[200][4];
    static boolean firstRun = true;
    static boolean loading = false;
    static int[] itemIds;
    static boolean needSave = false;
    static int selectedRow;
    static int selectedColumn;
    boolean isLocked = false;
    Unit dialog = null;
    static boolean showSplash = false;
    int menuWidth = 228;
    int lineHeight = 10;
    /**
     * Runs per instance after lineHeight is set, because instance initialisers also run in textual
     * order. The shift binds after the subtraction, so this is (screenHeight - 30) / 2. For
     * example, a 320-pixel screen gives 145, which centres a three-line block. It uses
     * screenHeight as it stands at construction and is not recomputed later.
     */
    int menuTop = (GameCanvas.screenHeight - 3 * this.lineHeight >> 1);
    String[] slotNames = { "存档一", "存档二", "存档三" };
    /**
     * Entries start as null, unlike savedRecords and savedDetails, which start non-null.
     */
    String[] slotInfos = new String[3];
    String[] savedRecords = { "", "", "" };
    String[] savedDetails = { "", "", "" };
    public static int columnCount;
    String[] shopMenuNames = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7b49\u7ea7", "\u4e09\u500d\u91d1\u94b1",
            "\u53cc\u500d\u7ecf\u9a8c", "\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650", "\u4e0d\u9047\u654c",
            "\u8fdb\u5165\u795e\u5668\u5546\u5e97"};
    /**
     * These values 0 to 6 line up one-to-one with the seven entries of shopMenuNames. Adding or
     * reordering names shifts that match.
     */
    public final int SHOP_BUY_GOLD = 0;
    public final int SHOP_BUY_LEVEL = 1;
    public final int SHOP_TRIPLE_GOLD = 2;
    public final int SHOP_DOUBLE_EXP = 3;
    public final int SHOP_UNLOCK_LEVEL_CAP = 4;
    public final int SHOP_NO_ENCOUNTER = 5;
    public final int SHOP_ARTIFACT_STORE = 6;
    public static int battleRound = 1;
    public static int difficulty = 1;
    public static boolean eventPending = false;
    public static boolean eventDone = false;
    static int[] specialMapIds = {1, 2, 3, 20, 21, 23, 37};
    static String[] mapNames = {"\u4e94\u6307\u5c71", "\u957f\u5b89\u57ce", "\u767d\u9a6c\u5bfa", "\u957f\u5b89\u91ce\u5916",
            "\u5927\u738b\u5e84", "\u9e33\u9e2f\u6e21", "\u5973\u513f\u56fd", "\u5973\u513f\u56fd\u91ce\u5916",
            "\u76d8\u4e1d\u6d1e\u91ce\u5916", "\u76d8\u4e1d\u6d1e", "\u8f66\u8fdf\u56fd\u91ce\u5916\u4e0a",
            "\u8f66\u8fdf\u56fd", "\u7405\u73af\u5730", "\u89e3\u9633\u5c71", "\u843d\u80ce\u6cc9",
            "\u8f66\u8fdf\u56fd\u91ce\u5916\u53f3", "\u7435\u7436\u6d1e\u91ce\u5916", "\u7435\u7436\u6d1e\u4e00",
            "\u7435\u7436\u6d1e\u4e8c", "\u7435\u7436\u6d1e\u4e09", "\u6bcd\u732a\u6797", "\u5929\u7afa\u56fd",
            "\u5929\u7afa\u56fd\u91ce\u5916\u4e0b", "\u8305\u754c\u6751", "\u8305\u754c\u6751\u91ce\u5916",
            "\u53e4\u5893\u5c97", "\u901a\u5929\u6cb3\u6e21\u53e3", "\u5927\u96f7\u97f3\u5bfa"};

    String[] tipTexts = {
            "适当游戏娱乐身心，请勿沉迷游戏，它只是个传说！",
            "战斗时可能会碰到皮糙肉厚的精英怪，挑战难度虽然较大但经验与金钱奖励也很诱人的。",
            "如果生活可以存档读档的话，那该是一件多好的事啊。请记得经常保存游戏进度喔！",
            "每到一个新地方切记一定要多和NPC对话，某些NPC可是暗藏奖励丰富的支线剧情任务的喔！",
            "宝箱能开出高级装备与药品，绝不放过它是你明智的选择！",
            "技能会根据角色的等级与攻击力的提升而加强！",
            "如果碰到难以击杀的小怪或BOSS，一般都是因为您的级别与装备的档次不够。",
            "文明游戏，远离盗版！您的支持是我们最大的动力！",
            "切换地图可以起到让怪物刷新的效果。",
            "如果忘记了下一步该做什么，可以按“0“键，查看当前任务提示。"
    };

    byte slowTicks = 0;
    /**
     * The values are in ascending order.
     */
    static final int[] progressMarks = {6660, 7806, 9829, 9879, 12106};
    /**
     * Holds 30 entries, each between 2 and 4.
     */
    static final byte[] mapSteps = { 2, 3, 3, 2, 4, 4, 3, 2, 2, 2, 2, 3, 2, 2, 4, 2, 2, 2, 2, 2, 2, 3, 2, 4, 2, 2, 4, 3, 2,
            2 };
    private static int[] statBase = { 18, 45, 280, 170 };
    /**
     * Copied from statBase[1] once at class initialisation, giving 45. Later writes to statBase do
     * not change it. statBase must stay declared above this line.
     */
    private static int statLimit = statBase[1];
    static byte gameSpeed = 1;
    static int cheatLevel = 0;
    static boolean confirmShown = false;
    /**
     * Each row is an even-length list of pairs, and every row ends with the pair (24, 0). The last
     * row holds six pairs, the others one each before that end pair.
     */
    static final short[][] dropTable = {
            { 35, 2, 24, 0 },
            { 36, 1, 24, 0 },
            { 37, 3, 24, 0 },
            { 38, 4, 24, 0 },
            { 39, 5, 24, 0 },
            { 40, 6, 41, 7, 41, 8, 42, 9, 44, 10, 24, 0 }
    };
    static boolean cheatActive = false;
    static boolean autoBattle = false;
    static int scrollX;
    static int scrollY;
    /**
     * Starts as an empty array rather than null, so loops over it run zero times without needing a
     * null check.
     */
    public static int[] activeIds = new int[0];
    static int zoomLevel = 1;
    static int zoomTarget = 1;
    static int shakeTimer = 0;
    static int killStreak = 0;
    static int rowHeight = 35;
    static final short[] shortTable = { 0, 782, 0, 271, 16, 530, 0, 1041, 0 };
    static boolean rotateCCW = false;
    static byte animTimer = 0;
    static int[] colors = { 0, 0, 14325802, 7875080, 14403208, 15529661 };
    public static int itemUseCount = 0;
    /**
     * Five rows of three. Only the third column is non-zero, and it doubles from row 2 on (1, 2,
     * 4).
     */
    public static int[][] rewardTable = {
            { 0, 0, 0 },
            { 0, 0, 0 },
            { 0, 0, 1 },
            { 0, 0, 2 },
            { 0, 0, 4 }
    };
    public static int score = 0;
    static Unit focusActor = null;
    static short[] actionQueue = new short[8];
    static short[] comboBuffer = new short[8];
    static int turnIndex;
    static int turnCount;
    static Unit targetUnit;
    int itemCount = 0;
    int itemOffset = 0;
    Unit selectedUnit = null;
    int textOffsetY = 0;
    int[] slotValues = new int[6];
    static int lastSelection = -1;
    /**
     * 15 sets the four low bits.
     */
    static int commandMask = 15;
    static int pageIndex = 0;
    public static byte difficultyMode;
    static int fadeLevel = 0;
    static boolean fromMainMenu;
    static int cheatCode = 0;
    static String[] paidItemNames = {"\u5929\u964d\u6a2a\u8d22", "\u5929\u8d50\u795e\u88c5\uff08\u5355\uff09",
            "\u5929\u8d50\u795e\u88c5\uff08\u5168\uff09", "\u7f8e\u98df\u5957\u9910",
            "\u89e3\u9664\u7b49\u7ea7\u9650\u5236", "\u63d0\u5347\u7b49\u7ea7", "\u5373\u65f6\u5b58\u6863", "\u706d"};
    static String[] paidItemDescriptions = {"\u5929\u964d\u6a2a\u8d22\uff0c\u7acb\u5373\u83b7\u5f97\u6e38\u620f\u5e01100000\u4e24\uff01\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u83b7\u53d6\u4efb\u610f\u89d2\u8272\u7684\u5355\u4ef6\u795e\u88c5\uff0c\u53ef\u6309\u60a8\u7684\u559c\u6b22\u4efb\u610f\u8fdb\u884c\u9009\u62e9\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u83b7\u53d6\u4efb\u610f\u89d2\u8272\u5168\u5957\u795e\u88c5\uff08\u5168\u5957\u4e3a3\u96321\u6b66\u5171\u8ba14\u4ef6\uff09\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u7acb\u5373\u83b7\u5f97\u80fd\u4f7f\u8840\u3001\u9b54\u5168\u6ee1\u7684\u79d8\u5236\u7edd\u5473\u70e7\u70e410\u4e2a\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u60a8\u7b49\u7ea7\u672a\u5230\u8fbe\u8981\u6c42\uff0c\u65e0\u6cd5\u7a7f\u6234\u6b64\u88c5\u5907\uff0c\u524d\u5f80\u5546\u57ce\u8d2d\u4e70\u89e3\u9664\u88c5\u5907\u7b49\u7ea7\u9650\u5236\u6743\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u7b2c1\u6b21\u63d0\u5347\u7b49\u7ea72\u7ea7\uff0c\u7b2c2\u6b21\u63d0\u53473\u7ea7\uff0c\u4ec5\u9650\u8d2d\u4e702\u6b21\uff0c\u4f9b\u63d0\u5347\u89d2\u8272\u7b49\u7ea75\u7ea7\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u662f\u5426\u6c38\u4e45\u5f00\u542f\u5373\u65f6\u5b58\u6863\uff0c\u5f00\u542f\u540e\u53ef\u968f\u65f6\u968f\u5730\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u662f\u5426\u7acb\u5373\u5ff5\u52a8\u5492\u8bed\u79d2\u6740\u6240\u6709\u654c\u4eba\uff1f\u8f7d\u6709\u706d\u9b54\u7ecf\u6587\u7684\u9b54\u6cd5\u5377\u8f74\uff0c\u4f7f\u7528\u540e\u53ef\u7acb\u5373\u79d2\u6740\u5168\u4f53\u654c\u4eba\uff0c\u540c\u65f6\u83b7\u5f97\u79d8\u5236\u7edd\u5473\u70e7\u70e43\u4e32,\u63a8\u8350\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\uff01"};
    static short lastSaveStage = 0;
    static boolean purchasePending = false;
    static int waitFrames = 5;
    static int promptX;
    static int promptY;
    static int fontSize = 40;
    static int scrollOffset2 = 0;
    static int cursorIndex2 = 0;
}
