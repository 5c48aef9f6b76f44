/*
 * Runs a J2ME role-playing game from one class: loadAll reads the packed resources (/cfg, /p.jsc,
 * /a, /s.jsc, and the per-level /c and /l files) into static arrays, and paintScreen, called once
 * per frame, dispatches on currentState to draw and handle input for the title, loading, map,
 * menus, save slots, shop and battle screens. State changes go through enterState and
 * enterStateWithCursor, which do each state's setup, pick a touch-zone table and flush pending
 * keys. Inside the map state, paintBattle runs a turn machine on battleState, with selectNextUnit
 * ordering actors and showMenuDialog, paintMenu and runMenuAction handling commands. Progress is
 * kept in RecordStore stores, one set per save slot plus one shared "charge" store. The methods
 * talk through static fields such as battleState, skillOrItemId and targetIndex, so the order of
 * calls within a frame matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static, so one battle state is shared by the whole VM. Only dirty, keyNames,
 * isLocked, panelMember, the menu layout fields and the slot and item fields are per instance.
 */
public class BattleScene {
    /**
     * Set by markInterrupted. The end of paintScreen turns it into a switch to the resume prompt
     * (state 28) and clears it, so the prompt replaces whatever state the frame ended in.
     */
    public static boolean resumePending = false;
    /**
     * While true, the next drawRain call gives all streaks fresh random positions, lengths and
     * speeds, then clears it. State 22 sets it again when a new game starts, and the map state
     * uses it together with rainStreaks to tell whether rain buffers exist to drop.
     */
    public static boolean rainNeedsInit = true;
    /**
     * While set, each map frame flips the player unit's visible flag, so the hero blinks on and
     * off every other frame.
     */
    public static boolean paused = false;
    public static boolean musicOn = true;
    /**
     * Checked first by playMusicOrSound, which returns at once when it is false. The start prompt
     * (state 15) chooses it, and title entry 2 and system-menu entry 2 toggle it and start or stop
     * the music to match.
     */
    public static boolean soundEnabled;
    /**
     * Set when the task panel is opened from the map through state 27.
     */
    public static boolean taskPanelFromMap = false;
    public static boolean levelUpHighlight = false;
    /**
     * Set when the skill page finds a skill learned at the checked level; paintMenu then draws
     * every message line in red until the page advances.
     */
    public static boolean newSkillHighlight = false;
    /**
     * Set by the battle command that opens the shop (action 8). While it is set the buy list shows
     * shop 1, prices use factor 11 instead of 10, and leaving the shop reopens the battle command
     * grid instead of resuming the map.
     */
    public static boolean bonusActive = false;
    /**
     * In the buy list, true while the quantity popup is open. In the paid-item pages of
     * drawEquipList it marks that a row was chosen and the confirm popup is showing, which also
     * freezes that list's keys.
     */
    public static boolean exitRequested = false;
    public static int[] pos = new int[2];

    /**
     * Touch-zone tables handed to GameCanvas.activeTable. Each row is a run of 6-value records
     * whose last value is a key code from 16386 to 16390, the same codes the screens test with
     * isKeyPressed. Row 0 serves the prompts (states 12, 13, 15, 18, 19), row 1 the title, row 2
     * the help, about and main-menu pages, row 3 the map and row 4 the NPC conversation.
     */
    public static short[][] touchZoneTables = new short[][] {
            { 0x0202, 0, -30, 30, 0, 16389, 0x1212, -30, -30, 0, 0, 16390 },
            { 0x3232, -80, -50, -35, 0, 16386, 0x3232, 35, -50, 80, 0, 16387, 0x3232, -35, -50, 35, 0, 16388 },
            { 0, 0, 0, 50, 30, 16386, 0x1010, -50, 0, 0, 30, 16387, 0x0202, 0, -30, 50, 0, 16389, 0x1212, -50, -30, 0, 0,
                    16390 },
            { 0x0202, 0, -30, 30, 0, 16389, 0x1212, -30, -30, 0, 0, 16390 },
            { 0x1212, -50, -30, 0, 0, 16390, 0x0212, 0, -60, 0, 0, 16388 }
    };

    // 三个存档的记录名
    public static final String[] slotStoreNames = { "baxian1", "baxian2", "baxian3" };
    /**
     * Read as one signed byte from /cfg, so it stays at most 127. It sizes images and buffer and
     * decides which steps of runLoadStep are image steps.
     */
    static int imageCount;
    /**
     * Image cache indexed like the /c resource files. loadImage fills entries on demand and
     * releaseImage drops them again.
     */
    static Image[] images;
    /**
     * One row of levelCount flags per image, read from /cfg. runLoadStep loads image i for level L
     * only when entry i * levelCount + L is set.
     */
    static int[] imagePreloadFlags;
    static byte[] buffer;
    /**
     * Upper bound passed by moveCursorBy: 7 on the title, menuItemCount in state 6 and 5 in state
     * 21.
     */
    static int menuEntryCount;
    /**
     * Sprite sheets read from /a by loadSpriteSheets, indexed by the ids that groups and
     * Renderer.sheetIndexOf return.
     */
    static SpriteFrame[] sprites;
    // 游戏脚本文字
    static String[] texts;
    // 字符缓冲区，用于读取字符串
    static char[] charBuffer = new char[512];
    /**
     * Highlighted entry of the current menu. enterStateWithCursor overwrites it on every change,
     * so a caller that wants another starting row sets it after the call, as state 18 does with
     * row 4.
     */
    static int cursorIndex;
    /**
     * Level being played, -1 until a level loads. It indexes mapNames and levelMusicTracks;
     * runLoadStep sets it once the level's /l file has been read, and the save path reads it back
     * from byte 2.
     */
    static int currentLevel = -1;
    /**
     * Y of the first line of the scrolling story or text page. It falls by 2 pixels per frame, or
     * 5 while confirm is held, until the last line reaches its stop position.
     */
    static int scrollOffset;
    /**
     * Renderer built on the first entry into the title state; its sheet becomes uiSheet. State 2
     * destroys it and sets it to null, which makes the following title entry build it and the
     * portrait sheets again.
     */
    static Renderer uiActor;
    /**
     * Length of renderers, fixed when the class loads.
     */
    static byte rendererCount = 5;
    static Renderer[] renderers = new Renderer[rendererCount];
    static SpriteFrame portraitSheet3;
    /**
     * Frame sheet of the UI actor. Frames 1 to 4, 25 and 26 and the command-grid buttons are drawn
     * from it, and computeBounds reads frame sizes from it for layout.
     */
    static SpriteFrame uiSheet;
    static SpriteFrame cursorSprite;
    static SpriteFrame iconSprite;
    static SpriteFrame frameSprite;
    static SpriteFrame barSprite;
    static SpriteFrame numberSprite;
    static Image healIcon;
    static Image soundIcon;
    boolean dirty = false;
    /**
     * Only byte 0 is used: state 11 stores bestLevel there and writes that single byte to record 1
     * of the selected slot's store.
     */
    static byte[] saveHeader = new byte[4];
    static int[] attrB = new int[6];
    static int[] attrC = new int[6];
    static int[] arrowFrameBounds = new int[6];
    /**
     * Bitmap text renderers read from /cfg by loadGroups. Index 0 draws list text and negative
     * damage, 1 selector rows and the second damage line, 2 positive damage, 3 panel labels and
     * name tabs, 4 small numbers and 5 the title label.
     */
    static Group[] textRenderers;
    /**
     * Paged text box shared by the NPC conversation and the full-screen prompts; startDialog,
     * paintDialog and drawDialog each reset and refill it before use.
     */
    static PagedText dialogPanel;
    /**
     * List box built on the first title entry with room for 128 entries and drawn with text group
     * 0. buildItemList refills it, and its lineHeight also sizes multi-line dialogs and the
     * conversation panel.
     */
    static ItemList textList;
    /**
     * Set when a prompt state is entered. drawDialog then refills dialogPanel with the prompt text
     * once and clears it, so the text is not rebuilt every frame.
     */
    static boolean promptTextDirty;
    static int[] attrE = new int[6];
    static String saveFileName;
    /**
     * Advanced once at the top of each paintScreen call. In the loading state it is the load step
     * instead: entry sets it to -1, the increment makes it 0, and runLoadStep's result is stored
     * back, so step 0 jumps it to 9 and each later frame moves one step until 130 ends the load.
     */
    static int frameCounter;
    static int totalFrames;
    /**
     * While set, the map is dimmed, rain is drawn each frame and the map keys are ignored. Leaving
     * the map through an exit clears it.
     */
    static boolean rainActive;
    static String dialogTitle;
    /**
     * Two of these lines are drawn under a message when Unit.showHints is set.
     */
    static String[] hintLines = new String[5];
    /**
     * Text of the dialog lines, at most 8; showDialog's nLine says how many of them are current.
     */
    static String[] dialogLines = new String[8];
    /**
     * Set by showMenuDialog for dialog types 1 and 2. paintMenu then draws lines left-aligned and
     * shows the member selector on rows of kind 1 or 3.
     */
    static boolean dialogPicksMember;
    /**
     * Line kinds parallel to dialogLines; the kind of the chosen line is the action passed to
     * runMenuAction.
     */
    static byte[] dialogLineTypes = new byte[8];
    /**
     * Index on side 0 of the member named on selector rows, and the unit runMenuAction actions 1
     * and 3 apply to. Keys 32770 and 32771 step it through Unit.findNextUnit while a selector row
     * is selected.
     */
    static int dialogMemberIndex;
    static int dialogLineCount;
    /**
     * Seeded by showDialog from its bgColor argument: -1 for messages, 0 for lists that start on
     * their first line.
     */
    static int dialogSelection;
    /**
     * Scratch bounds. drawSoftKeyButtons reads the size of frame 2 into it, and paintMenu copies
     * the first four dialogBounds entries here before drawing the list dialog.
     */
    static int[] panelBounds = new int[6];
    /**
     * In state 17, 0 lists the skills kept from stats[38] (count in stats[37]), 1 the skills in
     * skillList (count in skillList[0]) and 2 the item grid. Entering the shop sets 4.
     */
    static int menuMode;
    /**
     * Level the skill check has reached. showResult sets it to the level before experience is
     * added, and each skill page (kind 3) raises it by one before checking.
     */
    static int skillCheckLevel;
    /**
     * Level reached when one gain skips more than one level, stored by showResult.
     */
    static int reachedLevel;
    /**
     * Set when a load finds the slot empty. paintSlots then shows the empty-slot message for up to
     * 50 frames, or until drawEmptyMessage sees a soft key.
     */
    static boolean emptySlotNotice;
    /**
     * Party index used through Unit.getUnit(0, battleIndex) for the unit whose command grid,
     * equipment changes and skill list apply. setBattleActive resets it to 0.
     */
    static int battleIndex;
    /**
     * Step of the battle turn machine in paintBattle. setBattleActive resets it to 0, and each
     * case sets the step that follows.
     */
    static int battleState;
    /**
     * Set by a second tap on the slot already selected; state 20 then saves or loads as if a
     * confirm key had been pressed, and clears it.
     */
    static boolean actionPending;
    static boolean animating1 = false;
    static boolean animating2 = false;
    /**
     * True when the chosen attack or skill aims at side 1. Attack selection sets it, skill
     * targeting sets it from skill column 5, and enemy turns and items clear it.
     */
    static boolean targetsTeam1;
    static int rewardExp;
    /**
     * Action of the last runMenuAction call. Battle step 2 waits for the command grid to close and
     * then branches on it: 0 passes the turn, 6 attacks, 7 and 8 open lists or the shop, 9 items,
     * 10 tries to flee.
     */
    static int lastMenuAction;
    static int deathCooldown;
    static boolean zoomBusy;
    /**
     * Id of the chosen skill or item. In battle steps 9 and 99 it counts frames instead: 16 frames
     * of retreat, or up to 50 frames per result page, so it must not be read as an id there.
     */
    static int skillOrItemId;
    static int eatTick;
    /**
     * Row of mapData being played. A new game sets it to 0 and a loaded game takes it from byte 1
     * of the save.
     */
    static int cutsceneStep;
    /**
     * Only column 0 of a row is read here, as the level that startScreen loads for that row.
     */
    static final short[][] mapData = {
            { 0, 0, 0, 105, 370 }
    };
    static boolean needHint;
    /**
     * One player per clip, created on the first play from soundData and kept so the same clip can
     * be restarted without rebuilding.
     */
    static Player[] sounds;
    /**
     * Raw clip bytes read from /s.jsc; their lengths come from soundLengths.
     */
    static byte[][] soundData;
    /**
     * Index on targetSide of the unit being aimed at. In the result pages (step 99) it is the page
     * step instead: 0 walks the members, 1 and 2 show drops, 3 closes, 4 shows the skill page.
     */
    static int targetIndex;
    /**
     * Count of entries in actedKeys, filled by selectNextUnit.
     */
    static int actedCount;
    /**
     * Computed on entering the shop main state from rowHeight, margin and fps; drawShopMain places
     * its description frame with it.
     */
    static int rowTop;
    static int columnWidth;
    /**
     * State to return to. Entering states 8, 9, 10, 14, 20 and 27 stores whichever state was
     * current, and their back keys use it.
     */
    static int previousState;
    /**
     * When set, the map state shows the scrolling text page over white instead of the map. It is
     * cleared once the text has stopped and 16388 or 16389 is pressed.
     */
    static boolean textPageShown;
    /**
     * When an enterStateWithCursor call finds it false, inSubMenu is cleared. Every call resets it
     * to false, so it only shields the one change that follows.
     */
    static boolean isRecordSaved;
    /**
     * Page index for result pages: a party index for experience pages, or an offset into
     * Unit.battleRewards (2, 4, 6 ...) for drop pages. setBattleActive stores its state argument
     * here.
     */
    static int resultIndex;
    /**
     * Task panel, created on the first entry into state 27 and painted by that state.
     */
    public static TaskPanel subScreen;
    /**
     * While set together with active, the system menu shows the cannot-save notice; confirm, 16389
     * or back clears it.
     */
    public static boolean confirmPending = false;
    /**
     * State restored by the resume prompt's yes key; -100 until markInterrupted stores
     * currentState.
     */
    public static int resumeState = -100;
    static int menuColumn2;
    /**
     * Read as a signed byte from /cfg before the sheets; loadSpriteSheets reads exactly this many
     * sheets from /a.
     */
    static int spriteSheetCount;
    /**
     * Each row is a pair. The second values run 0x4000 to 0x4004 in order, the same range used by
     * the touchZoneTables records.
     */
    public static final int[][] keyRemapTable = {
            { 50, 0x4000 },
            { 56, 0x4001 },
            { 52, 0x4002 },
            { 54, 0x4003 },
            { 53, 0x4004 }
    };

    String[] keyNames = { "始", "续", "音", "助", "我", "出", "乐" };

    /**
     * While set, the map state draws nothing. Loading a save and most state changes clear it.
     */
    public static boolean inSubMenu = false;
    static boolean fadeDone = false;
    /**
     * Set by a second tap on the row already selected in the five-row menus of drawScreen; state
     * 23 then runs that row's choice and clears it.
     */
    static boolean optionPending = false;
    /**
     * Picture drawn at the top while the story scrolls. Entering state 22 loads /cg.png into it
     * and skipping the story drops it.
     */
    public static Image backgroundImage;
    /**
     * Lines of the scrolling story text, split from storyText[0] on entering state 22 and set to
     * null when the story is skipped.
     */
    public static String[] scrollLines;
    /**
     * Save slot under the cursor, 0 to 2. Keys wrap it and entering state 20 resets it to 0.
     */
    public static int selectedSlot;
    /**
     * Only entry 0 is used: entering state 22 splits it into scrollLines with Unit.splitLines.
     */
    static String[] storyText = {"\u592a\u4e0a\u8001\u541b\u8001\u674e\u5b50\u8eab\u4e3a\u5929\u5ead\u70bc\u4e39\u603b\u90e8\u957f\u5929\u5929\u7ede\u5c3d\u8111\u6c41\u641e\u521b\u6536\u6765\u8ba8\u597d\u7389\u5e1d\u3002+\u65e0\u5948\u517b\u751f\u54c1\u5e02\u573a\u957f\u671f\u88ab\u7eff\u8272\u5065\u5eb7\u65e0\u516c\u5bb3\u7684\u87e0\u6843\u56ed\uff0c\u743c\u6d46\u7389\u6db2\u6709\u70b9\u751c\u7684\u84ec\u83b1\u9152\u4e1a\u6240\u9738\u5360\uff0c\u82e6\u65e0\u51fa\u5934\u4e4b\u65e5\u3002+\u4e0d\u65e5\uff0c\u9f50\u5929\u5927\u5723\u5b59\u609f\u7a7a\u56e0\u4e0d\u6ee1\u5f3c\u9a6c\u6e29\u5b98\u804c\u592a\u5c0f\uff0c\u8001\u674e\u5b50\u5fc3\u4e0b\u4e00\u8ba1\uff0c\u8d76\u5fd9\u5411\u7389\u5e1d\u4e3e\u8350\u5b59\u609f\u7a7a\u505a\u87e0\u6843\u56ed\u7684\u770b\u62a4\u3002+\u609f\u7a7a\u679c\u7136\u4e0d\u8d1f\u4f17\u671b\u7684\u5077\u5403\u87e0\u6843\uff0c\u5927\u95f9\u5929\u5ead\uff0c\u88ab\u5982\u6765\u538b\u5236\u4e8e\u4e94\u6307\u5c71\u4e0b\u3002\u609f\u7a7a\u7ecf\u8fc7\u4e94\u767e\u5e74\u7684\u82e6\u82e6\u53cd\u7701\uff0c\u7ec8\u4e8e\u8ba4\u6e05\u4e86\u81ea\u5df1\u662f\u4e00\u4e2a\u60b2\u5267\u3002\u51b3\u5b9a\u5fcd\u8fb1\u8d1f\u91cd\uff0c\u4ece\u5934\u505a\u7334\u3002"};
    // translucent black (0x55000000)
    static int overlayColor = 1426063360;
    /**
     * Slant of the rain. A streak of length L ends (L << 10) / 1774 pixels to the left of its
     * start: for L = 10 that is 10240 / 1774 = 5, so the line runs 5 pixels left over 10 pixels
     * down.
     */
    public static int rainSlantDivisor = 1774;
    // 雨线：x, y, 长度, 下落速度
    public static short[][] rainStreaks = new short[200][4];
    static boolean firstRun = true;
    static boolean loading = false;
    /**
     * Shared ARGB buffer of width * height ints, 76800 on a 320 by 240 screen, drawn with alpha
     * over the map. Whichever overlay allocates it first sets its colour; it is dropped when rain
     * stops or the dim overlay is turned off.
     */
    static int[] overlayPixels;
    /**
     * When set, the map state draws the overlay buffer over the whole map.
     */
    static boolean dimOverlayOn = false;
    static int selectedRow;
    static int selectedColumn;
    boolean isLocked = false;
    /**
     * Party member being drawn in paintBattle's status loop; overwritten for each member.
     */
    Unit panelMember = null;
    static boolean showSplash = false;
    /**
     * Width of each save-slot panel; the panels are centred on the screen.
     */
    int menuWidth = 228;
    // 每个存档栏的高度
    int slotHeight = 10;
    /**
     * Runs per instance after slotHeight is set, because instance initialisers also run in textual
     * order. The shift binds after the subtraction, so this is (screenHeight - 30) / 2. For
     * example, a 320-pixel screen gives 145, which centres a three-line block. It uses
     * screenHeight as it stands at construction and is not recomputed later.
     */
    int menuTop = (GameCanvas.height - 3 * this.slotHeight >> 1);
    /**
     * Labels drawn before each slot's map name.
     */
    String[] slotNames = { "存档一", "存档二", "存档三" };
    /**
     * Entries start as null, unlike slotMembersLine1 and slotMembersLine2, which start non-null.
     */
    String[] slotMapNames = new String[3];
    /**
     * First two party members of each slot as name and level. State 20 treats a non-empty value as
     * a used slot when deciding whether to ask before overwriting.
     */
    String[] slotMembersLine1 = { "", "", "" };
    /**
     * Party members after the second, in the same format as slotMembersLine1.
     */
    String[] slotMembersLine2 = { "", "", "" };
    /**
     * Number of levels, read as a signed byte from /cfg. It is the row length of
     * imagePreloadFlags, and a map exit target below it loads that level.
     */
    public static int levelCount;
    /**
     * Names of the shop menu entries.
     */
    String[] shopMenuNames = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u7b49\u7ea7", "\u4e09\u500d\u91d1\u94b1",
            "\u53cc\u500d\u7ecf\u9a8c", "\u89e3\u9664\u7b49\u7ea7\u4e0a\u9650", "\u4e0d\u9047\u654c",
            "\u8fdb\u5165\u795e\u5668\u5546\u5e97"};
    /**
     * The seven constants run 0 to 6, one for each entry of shopMenuNames.
     */
    public final int SHOP_BUY_GOLD = 0;
    public final int SHOP_BUY_LEVEL = 1;
    public final int SHOP_TRIPLE_GOLD = 2;
    public final int SHOP_DOUBLE_EXP = 3;
    public final int SHOP_UNLOCK_LEVEL_CAP = 4;
    public final int SHOP_NO_ENCOUNTER = 5;
    public final int SHOP_ARTIFACT_STORE = 6;
    /**
     * Row of the command-grid cursor, 0 to 2. With gridColumn it picks cell gridColumn + gridRow *
     * 3 of menuLayout.
     */
    public static int gridRow = 1;
    /**
     * Multiplier for gold won in battle. The reward page shows the multiplication only when it is
     * 3, and a new game resets it to 1.
     */
    public static int difficulty = 1;
    public static boolean eventPending = false;
    public static boolean eventDone = false;
    static int[] specialMapIds = {1, 2, 3, 20, 21, 23, 37};
    /**
     * Level names, indexed by currentLevel for the map name tab and by the map byte of a save in
     * refreshSlotInfo.
     */
    static String[] mapNames = {"\u4e94\u6307\u5c71", "\u957f\u5b89\u57ce", "\u767d\u9a6c\u5bfa", "\u957f\u5b89\u91ce\u5916",
            "\u5927\u738b\u5e84", "\u9e33\u9e2f\u6e21", "\u5973\u513f\u56fd", "\u5973\u513f\u56fd\u91ce\u5916",
            "\u76d8\u4e1d\u6d1e\u91ce\u5916", "\u76d8\u4e1d\u6d1e", "\u8f66\u8fdf\u56fd\u91ce\u5916\u4e0a",
            "\u8f66\u8fdf\u56fd", "\u7405\u73af\u5730", "\u89e3\u9633\u5c71", "\u843d\u80ce\u6cc9",
            "\u8f66\u8fdf\u56fd\u91ce\u5916\u53f3", "\u7435\u7436\u6d1e\u91ce\u5916", "\u7435\u7436\u6d1e\u4e00",
            "\u7435\u7436\u6d1e\u4e8c", "\u7435\u7436\u6d1e\u4e09", "\u6bcd\u732a\u6797", "\u5929\u7afa\u56fd",
            "\u5929\u7afa\u56fd\u91ce\u5916\u4e0b", "\u8305\u754c\u6751", "\u8305\u754c\u6751\u91ce\u5916",
            "\u53e4\u5893\u5c97", "\u901a\u5929\u6cb3\u6e21\u53e3", "\u5927\u96f7\u97f3\u5bfa"};

    /**
     * One tip is shown on each loading screen; tipIndex moves to the next after each load and
     * wraps back to 0 after the last.
     */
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

    byte tipIndex = 0;
    /**
     * Byte length of each clip in /s.jsc, in file order. loadSoundData reads exactly this many
     * bytes per clip, so the file may hold at most five clips.
     */
    static final int[] soundLengths = {6660, 7806, 9829, 9879, 12106};
    /**
     * Music clip per level index, 30 entries. playLevelMusic plays nothing for levels at or past
     * the end of the table.
     */
    static final byte[] levelMusicTracks = { 2, 3, 3, 2, 4, 4, 3, 2, 2, 2, 2, 3, 2, 2, 4, 2, 2, 2, 2, 2, 2, 3, 2, 4, 2, 2, 4, 3, 2,
            2 };
    /**
     * Clip rectangle of the help text as x, y, width and height.
     */
    private static int[] helpTextRect = { 18, 45, 280, 170 };
    /**
     * Copied from helpTextRect[1] once at class initialisation, giving 45. Later writes to helpTextRect do
     * not change it. helpTextRect must stay declared above this line.
     */
    private static int helpTextScrollY = helpTextRect[1];
    /**
     * Quantity in the shop popup. The touch arrows keep it between 1 and 10, and each purchase or
     * cancel resets it to 1.
     */
    static byte buyQuantity = 1;
    /**
     * First paid-item row shown in the shop main list; the entry under the cursor is cheatCode +
     * cheatLevel.
     */
    static int cheatLevel = 0;
    static boolean confirmShown = false;
    /**
     * Each row is a list of pairs: a texts index for the line text, then that line's
     * type byte. Rows must have an even length and at most 8 pairs, because dialogLines and
     * dialogLineTypes hold 8 entries.
     */
    static final short[][] menuDialogRows = {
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
    public static int[] activeIds = new int[0];
    static int zoomLevel = 1;
    static int zoomTarget = 1;
    static int wrapScrollDelay = 0;
    static int totalPrice = 0;
    /**
     * Spacing in pixels of the command-grid cells, both across and down.
     */
    static int gridCellPitch = 35;
    /**
     * When set, paintMenu counts autoCloseTimer up once per frame and closes the dialog when it
     * passes 20, running the selected line as if confirm were pressed.
     */
    static boolean dialogAutoClose = false;
    static byte autoCloseTimer = 0;
    static int[] colors = { 0, 0, 14325802, 7875080, 14403208, 15529661 };
    public static int itemUseCount = 0;
    public static int[][] rewardTable = {
            { 0, 0, 0 },
            { 0, 0, 0 },
            { 0, 0, 1 },
            { 0, 0, 2 },
            { 0, 0, 4 }
    };
    /**
     * Highest level index reached; entering state 11 raises it and writes it into the save.
     */
    public static int bestLevel = 0;
    /**
     * Unit whose portrait, name tab and gauges fill the bottom battle panel. Aiming a skill or
     * item at a party member moves it there; otherwise it follows the acting party member.
     */
    static Unit focusActor = null;
    static int turnIndex;
    static int turnCount;
    static Unit targetUnit;
    int itemCount = 0;
    int itemOffset = 0;
    Unit selectedUnit = null;
    int textOffsetY = 0;
    int[] slotValues = new int[6];
    /**
     * Phase of the battle transition: -1 idle, 0 closing squares, 1 a black frame that starts the
     * battle, 2 opening bars, 3 finish. Battle step 0 only picks a new actor while it is -1.
     */
    static int fadePhase = -1;
    /**
     * Distance used by the transition: the square offset while closing, then half the height of
     * the opening gap.
     */
    static int fadeInset = 15;
    static int wrapScrollY = 0;
    public static byte fadeMode;
    static int fadeLevel = 0;
    /**
     * True while a battle is shown on the map. setBattleActive sets it and runs reset when it goes
     * false.
     */
    static boolean battleActive;
    /**
     * Row of the cursor within the visible shop main entries, 0 to fps - 1.
     */
    static int cheatCode = 0;
    /**
     * Eight entries shown in the shop main list. Entry i pairs with paidItemDescriptions[i] and
     * with case i of drawConfirmPopup and drawPage.
     */
    static String[] paidItemNames = {"\u5929\u964d\u6a2a\u8d22", "\u5929\u8d50\u795e\u88c5\uff08\u5355\uff09",
            "\u5929\u8d50\u795e\u88c5\uff08\u5168\uff09", "\u7f8e\u98df\u5957\u9910",
            "\u89e3\u9664\u7b49\u7ea7\u9650\u5236", "\u63d0\u5347\u7b49\u7ea7", "\u5373\u65f6\u5b58\u6863", "\u706d"};
    /**
     * Description shown under the shop main list for the entry under the cursor; entry 5 gets the
     * purchases left appended.
     */
    static String[] paidItemDescriptions = {"\u5929\u964d\u6a2a\u8d22\uff0c\u7acb\u5373\u83b7\u5f97\u6e38\u620f\u5e01100000\u4e24\uff01\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u83b7\u53d6\u4efb\u610f\u89d2\u8272\u7684\u5355\u4ef6\u795e\u88c5\uff0c\u53ef\u6309\u60a8\u7684\u559c\u6b22\u4efb\u610f\u8fdb\u884c\u9009\u62e9\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u83b7\u53d6\u4efb\u610f\u89d2\u8272\u5168\u5957\u795e\u88c5\uff08\u5168\u5957\u4e3a3\u96321\u6b66\u5171\u8ba14\u4ef6\uff09\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u53ef\u7acb\u5373\u83b7\u5f97\u80fd\u4f7f\u8840\u3001\u9b54\u5168\u6ee1\u7684\u79d8\u5236\u7edd\u5473\u70e7\u70e410\u4e2a\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u60a8\u7b49\u7ea7\u672a\u5230\u8fbe\u8981\u6c42\uff0c\u65e0\u6cd5\u7a7f\u6234\u6b64\u88c5\u5907\uff0c\u524d\u5f80\u5546\u57ce\u8d2d\u4e70\u89e3\u9664\u88c5\u5907\u7b49\u7ea7\u9650\u5236\u6743\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u7b2c1\u6b21\u63d0\u5347\u7b49\u7ea72\u7ea7\uff0c\u7b2c2\u6b21\u63d0\u53473\u7ea7\uff0c\u4ec5\u9650\u8d2d\u4e702\u6b21\uff0c\u4f9b\u63d0\u5347\u89d2\u8272\u7b49\u7ea75\u7ea7\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u662f\u5426\u6c38\u4e45\u5f00\u542f\u5373\u65f6\u5b58\u6863\uff0c\u5f00\u542f\u540e\u53ef\u968f\u65f6\u968f\u5730\u4fdd\u5b58\u6e38\u620f\u8fdb\u5ea6\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u4fe1\u606f\u8d392\u5143\u3002\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09",
            "\u662f\u5426\u7acb\u5373\u5ff5\u52a8\u5492\u8bed\u79d2\u6740\u6240\u6709\u654c\u4eba\uff1f\u8f7d\u6709\u706d\u9b54\u7ecf\u6587\u7684\u9b54\u6cd5\u5377\u8f74\uff0c\u4f7f\u7528\u540e\u53ef\u7acb\u5373\u79d2\u6740\u5168\u4f53\u654c\u4eba\uff0c\u540c\u65f6\u83b7\u5f97\u79d8\u5236\u7edd\u5473\u70e7\u70e43\u4e32,\u63a8\u8350\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\uff01"};
    static boolean purchasePending = false;
    static int waitFrames = 5;
    static int promptX;
    static int promptY;
    /**
     * Extra y offset of the description frame in drawShopMain.
     */
    static int fontSize = 40;
    // Marks each kind of unit met in battle (Unit.setUpBattle sets entry typeId to 1). Unit
    // type ids stay below 128, as the save format keeps them in one signed byte.
    static byte[] bestiary = new byte[128];
    /**
     * First entry shown in the scrolling shop and skill lists.
     */
    static int listScroll = 0;
    /**
     * Row of the cursor within the visible window; the chosen entry is listScroll + listCursor.
     */
    static int listCursor = 0;

 /**
  * Chooses what the slot screen does: true saves, false loads. The title's continue entry and
  * system-menu row 1 clear it, row 0 sets it.
  */
 public static boolean saveMode;

 static int xPos = 20;

 static int yPos = 100;

 static boolean battleStarted = false;

 /**
  * Frame counter shared by the empty-slot notice in paintSlots and the result popup of
  * drawConfirmPopup; each closes after 50 frames and resets it to 0.
  */
 static int messageTimer = 0;

 /**
  * Titles of shop main pages 1 and 2.
  */
 static String[] equipTypeNames = {"\u7ec8\u6781\u88c5\u5907\uff08\u5355\u4ef6\uff09",
         "\u7ec8\u6781\u88c5\u5907\uff08\u5957\u88c5\uff09"};

 /**
  * Page 2 of the shop lists entries 0 to 3 and describes the row under the cursor with entry
  * cursorRow + 4, so the two halves pair up by position.
  */
 static String[] equipSetNames = {"\u8bf8\u795e\u5957\u88c5", "\u6597\u6218\u5723\u88c5", "\u5929\u84ec\u5957\u88c5",
         "\u51c0\u7985\u5957\u88c5",
         "\u5510\u4e09\u85cf\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u8bf8\u795e\u76d4\uff0c\u8bf8\u795e\u8888\u88df\uff0c\u8bf8\u795e\u978b\uff0c\u4e5d\u9521\u7985\u6756",
         "\u5b59\u609f\u7a7a\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u6597\u6218\u5723\u76d4\uff0c\u6597\u6218\u5723\u7532\uff0c\u6597\u6218\u5723\u978b\uff0c \u5982\u610f\u795e\u68cd",
         "\u732a\u516b\u6212\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u5929\u84ec\u70c8\u76d4\uff0c\u5929\u84ec\u70c8\u7532 \uff0c\u5929\u84ec\u70c8\u978b\uff0c\u4e5d\u9f7f\u9489\u8019",
         "\u6c99\u609f\u51c0\u7ec8\u6781\u88c5\u5907\uff0c\u5305\u62ec\uff1a\u51c0\u7985\u5b9d\u76d4\uff0c\u51c0\u7985\u5b9d\u7532\uff0c\u51c0\u7985\u5b9d\u978b\uff0c\u6708\u7259\u94f2"};

 /**
  * Searched by isValidItemId. State 23 passes currentLevel, so these values act as the level
  * indices on which saving stays allowed while active and autoSave is off.
  */
 static byte[] skillIds = {1, 2, 4, 5, 6, 9, 11, 21, 23, 25, 26, 27};

 /**
  * Glyphs for the battle name tab: three per member for tab indices 0 to 2 (entries 0 to 8) and
  * two for index 3 (entries 9 and 10).
  */
 static String[] charNames = {"\u5510", "\u4e09", "\u85cf", "\u5b59", "\u609f", "\u7a7a", "\u732a", "\u516b", "\u6212",
         "\u6c99", "\u50e7"};

 /**
  * Must run before the first frame. It sets up touch tables, the map background and a pool of 60
  * units, then reads the resource files in the order their contents depend on each other.
  */
 public void loadAll() {
  GameCanvas.initTable(touchZoneTables);

  Background.init(GameCanvas.width, GameCanvas.height);
  // Renderer.allocate is given 60, and the loop below fills 60 pool entries with fresh units, the
  // same count.
  Renderer.allocate(60, 10);

  {
   for (int jLoop = 0; jLoop < 60; jLoop++) {
    Renderer.setUnit(jLoop, new Unit());
   }
   // keyRemapTable codes 50, 56, 52, 54 and 53 are the MIDP number keys 2, 8, 4, 6 and 5; each row
   // is installed with its index, which is why paintSlots can test 16384 or 50 for the same move.
   for (int idx = 0; idx < keyRemapTable.length; idx++) {
    GameCanvas.setKeyRemap(idx, keyRemapTable[idx]);
   }
  }

  // Any exception stops the remaining steps and is only printed, so a missing resource leaves the
  // arrays of the later steps unset.
  try {
   // 读取全局配置文件
   loadConfig();
   // loadConfig has run first: it allocates sprites and images and reads the counts that the
   // following readers rely on.
   loadStrings();
   loadSpriteSheets();
   // A failure inside loadSoundData is caught there, so it does not stop the image loop below.
   loadSoundData();

   // 设置各组的帧并载入对应图像
   for (int g = 0; g < textRenderers.length; g++) {
    // Needs sprites filled by loadSpriteSheets.
    textRenderers[g].setSprite(sprites[textRenderers[g].spriteIds[0]]);
    // The image of each group's first sheet is loaded now, since these groups draw text from the
    // first screen on.
    loadImage(textRenderers[g].sprite.imageIndex);
   }
  } catch (Exception e) {
   e.printStackTrace();
  }
 }

 /**
  * Remembers the state in view and asks the next paintScreen to end on the resume prompt, whose
  * yes key returns to this state.
  */
 public void markInterrupted() {
  resumeState = currentState;
  resumePending = true;
 }

 /**
  * /cfg holds, in order: sprite sheet count, image count and level count as signed bytes, the
  * image preload flags, Renderer data, BoundsUtil data and the text groups. The reads must keep
  * that order, since each reader continues where the last one stopped.
  */
 public void loadConfig() throws IOException {
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/cfg"));
  spriteSheetCount=dis.readByte();
  sprites=new SpriteFrame[spriteSheetCount];
  imageCount=dis.readByte();
  images=new Image[imageCount];
  buffer=new byte[imageCount];
  levelCount=dis.readByte();
  // imageCount * levelCount values; for example 20 images and 4 levels give 80 flags.
  imagePreloadFlags=BoundsUtil.readInts(dis, imageCount*levelCount);
  Renderer.load(dis);
  BoundsUtil.load(dis);
  // sprites is allocated by now, but its entries are only filled later by loadSpriteSheets.
  loadGroups(dis);
  dis.close();
 }

 /**
  * /p.jsc holds an unsigned 16-bit string count, then for each string an unsigned 16-bit length
  * and that many 16-bit chars. Each length must stay within the 512-char charBuffer.
  */
 public void loadStrings() throws IOException {
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/p.jsc"));
        int len=dis.readShort()&0xFFFF;
        texts=new String[len];
        for(int i=0;i<len;i++)
        {
         int iCount=dis.readShort()&0xFFFF;
            for(int k=0;k<iCount;k++)
            {
             charBuffer[k]=dis.readChar();
            }
            // new String copies the chars, so the shared buffer can be reused for the next entry.
            texts[i]=new String(charBuffer,0,iCount);
        }
        dis.close();
 }

 /**
  * Reads spriteSheetCount sheets from /a in order; sheet i keeps index i, which groups and
  * Renderer lookups refer to.
  */
 public void loadSpriteSheets() throws IOException {
  DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/a"));

  for(int i=0;i<spriteSheetCount;i++)
   {
      sprites[i]=new SpriteFrame();
      sprites[i].read(dis);
   }
   dis.close();
 }

 /**
  * The group count is read unsigned. With a count of 0, textRenderers is left as it was.
  */
 public static void loadGroups(DataInputStream dis) throws IOException {
  int iCount=dis.readByte()&0xFF;
  if(iCount>0)
  {
   textRenderers=new Group[iCount];

   for(int i=0;i<textRenderers.length;i++)
   {
    textRenderers[i]=Group.read(dis,sprites);
   }

  }
 }

 /**
  * Loads /c followed by the index into the cache once, so /c12 for index 12; later calls for a
  * loaded index do nothing. Index 0 is never loaded here and stays null.
  */
 public static void loadImage(int index) {
  if(images[index]==null)
  {
   if(index==0) return;
   images[index]=GameCanvas.loadImage("/c" +index);
  }
 }

 /**
  * Drops the cached image so that loadImage reads it again next time.
  */
 public static void releaseImage(int index) {
  images[index]=null;
 }

 /**
  * Runs one loading step for level index and returns the step it handled. Step 0 leaves the map,
  * steps 10 to 9 + imageCount load the images that level needs, step 10 + imageCount reads the
  * level file, and every other step does nothing.
  */
 public static int runLoadStep(int index, int action) {
  try {
   // action 为 -1 时依次执行全部步骤
   if (action == -1) {
    // Each step returns the step it handled and the loop resumes one past it. Step 0 returns 9, so
    // the run goes on at 10. With imageCount = 20, steps 10..29 load images 0..19 and step 30 loads
    // the level background; the rest up to 0x82 return at once. A step that fails is passed over.
    for (int idx = 0x0000; idx <= 0x0082; idx = runLoadStep(index, idx), idx++) {
    }
    return 0x0082;
   }
   if (action == 0) {
    Unit.leaveMap();
    return 9;
   }
   // With imageCount 20, steps 10 to 29 are image steps and step 30 reads the level.
   if (action >= 10 && action < 10 + imageCount) {
    int idx = action - 10;
    // imagePreloadFlags holds one row of levelCount values per image, and index picks the column.
    // With levelCount 4, image 2 and index 1 this checks entry 9.
    if (BoundsUtil.isFlagSet(imagePreloadFlags, idx * levelCount + index)) {
     loadImage(idx);
    }
    return action;
   }
   // Background.load reads /l followed by the level index; currentLevel is only set once that read
   // has succeeded.
   if (action == 10 + imageCount) {
    // Through a class of the game: on Java SE the String class's loader does not see its resources.
    DataInputStream dis = new DataInputStream(BattleScene.class.
     getResourceAsStream("/l" + index));
    Background.load(dis);
    dis.close();
    currentLevel = index;
    return action;
   }
   // Steps 1 to 9 land here and do nothing.
   if (action <= 10 + imageCount) {
    return action;
   }
  } catch (Exception e) {
   return action;
  }
  // Steps past the level file return their number as it was; the increment in paintScreen moves to
  // the next.
  return action++;
 }

 /**
  * Draws one frame of rain over the map: a random white flash, then every streak moved and drawn.
  * The streaks keep their state in rainStreaks between frames.
  */
 public static void drawRain(Graphics n) {

  // 随机闪白
  int miniCounter = BoundsUtil.random(0, 50);
  // random(0, 50) values 11 to 14 flash the whole screen white for this frame.
  if (miniCounter > 10 && miniCounter < 15) {
   n.setColor(0xFFFFFF);
   n.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
  }
  // 首次绘制时随机初始化全部雨线
  if (BattleScene.rainNeedsInit) {
   // The map state sets rainStreaks to null when rain stops, so it is rebuilt here on the next
   // rainy frame.
   if (BattleScene.rainStreaks == null) {
    BattleScene.rainStreaks = new short[200][4];
   }
   for (int j = 0; j < BattleScene.rainStreaks.length; j++) {
    // Starting values: x between 20 and width + 50, y anywhere on the screen, length 1 to 10, fall
    // speed 1 to 8 pixels per frame.
    BattleScene.rainStreaks[j][0] =
     (short) BoundsUtil.random(20,
     GameCanvas.width + 50);
    BattleScene.rainStreaks[j][1] =
     (short) BoundsUtil.random(0, GameCanvas.height);

    BattleScene.rainStreaks[j][2] = (short) BoundsUtil.random(1, 10);
    BattleScene.rainStreaks[j][3] = (short) BoundsUtil.random(1, 8);

   }
   rainNeedsInit = false;
  }

  for (int j = 0; j < rainStreaks.length; j++) {
   {
    // 出界的雨线从顶部重新开始
    if (BattleScene.rainStreaks[j][1] > GameCanvas.height ||
     BattleScene.rainStreaks[j][0] < 0) {
     // A streak that fell past the bottom or drifted off the left edge restarts 10 pixels above
     // the top with a length up to 15 and a speed of 3 to 10.
     BattleScene.rainStreaks[j][0] =
      (short) BoundsUtil.random(20,
      GameCanvas.width + 50);
     BattleScene.rainStreaks[j][1] = -10;
     BattleScene.rainStreaks[j][2] = (short) BoundsUtil.random(1, 15);
     BattleScene.rainStreaks[j][3] = (short) BoundsUtil.random(3, 10);

    }
    // Each frame a streak falls by its own speed and drifts 3 pixels left.
    rainStreaks[j][1] += rainStreaks[j][3];
    rainStreaks[j][0] -= 3;
    n.setColor(0xFFFFFF);
    // The line runs from (x, y) down to (x - (length << 10) / rainSlantDivisor, y + length).
    n.drawLine(rainStreaks[j][0],
     rainStreaks[j][1],
     rainStreaks[j][0] -
            (rainStreaks[j][2] << 10) / rainSlantDivisor,
            rainStreaks[j][1] + rainStreaks[j][2]);
   }

  }

 }

 /**
  * Draws a box of style n; pointerFrame is the fill colour. Styles 0, 1 and 4 fill the rectangle
  * and add outlines in fixed colours, style 5 draws a 60-pixel panel across the bottom of the
  * screen and ignores the position and size, and other styles draw nothing.
  */
 public static void drawFrame(Graphics g, int x, int y, int width, int height, int pointerFrame, int n) {

  switch (n) {
   case 0:

    g.setColor(pointerFrame);
 // 绘制矩形
 g.fillRect( x, y, width + 1, height);
 g.setColor(6305288);
 // Style 0's dark outline starts one pixel left of x, the light inner one 1 pixel in and 2 down.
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
 // Style 4: dark and brown double lines at top and bottom, an inner rectangle, and a 4-pixel
 // square near each corner.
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
    UiRenderer.drawPanel(g, 13343040, 0, GameCanvas.height - 60,
            GameCanvas.width,
            60, 2);
    break;

   default:
    break;
  }
 }

 /**
  * Draws the three save slots and handles the slot keys and taps; state 20 then acts on
  * selectedSlot or actionPending. It also recomputes the slot layout every frame from the current
  * font.
  */
 public void paintSlots(Graphics graphics) {
  // A slot is three font lines high, and menuTop then centres the three slots vertically.
  slotHeight = GameCanvas.font.getHeight() * 3;
     // With a 16 px font, slotHeight is 48, and on a 320 px screen menuTop is (320 - 144) >> 1 = 88.
     menuTop = GameCanvas.height - slotHeight * 3 >> 1;
     UiRenderer.drawWindowFrame(graphics, 0, 0,
      GameCanvas.width,
      GameCanvas.height );
  UiRenderer.drawPanel(graphics, 7292440, 0, 25,
     GameCanvas.width,
     GameCanvas.height - 50, 4);
  // 3个存档
  for (int i = 0; i < 3; i++) {
   // The slot under the cursor gets the lighter panel colour.
   if (i == selectedSlot) {
    UiRenderer.drawPanel(graphics, 16580532,
                GameCanvas.centerX - (menuWidth >> 1),
                menuTop + i * slotHeight, menuWidth, slotHeight, 2);
   } else {
    UiRenderer.drawPanel(graphics, 15384917,
                GameCanvas.centerX - (menuWidth >> 1),
                menuTop + i * slotHeight, menuWidth, slotHeight, 2);
   }
   graphics.setColor(0);
   // Three text rows per slot: the slot name with its map name, then the two member lines about
   // one font line apart, anchored TOP | HCENTER.
   graphics.drawString(slotNames[i] + ":" + slotMapNames[i],
         GameCanvas.centerX,
         menuTop + 7 + i * slotHeight + 2,
         Graphics.HCENTER | Graphics.TOP);
   graphics.drawString(slotMembersLine1[i],
         GameCanvas.centerX,
        menuTop + 7 + i * slotHeight + (GameCanvas.font.getHeight()) +
          3,
          Graphics.HCENTER | Graphics.TOP);
   graphics.drawString(slotMembersLine2[i],
         GameCanvas.centerX,
         menuTop + 7 + i * slotHeight +
         (GameCanvas.font.getHeight() + 3) * 2,
         Graphics.HCENTER | Graphics.TOP);
  }

  // The empty-slot message stays for 50 frames, then messageTimer and the flag reset.
  if (emptySlotNotice) {
   if ( messageTimer < 50) {
    drawEmptyMessage(graphics);
    messageTimer ++;
   } else {
    messageTimer =0;
    emptySlotNotice = false;
   }
  }
  // 16384 or number key 2 moves up, wrapping from slot 0 to 2; 16385 or number key 8 moves down,
  // wrapping from 2 to 0.
  if (GameCanvas.isKeyPressed(16384) ||
    GameCanvas.isKeyPressed(50)) {
   selectedSlot--;
   if (selectedSlot < 0) {
    selectedSlot = 2;
   }
  }
  if (GameCanvas.isKeyPressed(16385) ||
    GameCanvas.isKeyPressed(56)) {
   selectedSlot++;
   if (selectedSlot > 2) {
    selectedSlot = 0;
   }
  }
  // A tap selects a slot; a tap on the slot already selected asks state 20 to act on it through
  // actionPending.
  if (!GameCanvas.touchDisabled) {
   // 选择三个存档
   for (int m = 0; m < 3; m++) {
    UiRenderer.setRect(UiRenderer.rect, GameCanvas.centerX - (menuWidth >> 1),
       menuTop + m * slotHeight, GameCanvas.centerX - (menuWidth >> 1) + menuWidth,
       menuTop + m * slotHeight + slotHeight);
    if (GameCanvas.isTouched(UiRenderer.rect)) {
     if (m != selectedSlot) {
      selectedSlot = m;
     } else {
      actionPending = true;
     }
    }
   }
   // 取消
   UiRenderer.setRect(UiRenderer.rect,
         GameCanvas.width - UiRenderer.charWidth * 2 -
                  UiRenderer.charWidth / 2,
         GameCanvas.height - UiRenderer.fontHeight,
         GameCanvas.width - UiRenderer.charWidth * 2 -
                UiRenderer.charWidth / 2 +
                UiRenderer.charWidth * 2,
         GameCanvas.height);
   // The cancel zone is two character widths wide, ending half a character from the right edge,
   // one font line high at the bottom: with charWidth 12 on a 240-pixel screen it spans x 210 to
   // 234.
   if (GameCanvas.isTouched(UiRenderer.rect)) {
    // Going back to the system menu (state 23) puts the cursor on the save or load row that was
    // used; any other caller gets row 1.
    enterState(previousState);
    if (previousState == 23) {
     cursorIndex = saveMode ? 0 : 1;
    } else {
     cursorIndex = 1;
    }
   }
  }
 }

 /**
  * Rebuilds the three slot summaries by reading record 2 of each slot store into Unit.saveBuffer.
  * A slot whose read returns 0 or less shows the empty text and blank member lines.
  */
 public void refreshSlotInfo() {
  int i, j;
  for (i = 0; i < 3; i++) {
   slotMembersLine1[i] = "";
   slotMembersLine2[i] = "";
   if (GameCanvas.accessRecord(slotStoreNames[i], false, 2,
           Unit.saveBuffer, 0, Unit.saveBuffer.length) > 0) {
    // Layout used here: byte 0 is the member count, byte 2 the map index, and each member's block
    // is 61 bytes with its kind at offset 7 and level at 16. Member 1's kind is at 68 and level at
    // 77.
    slotMapNames[i] = mapNames[Unit.saveBuffer[2]];
    for (j = 0; j < Unit.saveBuffer[0]; j++) {
     byte kind = Unit.saveBuffer[7 + j * (64 - 3)];
     byte lev = Unit.saveBuffer[16 + j * (64 - 3)];
     // Members 0 and 1 go on the first line, the rest on the second, each as the template's name
     // text followed by the level.
     if (j < 2) {
      slotMembersLine1[i] = slotMembersLine1[i] + " " +
                texts[GameData.unitTemplates[kind][7]] + lev + "级";
     } else {
      slotMembersLine2[i] = slotMembersLine2[i] + " " +
                   texts[GameData.unitTemplates[kind][7]] + lev +
                   "级";
     }
    }
   } else {
    slotMapNames[i] = "存档为空";
   }
  }
 }

 /**
  * Reads Unit.statSnapshots from record 1 of the slot's personstate store, row by row as 16-bit
  * values. An empty store is closed and left alone; a short record stops the reading with the
  * entries already read in place.
  */
 public static void loadPersonState(Graphics A, String B) {
  try {
   RecordStore d = RecordStore.openRecordStore(B + "personstate", true);
   if (d.getNumRecords() == 0) {
    d.closeRecordStore();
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
    for (i = 0; i < Unit.statSnapshots.length; i++) {
     for (int idx = 0; idx < Unit.statSnapshots[ i ].length; idx++) {
      Unit.statSnapshots[ i ][ idx ] = j.readShort();
     }
    }
   } catch (Exception ex) {}
   d.closeRecordStore();
   d = null;
  } catch (Exception j) {
   j.printStackTrace();
  }
 }

 /**
  * Draws the empty-slot message in a band at mid-screen and closes it on 16388, 16389 or 16390,
  * unless 32770 or 32771 is pressed in the same frame.
  */
 public static void drawEmptyMessage(Graphics n) {
    UiRenderer
        .drawPanel(n, 16580532, 0, GameCanvas.centerY - 20, GameCanvas.width,
           40 + UiRenderer.fontHeight, 1);
   {

    n.setColor(7217462);
    n.drawString("不能读取空档!", GameCanvas.centerX,
           GameCanvas.centerY,
           Graphics.HCENTER | Graphics.TOP);
    if (!GameCanvas.isKeyPressed(32770) &&
      !GameCanvas.isKeyPressed(32771) &&
      (GameCanvas.isKeyPressed(16388) ||
       GameCanvas.isKeyPressed(16389) ||
       GameCanvas.isKeyPressed(16390))) {
     emptySlotNotice = false;
    }
   }
 }

 /**
  * Writes Unit.statSnapshots in the same row order that loadPersonState reads. Failures are
  * swallowed without a message.
  */
 public static void savePersonState(String A) {
  try {
   RecordStore e = RecordStore.openRecordStore(A + "personstate", true);
   ByteArrayOutputStream k = new ByteArrayOutputStream();
   DataOutputStream j = new DataOutputStream(k);
   try {
    for (int i = 0; i < Unit.statSnapshots.length; i++) {
     for (int idx = 0; idx < Unit.statSnapshots[ i ].length; idx++) {
      j.writeShort(Unit.statSnapshots[ i ][ idx ]);
     }
    }
   } catch (Exception n) {}
   //序列化
 byte[] data = k.toByteArray();
   // A store with no records was just created, so the data is added and becomes record 1; later
   // saves overwrite that record.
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

	/**
	 * Random encounters on or off. Key 42, the MIDP star key, toggles it while encounterMenu is
	 * set.
	 */
	public static boolean encounterEnabled = true;
	/**
	 * When true, the system menu's cursor range grows by one, saving can be refused on levels
	 * outside skillIds, the charge record is saved and loaded with the slots, and a fallen party
	 * gets the revive prompt (step 88).
	 */
	public static boolean active = false;
	/**
	 * Loading bar picture /g2. Entering state 5 reloads it and the last load step drops it.
	 */
	static Image loadingBar;
	/**
	 * Logo /g1.png, drawn on the title and the start prompt. Entering state 5 drops it, and the
	 * title loads it again when needed.
	 */
	static Image iconImage;
	/**
	 * True while a menu dialog is up. paintScreen then calls paintMenu, and the map and list keys
	 * that would act on the screen below are held back.
	 */
	static boolean dialogShown;
	/**
	 * Kind of menu dialog: 5 is the 3x3 command grid, every other value the line list or message
	 * box.
	 */
	static int dialogType;
	/**
	 * True while an NPC conversation is shown; the map paints it every frame and skips its own
	 * keys.
	 */
	static boolean npcDialogOpen;
	/**
	 * Portrait side for the current conversation step, taken from bit 1024 of the step's first
	 * entry.
	 */
	static boolean dialogLeftAligned;
	/**
	 * Clip currently held in a player, or -1 before the first. playMusicOrSound restarts it
	 * instead of rebuilding when asked for the same clip, and the resume prompt replays it.
	 */
	static int currentTrack;
	/**
	 * State that paintScreen dispatches on. enterStateWithCursor is the usual way to change it; a
	 * few places assign it directly to skip the setup and key flush.
	 */
	static int currentState;
	/**
	 * Multiplier for battle experience; the page shows the multiplication only when it is 2. A new
	 * game resets it to 1.
	 */
	public static int chapter = 1;
	public static boolean dialogOpen = false;
	/**
	 * Allows key 42 to toggle encounters; a new game clears it.
	 */
	public static boolean encounterMenu = false;
	/**
	 * Unit whose turn it is, chosen by selectNextUnit; every battle step acts on it.
	 */
	static Unit castingUnit = null;
	/**
	 * Side, 0 or 1, that targetIndex refers to.
	 */
	int targetSide = 0;

	/**
	 * Called once per frame. It counts the frame, handles the encounter toggle, runs the current
	 * state's drawing and input, and finally swaps in the resume prompt if one is pending. It
	 * always returns true.
	 */
	public boolean paintScreen(Graphics screen) {

		screen.setFont(GameCanvas.font);
		// toggles the no-encounter mode
		if (encounterMenu && GameCanvas.isKeyPressed(42)) {
			encounterEnabled = !encounterEnabled;
			if (!battleActive && !dialogShown && !Unit.eventRunning && !inSubMenu) {
				if (encounterEnabled)
					showMessage("不遇敌模式关闭");
				else
					showMessage("不遇敌模式开启");
			}
		}
		frameCounter++;
		switch (currentState) {
		// State 0 is the start and moves straight on to the sound prompt.
		case 0:
			enterState(15);
			currentState = 15;
			break;
		// State 17 is the battle skill or item list over the battle background; the command grid
		// can be drawn on top of it.
		case 17:
			paintBattleList(screen, menuMode);
			if (dialogShown)
				paintMenu(screen);
			
			// This is the same item handling as the key path below, entered through
			// ItemGrid.itemSelected instead of a key press.
			if (menuMode == 2 && ItemGrid.itemSelected) {
				// ItemGrid.getSelectedItem returns 0 when nothing usable is selected, and then
				// nothing happens.
				skillOrItemId = ItemGrid.getSelectedItem();
				if (skillOrItemId != 0) {
					battleState = 12;
					enterState(7);
					// Item 100 is consumed and wins the battle at once instead of being aimed.
					if (skillOrItemId == 100) {
						Unit.itemCounts[100]--;
						ItemGrid.loadItems();
						winBattle();
					} 
					else if (GameData.itemData[skillOrItemId * 14 + 13] == 2) {
						// The first living or fallen member becomes the starting target, depending
						// on the item's column 13.
						if (!Unit.hasDeadMember(0)) {
							showMessage("无队员死亡");
							break;
						}
						targetIndex = Unit.firstDeadIndex(0, false);
					} else {
						targetIndex = Unit.findFirstAlive(0, false);
					}
				}
				ItemGrid.itemSelected = false;
			}
			// Key 32772 confirms the highlighted list entry, but not while the command grid is
			// open.
			if ((GameCanvas.isKeyPressed(32772))
					&& !dialogShown) {
				switch (menuMode) {
				case 0:
				case 1:
					// Mode 0 reads skill ids from attributes starting at index 38, with the count
					// at 37. Mode 1 reads specialSkills starting at 1, with the count at 0. With
					// listCursor at 2 and listScroll at 3, mode 0 picks attributes[43].
					skillOrItemId = menuMode == 0 ? castingUnit.stats[38 + listCursor
							+ listScroll] : castingUnit.skillList[1 + listCursor
							+ listScroll];
					// Skill column 5 of 1 marks a skill aimed at side 1.
					targetsTeam1 = GameData.skillData[skillOrItemId][5] == 1;
					short power = menuMode == 0 ? castingUnit.stats[37]
							: castingUnit.skillList[0];
					int counter = 0;
					int cost = GameData.skillData[skillOrItemId][6]
							+ castingUnit.stats[0] * 2;
					if (castingUnit.getStat(13) >= cost && power != 0) {
						if (GameData.skillData[skillOrItemId][15] == 14
								&& !Unit.hasDeadMember(0)) {
							showMessage("无队员死亡");
							break;
						}
						listCursor = 0;
						listScroll = 0;
						targetSide = GameData.skillData[skillOrItemId][5] == 1 ? 1
								: 0;
						if (GameData.skillData[skillOrItemId][15] == 14)
							targetIndex = Unit.firstDeadIndex(targetSide, false);
						else
							targetIndex = Unit.findFirstAlive(
									targetSide, false);
						battleState = 6;
						enterState(7);
					}
					if (castingUnit.getStat(13) < cost && power != 0) {
						showMessage("魔法值不足!");
					}
					break;
				case 2:

					skillOrItemId = ItemGrid.getSelectedItem();
					if (skillOrItemId != 0) {
						battleState = 12;
						enterState(7);
						if (skillOrItemId == 100) {
							Unit.itemCounts[100]--;
							ItemGrid.loadItems();
							winBattle();
						} else if (GameData.itemData[skillOrItemId * 14 + 13] == 2) {
							if (Unit.hasDeadMember(0)) {
								targetIndex = Unit.firstDeadIndex(0, false);
							} else
								showMessage("无队员死亡");
						} else {
							targetIndex = Unit.findFirstAlive(0, false);
						}
					}
					break;

				}
			}

			if (GameCanvas.isKeyPressed(16390) && !dialogShown) {
				dialogType = 5;
				listCursor = 0;
				listScroll = 0;
				dialogShown = true;
				enterState(7);
			}

			break;
		case 2:
			GameCanvas.fillScreen(0xFFFFFF);
			uiActor.paint(screen);
			if (uiActor.animationDone) {
				showMessage(uiActor.result.text);
				uiActor.destroy(true);
				uiActor = null;
				System.gc();

				enterState(4);
			}

			break;

		case 4:
			screen.setColor(0);
			screen.setClip(0, 0, 320, 240);
			screen.fillRect(0, 0, 320, 240);
			screen.drawImage(iconImage, (GameCanvas.width - iconImage.getWidth()) >> 1, 30,
					0);
			moveCursorBy(3);
			// texts from index 0 label the title entries. Entry 2 is a toggle and gets
			// texts[7] or [8] appended according to soundEnabled.
			String label = texts[0 + cursorIndex];
			if (cursorIndex == 2)
				label = new StringBuffer().append(label)
						.append(soundEnabled ? texts[7] : texts[8])
						.toString();
			textRenderers[5].drawText(
					label,
					screen,
					GameCanvas.centerX + 1,
					GameCanvas.height
							- (GameCanvas.height > 220 ? 35 : 45), 17);
			uiSheet.drawFrameRef(screen, 4, GameCanvas.centerX - 43,
					GameCanvas.height - (GameCanvas.height > 220 ? 33 : 45), false);
			uiSheet.drawFrameRef(screen, 4, GameCanvas.centerX + 45,
					GameCanvas.height - (GameCanvas.height > 220 ? 33 : 45), true);
			if ((GameCanvas.isKeyPressed(32772))) {
				dirty = false;
				switch (cursorIndex) {
				case 0:
					if (SmsPayManager.getInstance().requestPay((byte) 1)) {
						scrollOffset = GameCanvas.height;
						enterState(22);
					}
					break;
				case 1:
					if (SmsPayManager.getInstance().requestPay((byte) 1)) {
						saveMode = false;
						refreshSlotInfo();
						enterState(20);
					}
					break;
				case 2:
					soundEnabled = !soundEnabled;
					if (soundEnabled) {
						playMusic(0, -1);
					} else {
						stopTrack();
					}
					break;
				case 3:

					enterState(9);
					break;
				case 4:

					enterState(10);
					break;
				case 5:
					enterState(29);
					break;

				case 6:
					enterState(13);
					break;

				default:
					break;
				}
			}
			break;
		case 5:
			frameCounter = runLoadStep(currentLevel, frameCounter);
			
			GameCanvas.fillScreen(0);
			screen.setColor(0xFFFFFF);

			screen.drawString("载入中...", GameCanvas.centerX, GameCanvas.centerY + 20, 17);
			// loading bar grows with the frame counter
			screen.setClip(0, GameCanvas.height - 90, frameCounter * GameCanvas.width / 130,
					90);
			screen.setColor(0xFFDE00);
			screen.fillRect(0, GameCanvas.height - 50, frameCounter * GameCanvas.width / 130, 10);
			screen.setColor(0xD7A303);
			screen.fillRect(0, GameCanvas.height - 40, frameCounter * GameCanvas.width / 130, 5);
			if (frameCounter * GameCanvas.width / 130 >= 60) {

				screen.setColor(0xBB0000);
				screen.fillRect(30, GameCanvas.height - 50, frameCounter * GameCanvas.width / 130
						- 60,
						10);
				screen.setColor(0x700A2B);
				screen.fillRect(30, GameCanvas.height - 40, frameCounter * GameCanvas.width / 130
						- 60,
						5);
			}
			screen.drawImage(loadingBar, 0, GameCanvas.height - 53, 20);

			screen
					.drawImage(loadingBar, frameCounter * GameCanvas.width / 130,
							GameCanvas.height - 53,
							24);
			drawWrappedText(screen, tipTexts[tipIndex],
					10, 20, GameCanvas.width - 20, 80,
					0xFF0000, false);

			if (frameCounter == 130) {
				tipIndex++;
				if (tipIndex > tipTexts.length - 1) {
					tipIndex = 0;
				}

				loadingBar = null;
				Unit.heroSpawnId = -1;
				Background.enterMap();
				enterState(7);
			}

			break;
		case 6:
			if ((GameCanvas.isKeyPressed(32772))
					|| GameCanvas.isKeyPressed(16390)) {
				currentLevel = cursorIndex;
				enterState(14);
			} else if (GameCanvas.isKeyPressed(16389)) {
				enterState(4);
			}
			break;
		case 7:
			if (!inSubMenu) {
				if (!textPageShown) {
					if (fadePhase >= 0)
						GameCanvas.flush();
					if (paused)
						Unit.playerUnit.visible = !Unit.playerUnit.visible;
					Background.paint(screen);
					// translucent overlay over the whole screen
					if (dimOverlayOn) {
						// The ARGB buffer is filled once and shared with the fade branch below, so
						// whichever branch allocates it first fixes its colour. Setting overlayPixels
						// to null is the only way to make a new overlayColor take effect.
						if (overlayPixels == null) {
							overlayPixels = new int[GameCanvas.width * GameCanvas.height];
							for (int i = 0; i < GameCanvas.width * GameCanvas.height; i++) {
								overlayPixels[i] = overlayColor;
							}
						}

						screen.drawRGB(overlayPixels, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height,
								true);
					}
					if (rainActive) {
						if (overlayPixels == null) {
							overlayPixels = new int[GameCanvas.width * GameCanvas.height];
							for (int i = 0; i < GameCanvas.width * GameCanvas.height; i++) {
								overlayPixels[i] = 0x55000000;
							}
						}

						screen.drawRGB(overlayPixels, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height,
								true);
						drawRain(screen);
					} else if (!rainNeedsInit && rainStreaks != null) {
						rainStreaks = null;
						overlayPixels = null;
					}
					if (npcDialogOpen) {
						paintDialog(screen);
						if (GameCanvas.isKeyPressed(16390)) {
							closeDialog();
						}
						// The dialog used this frame's keys: the map keys below must not reopen it
						// or open the system menu with them.
						GameCanvas.flush();
					}
					if (!npcDialogOpen && !battleActive && !dialogShown
							&& fadePhase < 0 && !Unit.eventRunning)
						drawSoftKeyButtons(screen);
					if (battleActive) {

						paintBattle(screen);
					} else {
						UiRenderer.drawButton(screen, "" + mapNames[currentLevel],
								5, 5, UiRenderer.charWidth * mapNames[currentLevel].length()
										+ 6, UiRenderer.fontHeight + 6, 7);

					}

					if (dialogShown) {
						paintMenu(screen);
					}

					if (fadePhase >= 0)
						drawFadeTransition(screen);

					// A level index below levelCount loads that level, and -2 opens state 12.
					// Anything else advances through the mapData rows and returns to the title
					// after the last one.
					if (Background.exitTriggered) {
						rainActive = false;
						Background.reset();
						if (Background.exitTarget >= 0
								&& Background.exitTarget < levelCount) {
							currentLevel = Background.exitTarget;
							enterState(5);
						} else if (Background.exitTarget == -2) {
							refreshSlotInfo();
							enterState(12);
						} else {
							if (cutsceneStep == mapData.length - 1) {
								enterState(4);
								break;
							} else {
								cutsceneStep++;
								startScreen(-1, screen);
							}

						}

					} else if (!battleActive && !dialogShown && !Unit.eventRunning
							&& !rainActive) {
						if (GameCanvas.isKeyPressed(16389))
							enterState(8);
						else if (GameCanvas.isKeyPressed(16390)) {

							enterState(23);
						} else if (GameCanvas.isKeyPressed(48)) {
							enterState(27);

						} else if (Unit.targetUnit != null
								&& (GameCanvas.isKeyPressed(32772) || Unit.targetUnit
										.isTouched(Unit.targetRect))) {
							switch (Unit.targetUnit.typeId) {
							case 79:

								Unit.openChest(Unit.targetUnit);
								break;

							default:
								Unit.playerUnit.faceForTalk(Unit.targetUnit);
								startDialog(Unit.targetUnit.getNpcDialogId());
								break;
							}

						}
					}
				} else {
					// scrolling text over a white background
					screen.setColor(0xFFFFFF);
					screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
					if (GameCanvas.isKeyPressed(32772))
						scrollOffset -= 5;
					else
						scrollOffset -= 2;

					if (scrollLines.length * GameCanvas.font.getHeight() > GameCanvas.height) {
						if (scrollOffset < GameCanvas.height - scrollLines.length * 25) {
							scrollOffset = GameCanvas.height - scrollLines.length * 25;
						}
						if (scrollOffset == GameCanvas.height - scrollLines.length * 25
								&& ((GameCanvas.isKeyPressed(16389)) || GameCanvas.isKeyPressed(16388))) {
							textPageShown = false;
						}
					} else {
						if (scrollOffset < GameCanvas.centerY - scrollLines.length * 25) {
							scrollOffset = GameCanvas.centerY - scrollLines.length * 25;
						}
						if (scrollOffset == GameCanvas.centerY - scrollLines.length * 25
								&& ((GameCanvas.isKeyPressed(16389)) || GameCanvas.isKeyPressed(16388))) {
							textPageShown = false;
						}
					}

					if (backgroundImage != null)
						screen.drawImage(backgroundImage,
								GameCanvas.width / 2,
								backgroundImage.getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);
					screen.setColor(0x000000);
					if (scrollLines != null) {
						for (int i = 0; i < scrollLines.length; i++) {
							if (scrollOffset + (i * 25) > GameCanvas.height
									|| (scrollOffset + (i * 25)) < 0) {
								continue;
							}
							screen.drawString(scrollLines[i],
									GameCanvas.centerX, scrollOffset + (i * 25), 17);
						}
					}

				}

			}
			break;

		case 8:

			MainMenuScreen.paint(screen);
			break;
		case 9:
		case 10:
			UiRenderer.drawPanel(screen,
					0x6F4618, 0, 26, GameCanvas.width, GameCanvas.height
							- 52,
							4);

			UiRenderer.drawWindowFrame(screen, 0, 0, GameCanvas.width, GameCanvas.height);

			screen.setColor(0x502105);
			if (currentState == 10) {
				screen.drawString("关于产品"
						, GameCanvas.centerX, 5, 0x11);
			}
			if (currentState == 9) {
				screen.drawString("游戏帮助", GameCanvas.centerX, 5, 0x11);
			}
			scrollList(textList);
			drawScreen(screen, (currentState == 9) ? 0 : 1, 0, 0,
					false);

			if ((GameCanvas.isKeyPressed(16389)) || (GameCanvas.isKeyPressed(32772))
					|| (GameCanvas.isKeyPressed(16390))) {
				if (previousState == 8) {
					enterStateWithCursor(previousState, 3);
					menuMode = 3;
				} else
					enterStateWithCursor(previousState, currentState == 9 ? 3 : 4);

			}
			break;

		case 12:

			drawDialog(screen, texts[21], texts[25],
					texts[26], true);
			if (GameCanvas.isKeyPressed(16390)) {
				enterState(4);
			} else if (GameCanvas.isKeyPressed(16389)) {
				saveMode = false;
				enterState(20);
			}

			break;
		case 13:

			drawDialog(screen, texts[19], texts[25],
					texts[26], true);
			if (GameCanvas.isKeyPressed(16390)) {
				enterState(4);
			} else if (GameCanvas.isKeyPressed(16389)) {
				GameCanvas.running = false;
			}

			break;
		case 14:
			drawListPanel(screen);
			if (GameCanvas.isKeyPressed(16389)) {
				enterState(4);
			} else if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(32772))) {
				enterState(5);
			}
			break;
		case 15:
			drawDialog(screen, "", texts[25],
					texts[26], true);
			screen.setColor(0xFFFFFF);

			screen.drawString(texts[30], GameCanvas.centerX, GameCanvas.height
					- UiRenderer.fontHeight - 50, 17);
			screen.drawImage(iconImage, GameCanvas.centerX, 30,
					17);

			if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(32772))) {
				soundEnabled = false;
				enterState(4);
			} else if ((GameCanvas.isKeyPressed(16389))) {
				soundEnabled = true;

				enterState(4);
			}

			break;
		case 16:
			Background.worldRunning = false;
			if (Unit.mapMode == 3) {
				MainMenuScreen.bagScreen.drawSellScreen(screen);
				break;
			}
			if (bonusActive) {
				Unit.mapMode = Unit.mapArg = 1;
				drawScreen(screen, 4, 0, 0, false);
			} else {
				drawScreen(screen, menuMode, 4, 5, false);

			}
			if (dialogShown)
				paintMenu(screen);
			else {
				switch (menuMode) {
				case 4:
					if (exitRequested) {
						if ((GameCanvas.isKeyPressed(32772)) || GameCanvas.isKeyPressed(16389)) {
							// totalPrice may equal the money held. buyQuantity is the
							// quantity and goes back to 1 after a purchase or a cancel.
							if (totalPrice > Unit.gold)
								showMessage("银两不足!");

							else {
								exitRequested = !exitRequested;
								Unit.gold -= totalPrice;
								Unit.changeItemCount(GameData.shopItems[Unit.mapArg][listScroll + listCursor],
										buyQuantity);
								buyQuantity = 1;
							}
						}
						if (GameCanvas.isKeyPressed(16390)) {
							exitRequested = !exitRequested;
							buyQuantity = 1;
						}
					} else {
						if ((GameCanvas.isKeyPressed(32772)) || GameCanvas.isKeyPressed(16389)) {
							exitRequested = !exitRequested;
						}
						if (GameCanvas.isKeyPressed(16390)) {
							if (bonusActive) {
								bonusActive = false;
								dialogType = 5;
								listScroll = 0;
								dialogShown = true;
								enterState(7);
							} else {
								Background.worldRunning = true;
								listScroll = 0;
								listCursor = 0;
								enterState(7);
							}
						}
					}
					break;
				}
			}
			break;

		case 18:

			drawDialog(screen, texts[22], texts[25],
					texts[26], true);

			if (GameCanvas.isKeyPressed(16389)) {
				Background.reset();
				enterState(4);

			} else if (GameCanvas.isKeyPressed(16390)) {
				if (dimOverlayOn) {
					dimOverlayOn = false;
					overlayPixels = null;
				}
				enterState(23);
				cursorIndex = 4;
			}

			break;
		case 19:

			drawDialog(screen, texts[23], texts[25],
					texts[26], true);

			if (GameCanvas.isKeyPressed(16389)) {
				enterState(20);

			} else if (GameCanvas.isKeyPressed(16390)) {
				enterState(8);
				menuMode = 3;
				cursorIndex = 4;
			}

			break;
		case 20:
			paintSlots(screen);
			if (!GameCanvas.touchDisabled) {
				UiRenderer.setRect(UiRenderer.rect, GameCanvas.width - 40,
						GameCanvas.height - 20, GameCanvas.width - 10, GameCanvas.height);
				if (GameCanvas.isTouched(UiRenderer.rect)) {
					enterState(previousState);
					if (previousState == 23) {
						cursorIndex = saveMode ? 0 : 1;
					} else {
						cursorIndex = 1;
					}
				}
			}
			if ((GameCanvas.isKeyPressed(16388)) || GameCanvas.isKeyPressed(16389)) {
				// With saveMode set this screen saves; otherwise it loads the selected slot.
				if (saveMode) {
					if (!(slotMembersLine1[selectedSlot].equals(""))) {
						currentState = 25;
					} else {
						Unit.prepareSave(slotStoreNames[selectedSlot], 2);
						savePersonState(slotStoreNames[selectedSlot]);
						Unit.saveTasks(slotStoreNames[selectedSlot]);
						refreshSlotInfo();
					}
					if (active)
						saveChargeRecord();

				} else {
					loadPersonState(screen, slotStoreNames[selectedSlot]);
					Unit.loadTasks(slotStoreNames[selectedSlot]);
					startScreen(-2, screen);
					Unit.dataReady = true;
					inSubMenu = false;
					if (active)
						loadChargeRecord();
				}
			}
			if (actionPending) {
				actionPending = false;
				if (saveMode) {
					if (!(slotMembersLine1[selectedSlot].equals(""))
							&& !slotMembersLine2[selectedSlot].equals("")) {
						currentState = 25;
					} else {
						Unit.prepareSave(slotStoreNames[selectedSlot], 2);
						savePersonState(slotStoreNames[selectedSlot]);
						Unit.saveTasks(slotStoreNames[selectedSlot]);
						refreshSlotInfo();
					}
					if (active)
						saveChargeRecord();

				} else {

					if (previousState != 23) {

					}
					loadPersonState(screen, slotStoreNames[selectedSlot]);
					Unit.loadTasks(slotStoreNames[selectedSlot]);
					startScreen(-2, screen);
					Unit.dataReady = true;
					inSubMenu = false;
					if (active)
						loadChargeRecord();
				}

			}
			if (GameCanvas.isKeyPressed(16390)) {
				enterState(previousState);
				if (previousState == 23) {
					cursorIndex = saveMode ? 0 : 1;
				} else {
					cursorIndex = 1;
				}
			}

			break;
		case 22:
			screen.setColor(0xffffff);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			drawSkipButton("", screen, 1, 1);
			if (GameCanvas.isKeyPressed(32772))
				scrollOffset -= 5;
			else
				scrollOffset -= 2;

			if (scrollOffset < GameCanvas.height - scrollLines.length * 25
					- 40) {
				scrollOffset = GameCanvas.height - scrollLines.length * 25
						- 40;

			}

			if ((GameCanvas.isKeyPressed(16390)) || (GameCanvas.isKeyPressed(16388))) {

				// scrollLines is cleared here, which is why the loop below checks it for null in
				// this same frame.
				scrollLines = null;
				backgroundImage = null;
				rainNeedsInit = true;
				startScreen(-3, screen);
				chapter = 1;
				difficulty = 1;
				dialogOpen = false;
				Unit.rewardPagesEnabled = true;
				Unit.dataReady = true;
				encounterMenu = false;
			}
			if (backgroundImage != null)
				screen.drawImage(backgroundImage,
						GameCanvas.width / 2,
						backgroundImage.getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			screen.setColor(0x000000);
			if (scrollLines != null) {
				for (int i = 0; i < scrollLines.length; i++) {
					if (scrollOffset + (i * 25) > GameCanvas.height
							- 40
							|| (scrollOffset + (i * 25)) < 0) {
						continue;
					}
					screen.drawString(scrollLines[i], GameCanvas.centerX,
							scrollOffset + (i * 25), 17);
				}
			}
			break;
		
		case 23:
			if (!active) {
				cursorIndex = moveCursor(cursorIndex, 0, 5, 1);
			} else {
				cursorIndex = moveCursor(cursorIndex, 0, 6, 1);
			}

			drawScreen(screen, 3, 0, 0, false);

			// notice that saving is not allowed on this map
			if (active && confirmPending) {
				int top = 0;
				top = (GameCanvas.height - (UiRenderer.fontHeight * 3 + 40)) >> 1;
				UiRenderer.drawPanel(screen,
						0x6F4618, 0, top, GameCanvas.width,
						UiRenderer.fontHeight * 3 + 40,
						1);
				screen.setColor(0xFCFFB4);
				screen.drawString("对不起，当前地图不能保存", GameCanvas.centerX,
						top + 10, 17);
				screen.drawString("去商城购买即使存档", GameCanvas.centerX, top
						+ 20 + UiRenderer.fontHeight, 17);
				screen.drawString("即可永久随时随地存档", GameCanvas.centerX, top + 30
						+ (UiRenderer.fontHeight << 1), 17);

			}

			if ((GameCanvas.isKeyPressed(32772)) || (GameCanvas.isKeyPressed(16389))) {
				if (active && confirmPending) {
					confirmPending = false;
				} else {
					switch (cursorIndex) {
					case 0:
						if ((active
								&& !isValidItemId(currentLevel) && !autoSave)) {
							confirmPending = true;
						} else {
							saveMode = true;
							refreshSlotInfo();
							enterState(20);
						}
						break;
					case 1:
						saveMode = false;
						refreshSlotInfo();
						enterState(20);

						break;
					case 2:
						soundEnabled = !soundEnabled;
						if (!soundEnabled)
							stopTrack();
						else if (battleActive)
							playMusic(1, -1);
						else
							playLevelMusic();

						break;
					case 3:

						enterState(9);
						break;
					case 4:
						enterState(18);

						break;
					case 5:
						enterState(29);
						break;

					}
				}

			}

			if (GameCanvas.isKeyPressed(16390)) {
				confirmPending = false;
				enterState(7);
			}
			if (optionPending) {
				optionPending = false;
				switch (cursorIndex) {
				case 0:
					saveMode = true;
					refreshSlotInfo();
					enterState(20);
					break;
				case 1:
					saveMode = false;
					refreshSlotInfo();
					enterState(20);

					break;
				case 2:
					soundEnabled = !soundEnabled;
					if (!soundEnabled)
						stopTrack();
					else if (battleActive)
						playMusic(1, -1);
					else
						playLevelMusic();

					break;
				case 3:

					enterState(9);
					break;
				case 4:

					enterState(18);

					break;
				case 5:
					enterState(29);
					break;

				}
			}
			break;
		case 24:
			Unit.openChest(Unit.targetUnit);
			enterState(7);
			break;
		case 25:

			GameCanvas.fillScreen(0);
			screen.setColor(0xFFFFFF);
			screen.drawString("是否覆盖存档?", GameCanvas.centerX
					, GameCanvas.centerY, 17);

			screen.drawString(texts[18], 5, GameCanvas.height
					- GameCanvas.font.getHeight() - 3, 0);
			screen.drawString(texts[17], GameCanvas.width - 5, GameCanvas.height
					- GameCanvas.font.getHeight() - 3, 24);

			if (!GameCanvas.touchDisabled) {
				UiRenderer.setRect(UiRenderer.rect, GameCanvas.width
						- (UiRenderer.charWidth << 1) - (UiRenderer.charWidth >> 1), GameCanvas.height
						- UiRenderer.fontHeight, GameCanvas.width
						- (UiRenderer.charWidth << 1) - (UiRenderer.charWidth >> 1) + (UiRenderer.charWidth << 1),
						GameCanvas.height);
				if (GameCanvas.isTouched(UiRenderer.rect)) {
					currentState = 20;
				}
			}
			if ((GameCanvas.isKeyPressed(16389)) || (GameCanvas.isKeyPressed(32772))) {
				Unit.prepareSave(slotStoreNames[selectedSlot], 2);
				savePersonState(slotStoreNames[selectedSlot]);
				Unit.saveTasks(slotStoreNames[selectedSlot]);
				refreshSlotInfo();

				currentState = 20;
			} else if (GameCanvas.isKeyPressed(16390)) {

				currentState = 20;
			}

			break;

		case 26:
			drawShopMain(screen);
			break;
		case 27:
			subScreen.paint(screen);
			break;
		case 28:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("是否恢复游戏？", GameCanvas.width >> 1, GameCanvas.height >> 1, 33);
			screen.drawString("是", 4, GameCanvas.height - 2, 36);
			screen.drawString("否",
					GameCanvas.width - 4, GameCanvas.height - 2, 40);
			if (GameCanvas.isKeyPressed(16389)) {
				// Resuming restores resumeState and hands currentTrack to playMusic.
				currentState = resumeState;
				playMusic(currentTrack, -1);
			} else if (GameCanvas.isKeyPressed(16390)) {
				GameCanvas.running = false;
			}
			break;
		case 29:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("是否访问游戏频道", GameCanvas.width >> 1,
					(GameCanvas.height >> 1) - 10, 33);
			screen.drawString("并退出游戏？", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
			screen
					.drawString(texts[25], 4,
							GameCanvas.height - 2, 36);
			screen
					.drawString(texts[26],
							GameCanvas.width - 4, GameCanvas.height - 2, 40);
			if ((GameCanvas.isKeyPressed(16390))) {
				enterState(4);
			} else if ((GameCanvas.isKeyPressed(16389))) {
				try {
					GameMidlet.instance
							.platformRequest("http://portal.example/channel");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				GameCanvas.running = false;
			}
			break;
		case 30:
			screen.setColor(0x000000);
			screen.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			screen.setColor(0xffffff);
			screen.drawString("更多精彩游戏", GameCanvas.width >> 1,
					(GameCanvas.height >> 1) - 30, 17);
			screen.drawString("尽在游戏频道", GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
			screen.drawString("wap.channel.example", GameCanvas.width >> 1, (GameCanvas.height >> 1)
					+ 30, 17);
			screen.setColor(0xffffff);
			screen.drawString(texts[25], 3,
					GameCanvas.height - 1, 36);
			screen.drawString(texts[26],
					GameCanvas.width - 3, GameCanvas.height - 1, 40);
			if (GameCanvas.isKeyPressed(16390)) {
				GameCanvas.running = false;
			} else if (GameCanvas.isKeyPressed(16389)) {

				try {
					GameMidlet.instance
							.platformRequest("http://portal.example/channel");
				} catch (ConnectionNotFoundException ex) {
					ex.printStackTrace();
				}
				GameCanvas.running = false;
			}
			break;
		}
		// resumePending is checked after the switch, so the resume prompt in state 28 replaces whatever
		// state this frame ended in and shows on the next frame.
		if (resumePending) {
			currentState = 28;
			resumePending = false;
		}
		return true;

	}

    static int menuItemCount;
    static SpriteFrame unitIconSheet;
    static SpriteFrame portraitSheet0;
    static SpriteFrame portraitSheet1;
    static SpriteFrame portraitSheet2;
    static boolean extraFlag;
    static int startMode;
    static boolean actionPending2;
    static int textPosition;
    static int stepCount = 1;
    static int fps = 5;

	/**
	 * Starts a game: -3 resets the units, -2 restores from the save slot,
	 * -1 starts from the current map row.
	 */
	public static void startScreen(int stateId, Graphics g) {
     startMode = stateId;
     switch (startMode) {
     case -3:
        Unit.clearEvents();
        Unit.taskQueue.removeAllElements();
        cutsceneStep = 0;
        startMode = -1;
        break;
     case -2:
        if (Unit.loadSlot(slotStoreNames[selectedSlot], 2, 1,
              null)) {
           // From the loaded rewards, entry 1 gives the map row and entry 2 gives the level. If
           // loading fails, only emptySlotNotice is set and no state is entered.
           cutsceneStep = Unit.saveBuffer[1];
           // level
           BattleScene.currentLevel = Unit.saveBuffer[2];
           
           BattleScene.enterState(5);
        } else {
           emptySlotNotice = true;
        }
        break;
     }
     if (startMode == -1) {
        // mapData has a single row, so cutsceneStep must be 0 on this path.
        currentLevel = mapData[cutsceneStep][0];
		BattleScene.enterState(5);
	 }
	}
    public static void enterState(int state) {
       enterStateWithCursor(state, 0);
     }
     public static void enterStateWithCursor(int state, int cursor) {
        if (state == 14) {
           state = 5;
        }
        // The first entry into state 4 builds the UI actor and the portrait and font sprites
        // once; later entries reuse them because uiActor stays non-null.
        // itemIconSheet, unitIconSheet and dialogPanel are also kept if they already exist.
        if (state == 4) {
           if (uiActor == null) {
              uiActor = Renderer
                    .create(7, -1, 0, 0);
              uiSheet = uiActor.sheet;
              if (itemIconSheet == null) {
                 itemIconSheet = Renderer.create(5, -1, 0, 0).sheet;
              }
              if (unitIconSheet == null) {
                 unitIconSheet = Renderer.create(6, -1, 0, 0).sheet;
              }
              portraitSheet0 = sprites[Renderer
                    .sheetIndexOf(82)];
              loadImage(portraitSheet0.imageIndex);
              portraitSheet1 = sprites[Renderer
                    .sheetIndexOf(83)];
              loadImage(portraitSheet1.imageIndex);
              portraitSheet2 = sprites[Renderer
                    .sheetIndexOf(84)];
              loadImage(portraitSheet2.imageIndex);
              portraitSheet3 = sprites[Renderer
                    .sheetIndexOf(85)];
              loadImage(portraitSheet3.imageIndex);
              textList = new ItemList(128, uiSheet, textRenderers[0],
                    GameCanvas.font);
              if (dialogPanel == null) {
                 dialogPanel = new PagedText(20, 0,
                       GameCanvas.font);
              }
           }
        }
        // cursorIndex is set on every dispatch, before the state-specific work.
        cursorIndex = cursor;
        switch (state) {
        case 4:
           frameCounter = 0;
           menuEntryCount = 7;
           if (loadingBar == null) {
              loadingBar = GameCanvas.loadImage("/g2");
           }
           // State 5 drops the logo, so the title after playing loads it again.
           if (iconImage == null) {
              iconImage = GameCanvas.loadImage("/g1.png");
           }
           playMusic(0, -1);
           GameCanvas.activeTable = touchZoneTables[1];
           break;
        case 5:
           // Stop the music and reload only the base image
           stopTrack();
           loadingBar = null;
           iconImage = null;
           loadingBar = GameCanvas.loadImage("/g2");
           System.gc();
           frameCounter = -1;
           break;
        case 6:
           menuEntryCount = menuItemCount;
           break;
        case 7:
           Background.worldRunning = true;
           GameCanvas.activeTable = touchZoneTables[3];
           break;
        case 8:
           previousState = currentState;
           currentState = 8;
           Background.worldRunning = false;
           MainMenuScreen.init();
           break;
        case 9:
        case 10:
        case 14:
           layoutDirty = true;
           previousState = currentState;
           frameCounter = 0;
           GameCanvas.activeTable = touchZoneTables[2];
           break;
        case 11:
           // The best level is written only when it beats the stored bestLevel. It is saved as one
           // byte in saveHeader[0].
           if (bestLevel < currentLevel) {
              bestLevel = currentLevel;
              BattleScene.saveHeader[0] = (byte) bestLevel;
              GameCanvas.accessRecord(slotStoreNames[selectedSlot],
                    true, 1, BattleScene.saveHeader, 0, 1);
           }
           break;
        case 15:
           if (BattleScene.iconImage == null) {
              BattleScene.iconImage = GameCanvas.loadImage("/g1.png");
           }
        case 12:
        case 13:
        case 18:
        case 19:
           BattleScene.promptTextDirty = true;
           GameCanvas.activeTable = BattleScene.touchZoneTables[0];
           break;
        case 16:
           menuMode = 4;
           layoutDirty = true;
           BattleScene.actionPending2 = true;
           if (Unit.mapMode == 4) {
           }
           if (Unit.mapMode == 3) {
              MainMenuScreen.bagScreen = ItemBagScreen.getInstance();
           }
           break;
        case 20:
           BattleScene.previousState = BattleScene.currentState;
           BattleScene.selectedSlot = 0;
           break;
        case 21:
           menuMode = 0;
           layoutDirty = true;
           BattleScene.actionPending2 = true;
           BattleScene.textPosition = 0;
           BattleScene.menuEntryCount = 5;
           BattleScene.saveFileName = "";
           GameCanvas.activeTable = BattleScene.touchZoneTables[2];
           currentState = 8;
           Background.worldRunning = false;
           return;
        case 22:
           BattleScene.backgroundImage = GameCanvas.loadImage("/cg.png");
           BattleScene.scrollLines = Unit.splitLines(BattleScene.storyText[0]);
           break;
        case 23:
           Background.worldRunning = false;
           break;
        case 26:
           BattleScene.rowHeight = UiRenderer.fontHeight + 2;
           BattleScene.rowTop = (BattleScene.rowHeight + UiRenderer.margin)
                 * BattleScene.fps + UiRenderer.margin * 6;
           break;
        case 27:
           BattleScene.previousState = BattleScene.currentState;
           BattleScene.currentState = 8;
           Background.worldRunning = false;
           if (BattleScene.subScreen == null) {
              BattleScene.subScreen = TaskPanel.getInstance();
           }
           taskPanelFromMap = true;
        }
        if (BattleScene.inSubMenu && !BattleScene.isRecordSaved) {
           BattleScene.inSubMenu = false;
        }
        BattleScene.isRecordSaved = false;
        BattleScene.currentState = state;
        GameCanvas.flush();
     }
     public void moveCursorBy(int mode) {
        cursorIndex = moveCursor(cursorIndex, 0,
              menuEntryCount, mode);
     }
     /**
      * Reads all sound clips from the resource "/s.jsc".
      */
 	public void loadSoundData() {
	  DataInputStream dataInputStream = null;
	  try {
	     BattleScene.currentTrack = -1;
	     dataInputStream = new DataInputStream(
				getClass().getResourceAsStream("/s.jsc"));
	     final int size = dataInputStream.readShort() & 65535;
	     sounds = new Player[size];
	     soundData = new byte[size][];
	     dataInputStream.readInt();
	     for (int i = 0; i < size; i++) {
	        BattleScene.soundData[i] = new byte[soundLengths[i]];
	        dataInputStream.readFully(soundData[i]);
	     }
	     dataInputStream.close();
     } catch (Exception ex) {
     	ex.printStackTrace();
  }
	}
    static boolean layoutDirty;

    public static void playMusic(int track, int loopCount) {
       BattleScene.playMusicOrSound(track, false, loopCount);
     }

     static int rowHeight;

     public static void playLevelMusic() {
        // A negative entry in levelMusicTracks means that level plays no music.
        if (BattleScene.currentLevel < BattleScene.levelMusicTracks.length
              && BattleScene.levelMusicTracks[BattleScene.currentLevel] >= 0) {
           playMusic(BattleScene.levelMusicTracks[BattleScene.currentLevel],
                 -1);
        }
     }

     /**
	 * Play sounds/music
	 * @param track sound index
	 * @param loopCount loop count
	 */
    public static void playMusicOrSound(int track, boolean b, int loopCount) {
        if (!BattleScene.soundEnabled) {
           return;
        }
        try {
           if (track == BattleScene.currentTrack && sounds[track] != null) {
              if (sounds[track].getState() == 400) {
                 return;
              }
              sounds[track].setLoopCount(loopCount);
              sounds[track].start();
              return;
           }
           stopTrack();
           if (BattleScene.currentTrack >= 0 && sounds[BattleScene.currentTrack]
                 != null) {
              sounds[BattleScene.currentTrack].close();
           }
           final ByteArrayInputStream inputStream = new ByteArrayInputStream(
                 soundData[track]);
           String type;
           if (track <= 4) {
              type = "audio/midi";
           } else {
              type = "audio/x-wav";
           }
           sounds[track] = Manager.createPlayer(inputStream, type);
           sounds[track].realize();
           sounds[track].setLoopCount(loopCount);
           sounds[track].start();
           BattleScene.currentTrack = track;
           inputStream.close();
        } catch (Exception ex) {
           ex.printStackTrace();
        }
     }

     public static void stopTrack() {
        if (BattleScene.currentTrack < 0) {
           return;
        }
        try {
           sounds[BattleScene.currentTrack].stop();
        } catch (Exception ex) {
        }
     }

     /**
      * Draws the controls help text, scrolling it when it does not fit.
      */
     public static void drawHelpText(Graphics g) {
        String[] ss = { "操作说明:", "控制移动：导航方向键或2/4/6/8", "确定键：数字键5或导高中键 ，对话/",
              "右软件：系统键，返回", "左软件：属性键，确认" };
        int realMaxChar = helpTextRect[2] / g.getFont().stringWidth("我");
        int lineCount = 0;
        g.setClip(helpTextRect[0], helpTextRect[1], helpTextRect[2], helpTextRect[3]);
        for (int index = 0; index < ss.length; index++) {
           int drawLineCount = ss[index].length() / realMaxChar
                 + (ss[index].length() % realMaxChar == 0 ? 0 : 1);
           for (int lineIndex = 0; lineIndex < drawLineCount - 1; lineIndex++) {
              g.drawSubstring(ss[index], lineIndex
                    * realMaxChar, realMaxChar, helpTextRect[0], helpTextScrollY
                    + (lineCount + lineIndex)
                    * (g.getFont().getHeight() + 1),
                    0);
           }
           g.drawSubstring(ss[index], (drawLineCount - 1) * realMaxChar,
                 ss[index].length() - (drawLineCount - 1) * realMaxChar, helpTextRect[0],
                 helpTextScrollY + (lineCount + drawLineCount - 1)
                       * (g.getFont().getHeight() + 1), 0);
           lineCount += drawLineCount;
        }
        if (lineCount * (g.getFont().getHeight() + 1) > helpTextRect[3]) {
           helpTextScrollY -= 3;
           if (helpTextScrollY <= (-helpTextRect[3])) {
              helpTextScrollY = helpTextRect[1];
           }
        } else {
           helpTextScrollY = helpTextRect[1];
        }

     }

    public static void drawScreen(Graphics graphics, int screen, int offsetX, int offsetY, boolean redraw) {
        switch (screen) {
            case 0:
                GameCanvas.resetClip(graphics);
                // listBounds holds the list box as x, y, width and height. It is recomputed only once
                // each time layoutDirty is set.
                if (layoutDirty == true) {
                    listBounds[0] = 20;
                    listBounds[1] = 40;
                    listBounds[2] = GameCanvas.width - 40 / 2;
                    listBounds[3] = GameCanvas.height - 100;
                    layoutDirty = false;

                    buildItemList(listBounds, screen);

                }

                graphics.setColor(0xffff00);
                graphics.setColor(0x502105);
                drawHelpText(graphics);

                break;
            case 1:
                GameCanvas.resetClip(graphics);
                if (layoutDirty == true) {
                    listBounds[0] = 20;
                    listBounds[1] = 40;
                    listBounds[2] = GameCanvas.width - 40 / 2;
                    listBounds[3] = GameCanvas.height - 100;
                    layoutDirty = false;

                    buildItemList(listBounds, screen);

                }

                graphics.setColor(0xffff00);
                graphics.setColor(0x502105);

                SmsPayManager.getInstance().drawInfo(graphics);
                break;
            case 2:
                Background.drawBackground(graphics);

                int n = 135 + 27;
                int n1 = 147 + 39;
                int sx = GameCanvas.centerX;
                int sy = GameCanvas.centerY - (n1 >> 1) + 25;
                int n4 = 12 + GameCanvas.font.getHeight();
                int i=0;

                UiRenderer.drawWindowFrame(graphics, GameCanvas.centerX - (n >> 1) - 10, GameCanvas.centerY - ((40 + 5 * n4) >> 1) - 27, n + 10 * 2, (40 + 5 * n4) + 54);
                UiRenderer.drawPanel(graphics, 0, GameCanvas.centerX - (n >> 1), GameCanvas.centerY - ((40 + 5 * n4) >> 1), n, (40 + 5 * n4), 4);

                for (n = 162 - 13 * 2, i = 0; i < 5; i++) {
                    if (cursorIndex == i) {
                        UiRenderer.drawButton(graphics, "", (sx - ((n) / 2)), sy + (i * n4) - 3, n, n4 - 6, 8);
                        graphics.setColor(0x502105);
                        // Labels come from texts[10] to [14]. Row 2 also shows a suffix
                        // that depends on soundEnabled.
                        graphics.drawString(texts[(10 + i)] + ((i == 2) ? soundEnabled ? "\u5f00" : "\u5173" : ""), sx, sy + (n4 * i), 0x10 | 0x1);
                        uiSheet.drawFrameRef(graphics, 1, (GameCanvas.centerX - 50), (sy + (n4 * i) - (20) / 2), true);
                        uiSheet.drawFrameRef(graphics, 1, (GameCanvas.centerX + 50), (sy + (n4 * i) - (20) / 2), false);
                    } else {
                        UiRenderer.drawButton(graphics, "", (sx - ((n) / 2)), sy + (i * n4) - 3, n, n4 - 6, 7);
                        graphics.setColor(0xeac155);
                        graphics.drawString(texts[(10 + i)] + ((i == 2) ? soundEnabled ? "\u5f00" : "\u5173" : ""), sx, sy + (n4 * i), 0x10 | 0x1);

                    }
                }
                if (GameCanvas.touchDisabled == false) {
                    for (i = 0; i < 5; i++) {
                        UiRenderer.setRect(UiRenderer.rect, (sx - ((n) / 2)), (sy + (i * n4) - 3), (sx - ((n) / 2)) + n, sy + (i * n4) - 3 + (n4 - 6));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            if (cursorIndex != i) {
                                cursorIndex = i;
                            } else {
                                optionPending = true;
                            }
                        }
                    }
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2), GameCanvas.height - UiRenderer.fontHeight, ((GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2) + (UiRenderer.charWidth * 2)), GameCanvas.height);
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        enterState(7);
                    }
                }
                break;
            case 3:{
                Background.drawBackground(graphics);

                int k=0;
                int n2 = 135 + 27;
                int n3 = 220;
                int sx2 = GameCanvas.centerX;
                int sy2 = GameCanvas.centerY - (n3 >> 1) + 25;
                int n6 = 12 + GameCanvas.font.getHeight();

                UiRenderer.drawWindowFrame(graphics, GameCanvas.centerX - (n2 >> 1) - 10, GameCanvas.centerY - ((40 + 5 * n6) >> 1) - 27, n2 + 10 * 2, (5 * n6 + 10) + 54);
                UiRenderer.drawPanel(graphics, 0, GameCanvas.centerX - (n2 >> 1), GameCanvas.centerY - ((40 + 5 * n6) >> 1), n2, (5 * n6) + 10, 4);

                for (k = 0, n2=162 - 13 * 2; k < ((active) ? (5) : (5)); k++) {
                    if (cursorIndex == k) {
                        UiRenderer.drawButton(graphics, "", (sx2 - ((n2) / 2)), sy2 + (k * n6) - 10, n2, n6 - 6, 8);
                        graphics.setColor(0xffffff);
                        graphics.drawString(texts[(10 + k)] + ((k == 2) ? soundEnabled ? "\u5f00" : "\u5173" : ""), sx2, -7 + sy2 + (n6 * k), 0x10 | 0x1);
                        uiSheet.drawFrameRef(graphics, 1, (GameCanvas.centerX - 50), sy2 + (n6 * k) - 17, true);
                        uiSheet.drawFrameRef(graphics, 1, (GameCanvas.centerX + 50), sy2 + (n6 * k) - 17, false);
                    } else {
                        UiRenderer.drawButton(graphics, "", (sx2 - ((n2) / 2)), sy2 + (k * n6) - 10, n2, n6 - 6, 7);
                        graphics.setColor(0xffffff);
                        graphics.drawString(texts[(10 + k)] + ((k == 2) ? soundEnabled ? "\u5f00" : "\u5173" : ""), sx2, -7 + sy2 + (n6 * k), 0x10 | 0x1);

                    }
                }
                if (GameCanvas.touchDisabled == false) {
                    for (k = 0; k < ((active) ? (5) : (5)); k++) {
                        UiRenderer.setRect(UiRenderer.rect, (sx2 - ((n2) / 2)), (sy2 + (k * n6) - 3), (sx2 - ((n2) / 2)) + n2, sy2 + (k * n6) - 3 + (n6 - 6));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            if (cursorIndex != k) {
                                cursorIndex = k;
                            } else {
                                optionPending = true;
                            }
                        }
                    }
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2), GameCanvas.height - UiRenderer.fontHeight, ((GameCanvas.width - UiRenderer.charWidth * 2 - UiRenderer.charWidth / 2) + (UiRenderer.charWidth * 2)), GameCanvas.height);
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        enterState(7);
                    }
                }
                break;
            }

            case 4:
                Background.drawBackground(graphics);
                int y = 30;

                int h = 100;

                UiRenderer.drawWindowFrame(graphics, UiRenderer.offsetX - 7 - 15, UiRenderer.offsetY, 244, 220);
                UiRenderer.drawPanel(graphics, 0x6f4618, UiRenderer.offsetX - 15, UiRenderer.offsetY + 26, 230, 168, 4);

                int headerHeight = 40;
                graphics.setColor(0x502105);
                // The title is chosen by Unit.mapMode, counting from texts[45].
                graphics.drawString(texts[(45 + Unit.mapMode)], GameCanvas.centerX, y + (headerHeight >> 1) + 30, 0x10 | 0x1);

                int m = 3;
                if (layoutDirty == true) {

                    listBounds[0] = ((GameCanvas.width - 200 - 30) >> 1);
                    listBounds[1] = y + headerHeight;
                    listBounds[2] = 230;
                    listBounds[3] = m * GameCanvas.font.getHeight();
                    layoutDirty = false;

                }

                if (GameCanvas.isKeyPressed(0x8000) != false) {
                    if (exitRequested == false) {
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;

                            --listScroll;
                            if (listScroll < 0) {
                                // Moving up past the first item wraps to the last page with the
                                // cursor on its bottom row. With 8 items that is offset 5, row 2,
                                // which is item 7. A list shorter than a page keeps offset 0 and
                                // puts the cursor on its last item.
                                listScroll = GameData.shopItems[Unit.mapArg].length - m;
                                listCursor = 2;
                                if (listScroll < 0) {
                                    listCursor += listScroll;
                                    listScroll = 0;
                                }
                            }
                        }
                        resetScroll();
                    }
                }

                if (GameCanvas.isKeyPressed(0x8001) != false) {
                    if (exitRequested == false) {
                        listCursor++;
                        if (listCursor > GameData.shopItems[Unit.mapArg].length - 1) {
                            listCursor = GameData.shopItems[Unit.mapArg].length - 1;

                        } else if (listCursor > m - 1) {

                            listCursor = m - 1;
                            if ((listScroll + listCursor) < GameData.shopItems[Unit.mapArg].length - 1) {
                                ++listScroll;
                            } else {
                                listScroll = 0;
                                listCursor = 0;
                            }
                        }
                        resetScroll();
                    }
                }

                drawFrame(graphics, listBounds[0], listBounds[1], listBounds[2], listBounds[3] + 50, 13352821, 3);
                drawFrame(graphics, listBounds[0], listBounds[1] + listBounds[3] + 50, listBounds[2], GameCanvas.height - listBounds[1] - listBounds[3] - 80, 13352821, 3);

                int temp2 = 0;
                if (GameData.shopItems[Unit.mapArg].length > m) {

                    for (temp2 = 0; temp2 < m; temp2++) {

                        if (temp2 == listCursor) {
                            UiRenderer.drawButton(graphics, "", (listBounds[0] + 10), ((listBounds[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), listBounds[2] - 34,
                                    GameCanvas.font.getHeight() + 5, 6);

                        } else {
                            UiRenderer.drawButton(graphics, "", (listBounds[0] + 10), ((listBounds[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), listBounds[2] - 34,
                                    GameCanvas.font.getHeight() + 5, 9);

                        }
                        graphics.setColor(0x502105);

                        // Each item takes 14 consecutive entries in itemData. Offset 6 is the name
                        // index into texts, 7 the description index, 9 the base price and
                        // 11 the effect frame.
                        byte item = GameData.shopItems[Unit.mapArg][temp2 + listScroll];
                        graphics.drawString(texts[GameData.itemData[item * 14 + 6]], (listBounds[0] + 35), ((32 + listBounds[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 10))), 0x00 | 0x00);

                        if (bonusActive) {
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 11 + "\u4e24", ((listBounds[0]) +
                                            (listBounds[2]) - 30),
                                    ((32 + listBounds[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 10))), 0x10 | 0x08);
                        } else {
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 10 + "\u4e24", ((listBounds[0]) +
                                            (listBounds[2]) - 30),
                                    ((32 + listBounds[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 10))), 0x10 | 0x08);
                        }
                        itemIconSheet.drawFrameRef(graphics, GameData.itemData[item * 14 + 11], listBounds[0] + 15, ((34 + listBounds[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 10))), false);

                    }
                    UiRenderer.drawScrollBar(graphics, (listBounds[0] + listBounds[2] - 20), 30 + listBounds[1], listBounds[3] + 26, listScroll, GameData.shopItems[Unit.mapArg].length - m, 1);
                } else {
                    for (temp2 = 0; temp2 < GameData.shopItems[Unit.mapArg].length; temp2++) {
                        if (temp2 == listCursor) {
                            graphics.setColor(0xff0000);
                        } else {
                            graphics.setColor(0x000000);

                        }

                        byte item = GameData.shopItems[Unit.mapArg][temp2 + listScroll];
                        graphics.drawString(texts[GameData.itemData[item * 14 + 6]], (listBounds[0] + 35), ((32 + listBounds[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 5))), 0x00 | 0x00);
                        if (bonusActive) {

                            graphics.drawString(GameData.itemData[item * 14 + 9] * 11 + "\u4e24", ((listBounds[0]) +
                                            (listBounds[2]) - 30),
                                    ((32 + listBounds[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 5))), 0x10 | 0x08);
                        } else {
                            graphics.drawString(GameData.itemData[item * 14 + 9] * 10 + "\u4e24", ((listBounds[0]) +
                                            (listBounds[2]) - 30),
                                    ((32 + listBounds[1]) + (temp2 *
                                            (GameCanvas.font.getHeight() + 5))), 0x10 | 0x08);
                        }
                        itemIconSheet.drawFrameRef(graphics, GameData.itemData[item * 14 + 11], listBounds[0] + 15, ((32 + listBounds[1]) + (temp2 *
                                (GameCanvas.font.getHeight() + 5))), false);

                    }

                }
                graphics.setColor(0x502105);

                UiRenderer.drawButton(graphics, Unit.gold + "", GameCanvas.centerX - 15,
                        GameCanvas.height - ((GameCanvas.height - 220) >> 1) - 20, 40 * 2 - UiRenderer.glyphWidth *
                                2, UiRenderer.glyphHeight - 2, 1);
                uiSheet.drawFrameRef(graphics, 26, GameCanvas.centerX - 40, GameCanvas.height - ((GameCanvas.height - 220) >> 1) - 20, false);

                UiRenderer.drawPanel(graphics, 0xCB9940, (listBounds[0] + 10),
                        (listBounds[1] + listBounds[3] + 60), (listBounds[2] - 20), (GameCanvas.height - listBounds[1] - listBounds[3] - 145), 1);

                // description of the selected item
                byte item = GameData.shopItems[Unit.mapArg][listCursor + listScroll];

                drawWrappedText(graphics, texts[GameData.itemData[item * 14 + 7]], listBounds[0] + 20, listBounds[1] + listBounds[3] + 60 + 5, listBounds[2] - 55, GameCanvas.height - listBounds[1] - listBounds[3] - 145 - 10, 0x502105, false);

                // quantity popup
                if (exitRequested != false) {
                    int b = 130;
                    int c = GameCanvas.font.getHeight() * 3 + 10 * 2;

                    UiRenderer.drawPanel(graphics, 0xfcffb4, GameCanvas.centerX - (b >> 1),
                            GameCanvas.centerY - (c >> 1), b, c, 1);
                    graphics.setColor(0x1e1501);
                    graphics.drawString(texts[GameData.itemData[item * 14 + 6]], GameCanvas.centerX,
                            GameCanvas.centerY - (c >> 1) + 5, 0x10 | 0x1);

                    if (bonusActive) {

                        totalPrice = GameData.itemData[item * 14 + 9] * buyQuantity * 11;
                    } else {

                        totalPrice = GameData.itemData[item * 14 + 9] * buyQuantity * 10;
                    }
                    graphics.drawString("\u603b\u4ef7\uff1a" + totalPrice, GameCanvas.centerX, GameCanvas.centerY - (c >> 1) +
                            5 + GameCanvas.font.getHeight() * 2 + 10, 0x10 | 0x1);
                    graphics.setColor(0x6f4618);
                    graphics.fillRect(GameCanvas.centerX - ((b - 60) >> 1), GameCanvas.centerY - (c >> 1) +
                            5 + GameCanvas.font.getHeight() + 2, (b - 60), GameCanvas.font.getHeight() + 4);
                    graphics.setColor(0xfff799);
                    graphics.drawString(buyQuantity + "", GameCanvas.centerX, GameCanvas.centerY - (c >> 1) + 5 +
                            GameCanvas.font.getHeight() + 4, 0x10 | 0x1);

                    uiSheet.drawFrameRef(graphics, 4, GameCanvas.centerX - ((b - 60) >> 1) - 14, GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, false);
                    uiSheet.drawFrameRef(graphics, 4, GameCanvas.centerX + ((b - 60) >> 1) + 14, GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, true);
                    // Fills arrowFrameBounds with the size of arrow frame 4. Its [2] and [3] size
                    // the touch rectangles below, so this must run before them.
                    uiSheet.computeBounds(arrowFrameBounds, 4);

                    buyQuantity = (byte) moveCursor(buyQuantity, 1, 11, 2);
                    if (GameCanvas.touchDisabled == false) {

                        UiRenderer.setRect(UiRenderer.rect, (GameCanvas.centerX - ((b - 60) >> 1) - 14), GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, (GameCanvas.centerX - ((b - 60) >> 1) - 14) + arrowFrameBounds[2], GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6 + arrowFrameBounds[3]);
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            --buyQuantity;
                            if (buyQuantity < 1) {
                                buyQuantity = 1;
                            }
                        }

                        UiRenderer.setRect(UiRenderer.rect, (GameCanvas.centerX + ((b - 60) >> 1)), GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6, GameCanvas.centerX + ((b - 60) >> 1) + arrowFrameBounds[2], GameCanvas.centerY - (c >> 1) + 5 + GameCanvas.font.getHeight() + 6 + arrowFrameBounds[3]);
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            ++buyQuantity;
                            if (buyQuantity > 10) {
                                buyQuantity = 10;
                            }
                        }

                    }
                }

                if (GameCanvas.touchDisabled == false) {
                    if (exitRequested == false) {
                        for (temp2 = 0; temp2 < m; temp2++) {
                            UiRenderer.setRect(UiRenderer.rect, (listBounds[0] + 10), ((listBounds[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))), (listBounds[0] + 10) + listBounds[2] -
                                    34, ((listBounds[1] + 30) + (temp2 *
                                    (GameCanvas.font.getHeight() + 10))) + GameCanvas.font.getHeight() + 5);
                            if (GameCanvas.isTouched(UiRenderer.rect)) {
                                if (temp2 != listCursor) {
                                    listCursor = temp2;
                                } else {
                                    exitRequested = true;
                                }

                            }
                        }
                        listScroll = UiRenderer.getTouchedIndex((listBounds[0] + listBounds[2] - 20), 30 + listBounds[1], listBounds[3] + 26, listScroll, GameData.shopItems[Unit.mapArg].length - m);
                    }
                    // confirm button
                    UiRenderer.setRect(UiRenderer.rect, 20, (UiRenderer.offsetY + 220 - 20), 40,
                            (UiRenderer.offsetY + 220));
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        // As with the keys, the first press opens the quantity popup and the next
                        // one buys. totalPrice is only refreshed while the popup is
                        // drawn above. A purchase deducts that total from Unit.gold and then
                        // resets the quantity to 1.
                        if (exitRequested == false) {
                            exitRequested = true;
                        } else if (totalPrice > Unit.gold) {
                            showMessage("\u94f6\u4e24\u4e0d\u8db3!");

                        } else {
                            exitRequested = !exitRequested;

                            Unit.gold -= totalPrice;
                            Unit.changeItemCount(GameData.shopItems[Unit.mapArg][listCursor + listScroll], buyQuantity);
                            buyQuantity = 1;
                        }

                    }
                    // back button
                    UiRenderer.setRect(UiRenderer.rect, (GameCanvas.width - 40), (UiRenderer.offsetY + 220 - 20),
                            GameCanvas.width - 20, (UiRenderer.offsetY + 220));
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        if (exitRequested != false) {
                            buyQuantity = 1;
                            exitRequested = false;

                            return;
                        }
                        if (bonusActive != false) {
                            bonusActive = false;
                            dialogType = 5;
                            listCursor = 0;
                            dialogShown = true;
                            enterState(7);
                            return;
                        }
                        Background.worldRunning = true;
                        listCursor = 0;
                        listScroll = 0;

                        enterState(7);
                    }
                }
                break;
            default:
                break;

        }
    }

    static int displayMode;
    static String subtitleText;
    static int subtitleWidth;
    static int subtitleX;
    static int dialogItemOffset;
    static int[] dialogBounds = new int[6];
    static int shopItemId;
    static int error_code;
    static boolean waiting;
    static boolean resetSelection;
    static int gridColumn = 1;
    static int gridOriginX = 0;
    static int gridOriginY = 0;

    public void paintBattleList(Graphics g, int menuState) {
        switch (menuState) {
            case 0:
            case 1:
                Background.drawBackground(g);
                int panelW = 160;
                int panelH = 220;
                int panelX = GameCanvas.centerX - (panelW >> 1);
                int panelY = GameCanvas.centerY - (panelH >> 1);
                int visible = 4;
                int rowH = GameCanvas.font.getHeight() + 10;

                UiRenderer.drawPanel(g, 13343040, panelX + 10, panelY + 10 + visible * rowH, panelW - 20, panelH - 30 - visible * rowH, 1);

                if (GameCanvas.isKeyPressed(32768)) {
                    listCursor--;
                    if (listCursor < 0) {
                        listCursor = 0;
                        if (listScroll > 0) listScroll--;
                    }
                }
                if (GameCanvas.isKeyPressed(32769)) {
                    listCursor++;
                    // listCursor is the row within the 4 visible rows, and listScroll is the
                    // first entry shown. The entry under the cursor is listScroll + listCursor.
                    int maxIndex = menuState == 0 ? (castingUnit.stats[37] - 1) : (castingUnit.skillList[0] - 1);
                    if (listCursor > maxIndex) {
                        listCursor = maxIndex;
                    } else if (listCursor > visible - 1) {
                        listCursor = visible - 1;
                        int total = menuState == 0 ? (castingUnit.stats[37] - 1) : (castingUnit.skillList[0] - 1);
                        if (listScroll + listCursor < total) {
                            listScroll++;
                        }
                    }
                }

                if (!GameCanvas.touchDisabled) {
                    for (int i = 0; i < visible; i++) {
                        UiRenderer.setRect(UiRenderer.rect, panelX + 30, panelY + 5 + i * rowH,
                                (panelX + 30 + panelW - 60), (panelY + 5 + i * rowH + rowH - 4));
                        if (GameCanvas.isTouched(UiRenderer.rect)) {
                            if (i == listCursor) {
                                switch (menuMode) {
                                    case 0:
                                    case 1: {
                                        targetsTeam1 = GameData.skillData[listScroll][5] == 1;
                                        skillOrItemId = menuMode == 0 ? (int) castingUnit.stats[38 + listScroll + listCursor] : (int) castingUnit.skillList[1 + listScroll + listCursor];
                                        short skillOwner = menuMode == 0 ? castingUnit.stats[37] : castingUnit.skillList[0];
                                        int reserved = 0;
                                        int mpCost = GameData.skillData[skillOrItemId][6] + castingUnit.stats[0] * 5 - 5;

                                        if (castingUnit.getStat(13) >= mpCost && skillOwner != 0) {
                                            listScroll = 0;
                                            listCursor = 0;
                                            targetSide = GameData.skillData[skillOrItemId][5] == 1 ? 1 : 0;
                                            targetIndex = Unit.findFirstAlive(targetSide, false);
                                            battleState = 6;
                                            enterState(7);
                                            if (targetSide == 1) {
                                                uiActor.setAnimation(25, 15);
                                            } else {
                                                uiActor.setAnimation(24, 15);
                                            }
                                        }
                                        if (castingUnit.getStat(13) < mpCost && skillOwner != 0) {
                                            BattleScene.showMessage("魔法值不足!");
                                        }
                                        break;
                                    }
                                    case 2: {
                                        uiActor.setAnimation(24, 15);
                                        skillOrItemId = ItemGrid.getSelectedItem();
                                        if (skillOrItemId != 0) {
                                            battleState = 12;
                                            enterState(7);
                                            targetIndex = Unit.findFirstAlive(0, false);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else if (i != listCursor) {
                                if (i < castingUnit.stats[37]) {
                                    listCursor = i;
                                }
                            }
                        }
                    }
                }
                UiRenderer.drawPanel(g, 7292440, panelX + 10, panelY - 5, panelW - 20, rowH * visible + 15, 4);

                for (int i = 0; i < visible; i++) {
                    if (i == listCursor) {
                        UiRenderer.drawButton(g, "", panelX + 30, panelY + 5 + i * rowH, panelW - 60, rowH - 4, 8);
                    } else {
                        UiRenderer.drawButton(g, "", panelX + 30, panelY + 5 + i * rowH, panelW - 60, rowH - 4, 7);
                    }
                }
                g.setColor(0xFFFFFF);
                int buttonCount = menuState == 0 ? castingUnit.stats[37] : castingUnit.skillList[0];
                // When there are more entries than rows, the window starts at listScroll.
                // Otherwise every entry is drawn from the top.
                if (buttonCount > visible) {
                    for (int i = 0; i < visible; i++) {
                        short skillId = menuState == 0 ? castingUnit.stats[38 + i + listScroll] : castingUnit.skillList[1 + i + listScroll];
                        g.drawString(texts[GameData.skillData[skillId][0]], GameCanvas.centerX, panelY + 7 + i * rowH, 17);
                    }
                } else {
                    short skillOwner = menuState == 0 ? castingUnit.stats[37] : castingUnit.skillList[0];
                    for (int i = 0; i < skillOwner; i++) {
                        short skillId = menuState == 0 ? castingUnit.stats[38 + i] : castingUnit.skillList[1 + i];
                        g.drawString(texts[GameData.skillData[skillId][0]], GameCanvas.centerX, panelY + 7 + i * rowH, 17);
                    }
                }
                short selectedSkill = menuState == 0 ? castingUnit.stats[38 + listCursor + listScroll] : castingUnit.skillList[1 + listCursor + listScroll];
                int cost = GameData.skillData[selectedSkill][6] + castingUnit.stats[0] * 2;
                short owner = menuState == 0 ? castingUnit.stats[37] : castingUnit.skillList[0];
                if (owner != 0) {
                    drawWrappedText(g, (texts[GameData.skillData[selectedSkill][2]] + "。魔法消耗：" + cost), panelX + 16, panelY + 23 + visible * rowH, panelW - 30, panelH - 50 - visible * rowH, 5251333, false);
                }
                break;
            case 2:
                Background.drawBackground(g);
                ItemGrid.paint(g);
                ItemGrid.handleInput();
                break;
            default:
                break;
        }
    }

    public static void buildItemList(int[] ids, int mode) {
        textList.setBoundsFromArray(ids, 27);
        textList.reset();
        textList.vCentered = false;
        Unit unitRef = Unit.getUnit(0, battleIndex);
        switch (mode) {
            case 5:
                textList.textOnly = false;
                // The stock list starts at 1, so inventory slot 0 is never listed. Each item
                // occupies 14 shorts in GameData.itemData, with its type in column 8.
                for (int i = 1; i < Unit.itemCounts.length; i++) {
                    if (Unit.itemCounts[i] > 0 && GameData.itemData[(i * 14) + 8] != 5) {
                        textList.addEntry(i * 14, Unit.itemCounts[i]);
                    }
                }
                break;
            case 4:
                textList.textOnly = false;
                for (int i = 0; i < GameData.shopItems[Unit.mapArg].length; i++) {
                    textList.addEntry(GameData.shopItems[Unit.mapArg][i] * 14, -1);
                }
                break;
            case 6:
                textList.textOnly = false;
                for (int i = 0; i < unitRef.stats[37]; i++) {
                    textList.addEntry(unitRef.stats[38 + i] * 14, -2);
                }
                break;
            case 7:
                textList.textOnly = false;
                for (int i = 0; i < Unit.itemCounts.length; i++) {
                    if (Unit.itemCounts[i] > 0 && GameData.itemData[(i * 14) + 8] == 3) {
                        textList.addEntry(i * 14, Unit.itemCounts[i]);
                    }
                }
                break;
            case 0:
            case 1:
                textList.vCentered = true;
                textList.alignFlags = 17;
                textList.setMarker('+');
                textList.addText(texts[mode == 0 ? 31 : 32]);
                break;
            case 10:
                textList.vCentered = true;
                textList.alignFlags = 17;
                break;
            case 11:
                textList.vCentered = true;
                textList.setMarker('+');
                break;
            default:
                break;
        }
        textList.layout();
        if (!((mode >= 0 && mode <= 11) || mode == 2)) {
            textList.selectItem(resetSelection ? 0 : textList.getSelected());
            BattleScene.updateItemTip(textList);
        } else {
            textList.scrollY = 0;
            textList.selectItem(0);
        }
    }

    public static void drawSkipButton(String label, Graphics g, int x, int y) {
        drawFrame(g, GameCanvas.width - UiRenderer.charWidth * 2 - 10, GameCanvas.height - UiRenderer.fontHeight - 6, UiRenderer.charWidth * 2 + 10, UiRenderer.fontHeight, 15920805, 1);
        g.setColor(0);
        g.drawString("跳过", GameCanvas.width - 5, GameCanvas.height - GameCanvas.font.getHeight() - 6, 24);
    }

    public static void drawSoftKeyButtons(Graphics g) {
        uiSheet.computeBounds(panelBounds, 2);
        uiSheet.drawFrameRef(g, 2, 0, GameCanvas.height - panelBounds[3], false);
        uiSheet.drawFrameRef(g, 3, GameCanvas.width - panelBounds[2], GameCanvas.height - panelBounds[3], false);
    }

    public static void scrollList(PagedText list) {
        if (GameCanvas.isKeyPressed(32768)) {
            list.scrollBy(-4);
        } else if (GameCanvas.isKeyPressed(32769)) {
            list.scrollBy(4);
        }
    }

    // Builds the description line of the selected item and measures its width.
    public static void updateItemTip(PagedText panel) {
        int selectedIndex = panel.getSelected();
        if (selectedIndex == -1) {
            subtitleText = "";
        } else {
            int itemOffset;
            short nameId;
            short slotType;
            if (panel.pad != 0) {
                itemOffset = panel.getCell(selectedIndex, 0);
                nameId = GameData.itemData[itemOffset + panel.pad * 10 + 7];
                slotType = GameData.itemData[itemOffset + 8];
            } else {
                itemOffset = panel.getCell(selectedIndex, 0);
                nameId = GameData.itemData[itemOffset + 7];
                slotType = GameData.itemData[itemOffset + 8];
            }

            String suffix = "";
            switch (slotType) {
                case -2:
                case -1:
                    suffix = " 消耗真气:" + GameData.itemData[itemOffset + 9];
                    break;
                case 0:
                    suffix = " 暴击率:+" + GameData.itemData[itemOffset + 10] + " 暴击:+" + GameData.itemData[itemOffset + 11] + " 攻击:+" + GameData.itemData[itemOffset + 2] + " 价格:" + GameData.itemData[itemOffset + 9];
                    break;
                case 1:
                    suffix = " 防御:+" + GameData.itemData[itemOffset + 3] + " 价格:" + GameData.itemData[itemOffset + 9];
                    break;
                case 2:
                    suffix = " 防御力:+" + GameData.itemData[itemOffset + 3] + " 价格:" + GameData.itemData[itemOffset + 9];
                    break;
                case 3:
                    if (GameData.itemData[itemOffset + 0] > 0) {
                        suffix += " 血:+" + GameData.itemData[itemOffset + 0];
                    }
                    if (GameData.itemData[itemOffset + 1] > 0) {
                        suffix += "  真气:+" + GameData.itemData[itemOffset + 1];
                    }
                    suffix += " 价格:" + GameData.itemData[itemOffset + 9];
                    break;
                default:
                    break;
            }
            BattleScene.subtitleText = nameId == -1 ? "" : (texts[nameId] + suffix);
        }

        int length = BattleScene.subtitleText.length();
        BattleScene.subtitleWidth = 0;
        for (int i = 0; i < length; i++) {
            BattleScene.subtitleWidth = BattleScene.subtitleWidth + GameCanvas.font.charWidth(BattleScene.subtitleText.charAt(i));
        }
        BattleScene.subtitleX = 0;
    }

    public static void showMenuDialog(int type, int value, int sending) {
        int n = 0;
        dialogItemOffset = value;
        while (n < menuDialogRows[type].length) {
            BattleScene.dialogLines[n >> 1] = texts[menuDialogRows[type][n]];
            BattleScene.dialogLineTypes[n >> 1] = (byte) menuDialogRows[type][n + 1];
            n += 2;
        }
        BattleScene.showDialog(n >> 1, sending >= 0 ? texts[sending] : null, 0, type == 1 || type == 2, type);
        if (type == 5) {
            // With centerX 160, centerY 120 and gridCellPitch 35, gridOriginX is 107 and gridOriginY is 73:
            // the grid's rows stand at 108, 143 and 178, over the battle field.
            BattleScene.gridOriginX = GameCanvas.centerX - gridCellPitch - 18;
            BattleScene.gridOriginY = GameCanvas.centerY - gridCellPitch - 12;
            BattleScene.gridColumn = 1;
            BattleScene.gridRow = 1;
        }
    }

    public static void showDialog(int nLine, String title, int bgColor, boolean picksMember, int type) {
        resetScroll();
        GameCanvas.flush();
        BattleScene.dialogType = type;
        BattleScene.dialogTitle = title;
        BattleScene.dialogLineCount = nLine;
        BattleScene.dialogPicksMember = picksMember;
        if (BattleScene.dialogLineCount == 1) {
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 22;
        } else {
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * textList.lineHeight + 22;
        }
        BattleScene.dialogBounds[2] = GameCanvas.width - 20;
        if (type == 0) {
            BattleScene.dialogBounds[2] = 195;
        }
        BattleScene.dialogBounds[0] = GameCanvas.centerX - (BattleScene.dialogBounds[2] >> 1);
        BattleScene.dialogBounds[1] = GameCanvas.centerY - (BattleScene.dialogBounds[3] >> 1);
        BattleScene.dialogBounds[4] = 0;
        BattleScene.dialogBounds[5] = 0;
        BattleScene.dialogShown = true;
        BattleScene.dialogSelection = bgColor;
        BattleScene.error_code = -1;
        BattleScene.shopItemId = 0;
        if (type == -2) {
            BattleScene.dialogBounds[3] = (BattleScene.dialogLineCount + (title != null ? 1 : 0)) * GameCanvas.font.getHeight() + 20;
            BattleScene.dialogBounds[2] = GameCanvas.width - 20;
        }
        Background.worldRunning = false;
    }

    public static void showResult(int index, int sending) {
        int nLine = 0;
        switch (sending) {
            case 1: {
                BattleScene.dialogTitle = "战斗获得";
                nLine = 1;
                BattleScene.dialogLines[0] = "获得银两" + (difficulty == 3 ? (Unit.battleRewards[1] + "*" + difficulty) : (Unit.battleRewards[1] + "")) + "两";
                Unit.gold += Unit.battleRewards[1] * difficulty;
                break;
            }
            case 2: {
                BattleScene.dialogTitle = "战斗获得";
                nLine = 1;
                BattleScene.dialogLines[0] = "获得:" + getItemName(Unit.battleRewards[index] * 14) + " x " + Unit.battleRewards[index + 1];
                Unit.changeItemCount(Unit.battleRewards[index], Unit.battleRewards[index + 1]);
                break;
            }
            case 0: {
                Unit unit = Unit.unitsByTeam[0][index];
                BattleScene.dialogTitle = texts[unit.getStat(7)];
                int n = Unit.battleRewards[0];
                nLine = 1;
                if (Unit.levelCapped || (unit.stats[1] == GameData.expTable[35] && !Unit.endlessMode)) {
                    BattleScene.dialogLines[0] = "对不起,您已到达等级上限!";
                    break;
                }
                BattleScene.dialogLines[0] = "获得经验" + (chapter == 2 ? (n + "*" + chapter) : (n + "")) + "点";
                skillCheckLevel = unit.stats[0];
                int delta = unit.gainExp(n * chapter);
                if (delta <= 0) break;
                BattleScene.dialogLines[1] = "升级到" + delta + "级";
                nLine++;
                BattleScene.levelUpHighlight = true;
                // skillCheckLevel still holds attributes[0] from before addExperience. If delta skips more
                // than one level, the new value is stored in reachedLevel and stage 4 is queued, so
                // that case 3 can check each level one at a time.
                if (delta > skillCheckLevel + 1) {
                    reachedLevel = delta;
                    targetIndex = 4;
                    break;
                }
                if (unit.learnSkillAtLevel(delta) < 0) break;
                targetIndex = 4;
                break;
            }
            case 3: {
                BattleScene.dialogTitle = "系统提示";
                Unit unit = Unit.unitsByTeam[0][index];
                nLine = 2;
                // Advances skillCheckLevel by one level per call and checks whether a skill is learned at
                // that level. Two lines are always shown, even when no skill is learned.
                skillCheckLevel++;
                if (unit.learnSkillAtLevel(skillCheckLevel) >= 0) {
                    BattleScene.newSkillHighlight = true;
                    BattleScene.dialogLines[0] = "您学习到一个新技能";
                    BattleScene.dialogLines[1] = "请在技能界面中查看";
                } else {
                    skillOrItemId = 30;
                }
                break;
            }
            default:
                nLine = 0;
                break;
        }
        BattleScene.showDialog(nLine, BattleScene.dialogTitle, -1, false, -2);
    }

    public static void showTaskUpdate(int index) {
        BattleScene.dialogTitle = "任务更新";
        BattleScene.dialogLines[0] = texts[272 + index * 2];
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showMessage(String string) {
        BattleScene.dialogTitle = "系统提示";
        BattleScene.dialogLines[0] = string;
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showTitledMessage(String string, String string2) {
        BattleScene.dialogTitle = string2;
        BattleScene.dialogLines[0] = string;
        BattleScene.showDialog(1, BattleScene.dialogTitle, -1, false, -1);
    }

    public static void showTwoLineDialog(String string, String string2, String string3, int n) {
        BattleScene.dialogLines[0] = string2;
        BattleScene.dialogLines[1] = string3;
        BattleScene.showDialog(2, string, 0, false, n);
    }

    static int dialogId;

    static int dialogStep;

    // Per cell of the 3x3 menu: low byte is the button frame, bits 8-11 the line index
    static final short[] menuLayout = {0, 782, 0, 271, 16, 530, 0, 1041, 0};

    /**
     * These are packed keys of units still waiting this round, highest first after selectNextUnit.
     * The count is kept in waitingCount.
     */
    static short[] waitingKeys = new short[8];

    /**
     * These are packed keys of units that have already acted. The count is kept in actedCount.
     */
    static short[] actedKeys = new short[8];

    static int waitingCount;

    /**
     * queueX, queueUnitIndex and queueUnit are scratch values that paintQueue overwrites on every call.
     */
    int queueX = 0;

    int queueUnitIndex = 0;

    Unit queueUnit = null;

    public static void paintMenu(Graphics g) {
        GameCanvas.drawOverlay(g);
        if (dialogType == 5) {
            Unit effectUnit = castingUnit;

            // Keys 32770 and 32771 step gridColumn with wraparound over 0..2 and pull gridRow
            // back to 1. Keys 32769 and 32768 do the same for gridRow and pull gridColumn back
            // to 1. This keeps the cursor on cells 1, 3, 4, 5 and 7, the only cells with a nonzero
            // menuLayout entry.
            if (GameCanvas.isKeyPressed(32770)) {
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = 2;
                }
                if (gridRow == 0 || gridRow == 2) {
                    gridRow = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32771)) {
                gridColumn++;
                if (gridColumn > 2) {
                    gridColumn = 0;
                }
                if (gridRow == 0 || gridRow == 2) {
                    gridRow = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32769)) {
                gridRow++;
                if (gridRow > 2) {
                    gridRow = 0;
                }
                if (gridColumn == 0 || gridColumn == 2) {
                    gridColumn = 1;
                }
            }
            if (GameCanvas.isKeyPressed(32768)) {
                gridRow--;
                if (gridRow < 0) {
                    gridRow = 2;
                }
                if (gridColumn == 0 || gridColumn == 2) {
                    gridColumn = 1;
                }
            }
            // Hit rectangles are 30 by 15 on a pitch of gridCellPitch (35), and the first row starts
            // one pitch below gridOriginY. For cell 4 with both offsets at 0, that is x 35..65 and
            // y 70..85.
            for (int cell = 0; cell < 9; cell++) {
                if (!GameCanvas.touchDisabled) {
                    UiRenderer.setRect(UiRenderer.rect, gridOriginX + (cell % 3) * gridCellPitch, gridOriginY + gridCellPitch + ((cell / 3)) * gridCellPitch, gridOriginX + (cell % 3) * gridCellPitch + 30, gridOriginY + gridCellPitch + (cell / 3) * gridCellPitch + 15);
                    if (GameCanvas.isTouched(UiRenderer.rect)) {
                        switch (cell) {
                            case 1:
                                if ((gridColumn != 1) || (gridRow != 0)) {
                                    gridColumn = 1;
                                    gridRow = 0;
                                    break;
                                } else {
                                    dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                                    if (dialogSelection >= 0) {
                                        runMenuAction(dialogLineTypes[dialogSelection]);
                                        // runMenuAction stores its action in lastMenuAction, so this tests the
                                        // action just run. After action 7 or 8 with castingUnit
                                        // animating, the method returns before closeMenuDialog and the
                                        // menu stays up.
                                        if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                                            return;
                                        }
                                    }
                                    closeMenuDialog();
                                    break;
                                }
                            case 3:
                                if ((gridColumn != 0) || (gridRow != 1)) {
                                    gridColumn = 0;
                                    gridRow = 1;
                                    break;
                                } else {
                                    dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                                    if (dialogSelection >= 0) {
                                        runMenuAction(dialogLineTypes[dialogSelection]);
                                        if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                                            return;
                                        }
                                    }
                                    closeMenuDialog();
                                }
                                gridColumn = 0;
                                gridRow = 1;
                                break;
                            case 4:
                                if ((gridColumn != 1) || (gridRow != 1)) {
                                    gridColumn = 1;
                                    gridRow = 1;
                                    break;
                                } else {
                                    dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                                    if (dialogSelection >= 0) {
                                        runMenuAction(dialogLineTypes[dialogSelection]);
                                        if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                                            return;
                                        }
                                    }
                                    closeMenuDialog();
                                    break;
                                }
                            case 5:
                                if ((gridColumn != 2) || (gridRow != 1)) {
                                    gridColumn = 2;
                                    gridRow = 1;
                                    break;
                                } else {
                                    dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                                    if (dialogSelection >= 0) {
                                        runMenuAction(dialogLineTypes[dialogSelection]);
                                        if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                                            return;
                                        }
                                    }
                                    closeMenuDialog();
                                    break;
                                }
                            case 7:
                                if ((gridColumn != 1) || (gridRow != 2)) {
                                    gridColumn = 1;
                                    gridRow = 2;
                                    break;
                                } else {
                                    dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                                    if (dialogSelection >= 0) {
                                        runMenuAction(dialogLineTypes[dialogSelection]);
                                        if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                                            return;
                                        }
                                    }
                                    closeMenuDialog();
                                    break;
                                }
                        }
                    }
                }
            }
            for (int cell = 0; cell < 9; cell++) {
                if ((menuLayout[cell] & 0xff) != 0) {
                    if (gridColumn + gridRow * 3 == cell) {
                        uiSheet.drawFrameRef(g, (menuLayout[cell] & 0xff) + 5, gridOriginX + (cell % 3) * gridCellPitch, gridOriginY + gridCellPitch + ((cell / 3)) * gridCellPitch, false);
                    } else {
                        uiSheet.drawFrameRef(g, (menuLayout[cell] & 0xff), gridOriginX + (cell % 3) * gridCellPitch, gridOriginY + gridCellPitch + ((cell / 3)) * gridCellPitch, false);
                    }
                }
            }
            if (GameCanvas.isKeyPressed(32772)) {
                dialogSelection = (menuLayout[gridColumn + gridRow * 3] >> 8) & 0xf;
                if (dialogSelection >= 0) {
                    runMenuAction(dialogLineTypes[dialogSelection]);
                    if (effectUnit.busy && ((lastMenuAction == 7) || (lastMenuAction == 8))) {
                        return;
                    }
                }
                closeMenuDialog();
            }
        } else {
            drawFrame(g, dialogBounds[0], dialogBounds[1], dialogBounds[2], dialogBounds[3], 0xfff799, 1);
            System.arraycopy(dialogBounds, 0, panelBounds, 0, 4);
            int ax = panelBounds[0] + (panelBounds[2] >> 1);
            int ay = panelBounds[1] + 6;
            if (dialogTitle != null) {
                g.setColor(0xcd9d4e);
                g.fillRect(panelBounds[0] + 3, dialogBounds[1] + 3, panelBounds[2] - 6, GameCanvas.font.getHeight() + 4);
                g.setColor(0x966413);
                g.drawRect(panelBounds[0] + 3, dialogBounds[1] + 3, panelBounds[2] - 7, GameCanvas.font.getHeight() + 4);
                g.setColor(0xfff799);
                g.drawString(dialogTitle, ax, ay, Graphics.TOP | Graphics.HCENTER);
                ay += textList.lineHeight;
            }
            boolean item = false;
            g.setColor(0x431500);
            for (int i = 0; i < dialogLineCount; i++) {
                // dialogSelection is the selected line. A negative value means message mode with no
                // selection.
                if (dialogSelection == i) {
                    g.setColor(0xcc9b4d);
                    g.fillRect(panelBounds[0] + 10, ay + 3, panelBounds[2] - 20, GameCanvas.font.getHeight() + 1);
                    g.setColor(0x966413);
                    g.drawRect(panelBounds[0] + 10, ay + 3, panelBounds[2] - 20, GameCanvas.font.getHeight() + 1);
                }
                if (dialogPicksMember) {
                    if (dialogSelection >= 0) {
                        textRenderers[1].drawText(dialogLines[i], g, panelBounds[0] + 15, ay, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(dialogLines[i], panelBounds[0] + 15, ay, Graphics.TOP | Graphics.LEFT);
                    }
                    // Types 1 and 3 show a selector naming the side-0 unit at dialogMemberIndex through
                    // its attribute 7. On the selected row, taps on the two arrow zones post keys
                    // 16386 and 16387.
                    switch (dialogLineTypes[i]) {
                        case 1:
                        case 3:
                            g.drawString("<", panelBounds[0] + 56, ay, Graphics.TOP | Graphics.RIGHT);
                            g.drawString(">", panelBounds[0] + 144, ay, Graphics.TOP | Graphics.LEFT);
                            g.drawString(texts[Unit.getUnit(0, dialogMemberIndex).getStat(7)], panelBounds[0] + 100, ay, Graphics.TOP | Graphics.HCENTER);
                            if (dialogSelection == i) {
                                item = true;
                                if (GameCanvas.isTouched(panelBounds[0] + 70, ay, panelBounds[0] + 90, ay + 20)) {
                                    GameCanvas.postKey(2, 16386);
                                } else if (GameCanvas.isTouched(panelBounds[0] + 130, ay, panelBounds[0] + 150, ay + 20)) {
                                    GameCanvas.postKey(2, 16387);
                                }
                                break;
                            }
                            break;
                        case 2:
                        default:
                            break;
                    }
                } else if (dialogSelection >= 0) {
                    g.setColor(0x640492);

                    g.drawString(dialogLines[i], ax, ay + 5, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // newSkillHighlight turns every line red, while levelUpHighlight affects only line 1.
                    if (newSkillHighlight || (levelUpHighlight && i == 1)) {
                        g.setColor(0xff0000);
                    } else {
                        g.setColor(0x640492);
                    }
                    g.drawString(dialogLines[i], ax, ay + 7, Graphics.TOP | Graphics.HCENTER);
                    if (Unit.showHints) {
                        g.drawString(hintLines[0], ax, ay + 15, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(hintLines[1], ax, ay + 30, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (dialogSelection < 0) {
                    if (GameCanvas.isRectTapped(dialogBounds)) {
                        GameCanvas.postKey(2, 16388);
                    }
                } else {
                    if (GameCanvas.isTouched(panelBounds[0], ay, panelBounds[0] + panelBounds[2], ay + 20)) {
                        if (dialogSelection == i) {
                            GameCanvas.postKey(2, 16388);
                        }
                        dialogSelection = i;
                    }
                }
                ay += textList.lineHeight;
            }
            if (dialogSelection >= 0) {
                dialogSelection = moveCursor(dialogSelection, 0, dialogLineCount, 1);
            }
            // Keys 32771 and 32770 cycle dialogMemberIndex only while a selector row is selected.
            if (item) {
                if (GameCanvas.isKeyPressed(32771)) {
                    dialogMemberIndex = Unit.findNextUnit(0, dialogMemberIndex, 1, true);
                } else if (GameCanvas.isKeyPressed(32770)) {
                    dialogMemberIndex = Unit.findNextUnit(0, dialogMemberIndex, -1, true);
                }
            }

            if (dialogAutoClose) {
                autoCloseTimer++;
            }
            if (GameCanvas.isKeyPressed(32772) || (autoCloseTimer > 20)) {
                dialogAutoClose = false;
                autoCloseTimer = 0;
                if (dialogSelection >= 0) {
                    runMenuAction(dialogLineTypes[dialogSelection]);
                }
                // The closing key must not act again on the map (open the chest a second time).
                GameCanvas.flush();
                closeMenuDialog();
            }
        }
    }

    public static int moveCursor(int index, int min, int max, int mode) {
        int delta = 0;
        if ((mode & 1) != 0) {
            if (GameCanvas.isKeyPressed(32768)) {
                resetScroll();
                delta = -1;
                if (index + delta == 5) {
                    delta = -2;
                }
            } else if (GameCanvas.isKeyPressed(32769)) {
                resetScroll();
                delta = 1;
                if (index + delta == 5 && index + delta == 5) {
                    delta = 2;
                }
            }
        }
        if ((mode & 2) != 0) {
            if (GameCanvas.isKeyPressed(32770)) {
                delta = -1;
            }
            if (index + delta == 5) {
                delta = -2;
            } else if (GameCanvas.isKeyPressed(32771)) {
                delta = 1;
            }
            if (index + delta == 5 && index + delta == 5) {
                delta = 2;
            }
        }
        if (delta != 0) {
            return BoundsUtil.wrap(index + delta, min, max);
        }
        return index;
    }

    /**
     * The action applies to the itemTable row at dialogItemOffset. 1 fills a slot of the unit at
     * dialogMemberIndex, 2 clears that slot on the unit at battleIndex, and 3 adds the row's gains. 4
     * trades gold for one item, and 5 returns one item for half price. The action is kept in lastMenuAction
     * for the caller.
     */
    public static void runMenuAction(int action) {
        Unit current = Unit.getUnit(0, battleIndex);
        lastMenuAction = action;
        switch (action) {
            case 1: {
                Unit target = Unit.getUnit(0, dialogMemberIndex);
                // itemTable rows are 14 shorts wide, so dialogItemOffset / 14 is the item number.
                // Offset 8 holds the slot type, 9 the price, and 0 and 1 the gains. Slot type t
                // maps to attribute 1 + t, so type 1 uses attribute 2.
                short currentItemType = GameData.itemData[8 + dialogItemOffset];
                int equipped = target.getStat(2 + currentItemType - 1);
                if (equipped != 0) {
                    Unit.changeItemCount(equipped, 1);
                }
                target.setStat(2 + currentItemType - 1, (dialogItemOffset / 14));
                Unit.changeItemCount(dialogItemOffset / 14, -1);
                target.refreshStats(true, true);
                break;
            }
            case 2:
                current.setStat(2 + GameData.itemData[8 + dialogItemOffset] - 1, 0);
                Unit.changeItemCount(dialogItemOffset / 14, 1);
                current.refreshStats(true, true);
                break;
            case 3: {
                Unit target = Unit.getUnit(0, dialogMemberIndex);
                short firstGain = GameData.itemData[0 + dialogItemOffset];
                if (firstGain > 0) {
                    target.addStat(9, firstGain);
                }
                short secondGain = GameData.itemData[1 + dialogItemOffset];
                if (secondGain > 0) {
                    target.addStat(13, secondGain);
                }
                Unit.changeItemCount(dialogItemOffset / 14, -1);
                break;
            }
            case 4: {
                short price = GameData.itemData[9 + dialogItemOffset];
                if (price <= Unit.gold) {
                    Unit.gold -= price;
                    Unit.changeItemCount(dialogItemOffset / 14, 1);
                    break;
                }
                break;
            }
            case 5:
                Unit.gold += GameData.itemData[9 + dialogItemOffset] / 2;
                Unit.changeItemCount(dialogItemOffset / 14, -1);
                break;
            default:
                break;
        }
        if (action != 0) {
            layoutDirty = true;
            actionPending2 = false;
        }
    }

    /**
     * A conversations row is read in steps of 5: portrait flags with the sprite choice in the low
     * byte, frame, texts index, actor id or -1, and actor action. If bit 1024 is clear,
     * the portrait goes on the left. A negative first entry draws no portrait.
     */
    public static void startDialog(int id) {
        npcDialogOpen = true;
        Background.worldRunning = false;
        dialogId = id;
        dialogStep = 0;
        dialogBounds[0] = 0;
        dialogBounds[1] = 0;
        dialogBounds[2] = GameCanvas.width - 6;
        dialogBounds[3] = GameCanvas.height - 3;
        dialogBounds[4] = 0;
        dialogBounds[5] = (textList.lineHeight * 2) + 36;
        dialogLeftAligned = ((ParseTable.conversations[dialogId][dialogStep] & 1024) == 0);
        dialogPanel.setBounds(dialogBounds[0] + 15, ((dialogBounds[3] - dialogBounds[5]) + 20), dialogBounds[2] - 30, textList.lineHeight * 2, 0);
        dialogPanel.reset();
        dialogPanel.setMarker('+');
        dialogPanel.pageStep = dialogPanel.lineHeight * 2;
        dialogPanel.vCentered = false;
        dialogPanel.addText(texts[ParseTable.conversations[dialogId][2]]);
        if (ParseTable.conversations[dialogId][dialogStep + 3] != -1) {
            Unit actor = (Unit) Unit.findById(ParseTable.conversations[dialogId][dialogStep + 3]);
            if (actor != null) {
                actor.showMarker(0x5d, ParseTable.conversations[dialogId][dialogStep + 4], false);
            }
        }
        GameCanvas.savedTable = GameCanvas.activeTable;
        GameCanvas.activeTable = touchZoneTables[4];
    }

    public static void paintDialog(Graphics g) {
        SpriteFrame bt;

        if (ParseTable.conversations[dialogId][dialogStep] >= 0) {
            bt = null;
            switch (ParseTable.conversations[dialogId][dialogStep] & 255) {
                case 0:
                    bt = portraitSheet0;
                    break;
                case 1:
                    bt = portraitSheet1;
                    break;
                case 2:
                    bt = portraitSheet2;
                    break;
                case 3:
                    bt = portraitSheet3;
                    break;
                case 4:
                case 5:
                    break;
                default:
                    bt = portraitSheet0;
                    break;
            }
            if (bt == null) {
                // Choices 4 and 5 show no portrait.
            } else if (dialogLeftAligned) {
                bt.drawFrameRef(g, ParseTable.conversations[dialogId][dialogStep + 1], 0, dialogBounds[3] - 70, true);
            } else {
                bt.drawFrameRef(g, ParseTable.conversations[dialogId][dialogStep + 1], dialogBounds[2] + 6, dialogBounds[3] - 70, false);
            }
        }
        UiRenderer.drawPanel(g, 0xfcffb4, 0, dialogBounds[3] - dialogBounds[5] + 2, GameCanvas.width, dialogBounds[5] - 2, 1);
        g.setColor(0);
        dialogPanel.paint(g, true);
        GameCanvas.drawOverlay(g);
        if (dialogPanel.isAtEnd() && dialogStep < ParseTable.conversations[dialogId].length - 5) {

        }
        if (GameCanvas.isKeyPressed(32772)) {
            if (dialogPanel.isAtEnd()) {
                if (dialogStep == ParseTable.conversations[dialogId].length - 5) {
                    closeDialog();
                } else {
                    dialogStep += 5;
                    dialogPanel.reset();
                    dialogPanel.pageStep = dialogPanel.lineHeight * 2;
                    dialogPanel.vCentered = false;
                    dialogLeftAligned = ((ParseTable.conversations[dialogId][dialogStep] & 1024) == 0);
                    dialogPanel.setMarker('+');
                    dialogPanel.setBounds(dialogBounds[0] + 15, ((dialogBounds[3] - dialogBounds[5]) + 20), dialogBounds[2] - 30, textList.lineHeight * 2, 0);
                    dialogPanel.addText(texts[ParseTable.conversations[dialogId][dialogStep + 2]]);
                    if (ParseTable.conversations[dialogId][dialogStep + 3] != -1) {
                        Unit actor = (Unit) Unit.findById(ParseTable.conversations[dialogId][dialogStep + 3]);
                        if (actor != null) {
                            actor.showMarker(0x5d, ParseTable.conversations[dialogId][dialogStep + 4], false);
                        }
                    }
                }
            } else {
                dialogPanel.scrollByPages(1);
            }
        }
    }

    public static void closeDialog() {
        npcDialogOpen = false;
        Background.worldRunning = true;
        GameCanvas.activeTable = GameCanvas.savedTable;
    }

    public static void setBattleActive(boolean on, int state) {
        battleActive = on;
        resultIndex = state;
        battleState = 0;
        battleIndex = 0;
        // reset runs when the battle ends.
        if (!battleActive) {
            reset();
        }
    }

    public static Unit selectNextUnit() {
        Unit result = null;

        int count0 = Unit.unitCounts[0];
        int count1 = Unit.unitCounts[1];

        // waitingCount and actedCount are reused as the entry counts of waitingKeys and
        // actedKeys.
        waitingCount = 0;
        actedCount = 0;

        int attr = 0;
        for (int i = 0; i < count0 + count1; i++) {
            if (i < count0) {
                attr = Unit.unitsByTeam[0][i].getStat(9);
            } else {
                attr = Unit.unitsByTeam[1][i - count0].getStat(9);

            }
            if (attr > 0) {
                if (i < count0) {
                    attr = Unit.unitsByTeam[0][i].rank;
                } else {
                    attr = Unit.unitsByTeam[1][i - count0].rank;

                }
                // Units whose turnState is already 2 go to actedKeys, and every other counted
                // unit waits in waitingKeys. Each array holds 8 entries, so neither list may
                // exceed 8.
                if (attr == 2) {
                    if (i < count0) {
                        Unit.unitsByTeam[0][i].applyBuffs();
                        actedKeys[actedCount] = (short) ((Unit.unitsByTeam[0][i].stats[29] + Unit.unitsByTeam[0][i].speedBonus << 4) | i);
                        actedCount++;
                    } else {
                        Unit.unitsByTeam[1][i - count0].applyBuffs();
                        actedKeys[actedCount] = (short) ((Unit.unitsByTeam[1][i - count0].stats[29] + Unit.unitsByTeam[1][i - count0].speedBonus << 4) | i);
                        actedCount++;
                    }
                } else {
                    if (i < count0) {
                        Unit.unitsByTeam[0][i].applyBuffs();
                        waitingKeys[waitingCount] = (short) ((Unit.unitsByTeam[0][i].stats[29] + Unit.unitsByTeam[0][i].speedBonus << 4) | i);
                        waitingCount++;
                    } else {
                        Unit.unitsByTeam[1][i - count0].applyBuffs();
                        waitingKeys[waitingCount] = (short) ((Unit.unitsByTeam[1][i - count0].stats[29] + Unit.unitsByTeam[1][i - count0].speedBonus << 4) | i);
                        waitingCount++;
                    }
                }
            }
        }
        sortByKey(waitingKeys, 0, waitingCount);
        sortByKey(actedKeys, 0, actedCount);
        // After the descending sort, waitingKeys[0] is the waiting unit with the highest key. It
        // is marked 2, so the next call files it under actedKeys.
        int comboBufferItem = (waitingKeys[0] & 0xf);
        result = Unit.unitsByTeam[(comboBufferItem < count0 ? 0 : 1)][(comboBufferItem < count0 ? comboBufferItem : comboBufferItem - count0)];
        result.rank = 2;
        return result;
    }

    public void paintQueue(Graphics g) {
        queueX = GameCanvas.centerX - (((waitingCount + actedCount) * 20) >> 1);
        for (int i = 0; i < waitingCount; i++) {

            queueUnitIndex = waitingKeys[i] & 0xf;
            queueUnit = Unit.unitsByTeam[(queueUnitIndex) < Unit.unitCounts[0] ? 0 : 1][(queueUnitIndex) < Unit.unitCounts[0] ? queueUnitIndex : queueUnitIndex - Unit.unitCounts[0]];
            if (queueUnit != null) {
                unitIconSheet.drawFrameRef(g, queueUnit.stats[8], queueX + (i * 20), 0, false);
                if (queueUnitIndex >= Unit.unitCounts[0]) {
                    textRenderers[4].drawText("" + ((queueUnitIndex - Unit.unitCounts[0]) + 1), g, (queueX + (i * 20)) + 10, 12, 0);
                }
            }
        }
        for (int i2 = 0; i2 < actedCount; i2++) {
            queueUnitIndex = actedKeys[i2] & 0xf;
            queueUnit = Unit.unitsByTeam[(queueUnitIndex) < Unit.unitCounts[0] ? 0 : 1][(queueUnitIndex) < Unit.unitCounts[0] ? queueUnitIndex : queueUnitIndex - Unit.unitCounts[0]];
            if (queueUnit != null) {
                unitIconSheet.drawFrameRef(g, queueUnit.stats[8], queueX + (waitingCount * 20) + (i2 * 20), 0, false);
                if (queueUnitIndex >= Unit.unitCounts[0]) {
                    textRenderers[4].drawText("" + ((queueUnitIndex - Unit.unitCounts[0]) + 1), g, (queueX + (waitingCount * 20) + (i2 * 20)) + 10, 12, 0);
                }
            }
        }
    }

    /**
     * Reorders entries by the key stored above their low four bits; the low bits hold the unit index.
     */
    public static void sortByKey(short[] keys, int from, int to) {
        int end = to;
        int spare = 0;
        for (int outer = from; outer < end; outer++) {
            for (int inner = from; inner < end - 1; inner++) {
                if ((keys[outer] >> 4) > (keys[inner] >> 4)) {
                    short s = keys[outer];
                    keys[outer] = keys[inner];
                    keys[inner] = s;
                }
            }
        }
    }

    public static void clearUnitFlags() {
        // If the last selection found only one waiting unit, every turnState goes back to 0. The
        // next selectNextUnit then puts all counted units back into waitingKeys.
        if (waitingCount == 1) {
            for (int total = Unit.unitCounts[0] + Unit.unitCounts[1], i = 0; i < total; i++) {
                Unit.unitsByTeam[(i < Unit.unitCounts[0] ? 0 : 1)][(i < Unit.unitCounts[0] ? i : i - Unit.unitCounts[0])].rank = 0;
            }
        }
    }

    public static void reset() {}

   static int stepSize = 1;
   int[] layoutOffsets = new int[6];

   public void paintBattle(Graphics graphics) {
      if(GameCanvas.isKeyPressed(35)) {
         winBattle();
         return;
      }

      Object placeholder = null;
      // health bars and status icons of the enemy side
      for(int index = 0; index < Unit.unitsByTeam[1].length; index++) {
         Unit unit = Unit.unitsByTeam[1][index];
         if(unit != null) {
            graphics.setColor(0);
            int hp = unit.getStat(9);
            int maxHp = unit.getStat(10);
            int barX = unit.posX - Background.offsetX - 10;
            int barY = unit.posY - Background.offsetY + 3;
            if(hp != 0) {
               if(unit.typeId != 3) {
                  graphics.drawRect(barX, barY, 20, 4);
                  graphics.setColor(16711680);
                  graphics.fillRect(barX + 1, barY + 1, hp * 19 / maxHp, 3);
               }

               if(GameData.statusFrames[unit.activeBuff[0]] != 0) {
                  if(unit.activeBuff[0] != 3 && unit.activeBuff[0] != 4 && unit.activeBuff[0] != 13) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.activeBuff[0]], barX, barY + 6, false);
                  } else if(unit.activeBuff[2] > 0) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.activeBuff[0]], barX, barY + 6, false);
                  } else {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.activeBuff[0] + 1], barX, barY + 6, false);
                  }
               }

               if(GameData.statusFrames[unit.debuff[0]] != 0) {
                  if(unit.debuff[0] != 3 && unit.debuff[0] != 4) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.debuff[0]], barX + 12, barY + 6, false);
                  } else if(unit.activeBuff[2] > 0) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.debuff[0]], barX + 12, barY + 6, false);
                  } else {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[unit.debuff[0] + 1], barX + 12, barY + 6, false);
                  }
               }
            }
         }
      }

      // battle turn state machine
      int stateBefore = battleState;
      switch(battleState) {
         case 0:
            // A new actor is picked only while fadePhase is -1. A non-zero waitingCount after the
            // pick goes to the actor's turn. Otherwise acted is cleared on both sides and the pick
            // runs again on the next frame.
            if(fadePhase == -1) {
               castingUnit = selectNextUnit();
               if(waitingCount != 0) {
                  battleState = 1;
                  break;
               }

               int total = Unit.unitCounts[0] + Unit.unitCounts[1];
               for(int index = 0; index < total; index++) {
                  // This shows the result pages. skillOrItemId counts frames, and a page advances
                  // after 50 frames or on key 32772. targetIndex is the page step. Setting advance
                  // to false keeps the step, so the next page of the same step can show.
                  Unit.unitsByTeam[index < Unit.unitCounts[0]?0:1][index < Unit.unitCounts[0]?index:index - Unit.unitCounts[0]].rank = 0;
               }
            }
            break;
         case 1:
            if(castingUnit.poisoned) {
               castingUnit.runAction(4);
               castingUnit.pauseTimer = 15;
               if(castingUnit.addStat(9, castingUnit.damage) <= 0) {
                  castingUnit.damage = 0;
                  castingUnit.runAction(5);
               }

               battleState = 98;
               break;
            }

            // A stunned or confused actor loses the turn. A party member (types 0 to 3) opens the
            // command menu; any other actor is handled by the AI in state 3. (controllable, which
            // placeUnit sets for both sides, only lets a unit act.)
            if(!castingUnit.frozen && !castingUnit.sleeping) {
               if(castingUnit.typeId < 4) {
                  battleState = 2;
                  showMenuDialog(5, battleIndex, castingUnit.getStat(7));
                  break;
               }

               battleState = 3;
               break;
            }

            battleState = 100;
            break;
         case 2:
            if(!dialogShown) {
               switch(lastMenuAction) {
                  case 0:
                     battleState = 0;
                     break;
                  case 6:
                     battleState = 4;
                     targetsTeam1 = true;
                     castingUnit.attackType = 1;
                     skillOrItemId = 0;
                     targetIndex = Unit.findFirstAlive(1, false);
                     uiActor.setAnimation(25, 15);
                     break;
                  case 7:
                     menuMode = lastMenuAction == 7?0:1;
                     enterState(17);
                     break;
                  case 8:
                     menuMode = lastMenuAction == 7?0:1;
                     bonusActive = true;
                     enterState(16);
                     break;
                  case 9:
                     ItemGrid.needsReload = true;
                     enterState(17);
                     menuMode = 2;
                     break;
                  case 10:
                     if(!Unit.getUnit(1, 0).hasFlag(0, 1) && !Unit.hasFallen(0) && rollChance(50)) {
                        skillOrItemId = 0;
                        battleState = 9;
                        break;
                     }

                     showMessage("逃跑失败");
                     battleState = 10;
                     break;
                  default:
                     break;
               }
            }
            break;
         case 3:
            targetsTeam1 = false;
            if(!castingUnit.silenced && castingUnit.stats[38] > 0) {
               UiRenderer.log(new StringBuffer().append(" BattleActor.classid = ").append(castingUnit.typeId).toString());
               UiRenderer.log(" Def.ACTORCLASS_ENEMY_HUAHESHANG = 33");
               if(castingUnit.canCast && rollChance(castingUnit.stats[34])) {
                  if(castingUnit.typeId == 29 || castingUnit.typeId == 30 || castingUnit.typeId == 31 || castingUnit.typeId == 33) {
                     int roll = Unit.randomBelow(100);
                     if(castingUnit.typeId == 33) {
                        if(roll % 10 < 3) {
                           skillOrItemId = castingUnit.stats[38];
                        } else if(roll % 10 < 6) {
                           skillOrItemId = castingUnit.stats[39];
                        } else {
                           skillOrItemId = castingUnit.stats[40];
                        }
                     } else if(roll <= 60) {
                        skillOrItemId = castingUnit.stats[38];
                     } else {
                        skillOrItemId = castingUnit.stats[39];
                     }
                  }

                  battleState = 11;
                  break;
               }
            }

            castingUnit.target = Unit.pickRandomUnit(0, false);
            castingUnit.attackType = 1;
            skillOrItemId = 0;
            castingUnit.saveHome();
            castingUnit.walkTo(castingUnit.target.posX - 40, castingUnit.target.posY, true);
            castingUnit.runAction(3);
            battleState = 5;
            break;
         case 4: {
            int direction = moveCursor(0, -2, 2, 3);
            targetSide = 1;
            if(direction != 0) {
               targetIndex = Unit.findNextUnit(targetSide, targetIndex, direction, false);
            }

            if(!GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  battleState = 2;
                  showMenuDialog(5, battleIndex, castingUnit.getStat(7));
               }
               break;
            }

            Unit selected = Unit.unitsByTeam[1][targetIndex];
            castingUnit.saveHome();
            castingUnit.walkTo(selected.posX + 40, selected.posY, true);
            castingUnit.runAction(3);
            castingUnit.target = Unit.unitsByTeam[targetSide][targetIndex];
            battleState = 5;
            break;
         }
         case 5:
            drawDamageNumbers(graphics, castingUnit.target, castingUnit.target.pauseTimer);
            drawDamageNumbers(graphics, castingUnit, castingUnit.pauseTimer);
            if(castingUnit.arrived && castingUnit.isActionDone()) {
               castingUnit.walkTo(castingUnit.homeX, castingUnit.homeY, true);
               battleState = 100;
            }
            break;
         case 6:
            targetSide = GameData.skillData[skillOrItemId][5] == 1?1:0;
            targetsTeam1 = targetSide != 0;
            if(GameData.skillData[skillOrItemId][4] != -2) {
               int direction = moveCursor(0, -2, 2, 3);
               if(direction != 0) {
                  if(GameData.skillData[skillOrItemId][15] == 14) {
                     targetIndex = Unit.nextFallenIndex(targetSide, targetIndex, direction, false);
                  } else {
                     targetIndex = Unit.findNextUnit(targetSide, targetIndex, direction, false);
                  }
               }
            }

            if(GameCanvas.isKeyPressed(32772) || GameCanvas.isKeyPressed(16389)) {
               castingUnit.addStat(13, -(GameData.skillData[skillOrItemId][6] + castingUnit.stats[0] * 2));
               if(GameData.skillData[skillOrItemId][13] == 0) {
                  castingUnit.runAction(9);
                  castingUnit.target = Unit.unitsByTeam[targetSide][targetIndex];
                  battleState = 7;
               } else {
                  Unit selected = Unit.unitsByTeam[1][targetIndex];
                  castingUnit.saveHome();
                  castingUnit.walkTo(selected.posX + 40, selected.posY, true);
                  castingUnit.runAction(8);
                  castingUnit.target = Unit.unitsByTeam[targetSide][targetIndex];
                  battleState = 8;
               }
            }

            if(GameCanvas.isKeyPressed(16390)) {
               skillOrItemId = 0;
               listCursor = 0;
               battleState = 2;
               showMenuDialog(5, battleIndex, castingUnit.getStat(7));
            }
            break;
         case 7:
            if(GameData.skillData[skillOrItemId][4] == -2) {
               for(int index = 0; index < Unit.unitCounts[targetSide]; index++) {
                  Unit unit = Unit.unitsByTeam[targetSide][index];
                  if(unit != null) {
                     drawDamageNumbers(graphics, unit, castingUnit.target.pauseTimer);
                  }
               }
            } else {
               Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
               if(unit != null) {
                  drawDamageNumbers(graphics, unit, unit.pauseTimer);
               }
            }

            if(castingUnit.isActionDone()) {
               battleState = 100;
            }
            break;
         case 8:
            drawDamageNumbers(graphics, castingUnit, castingUnit.pauseTimer);
            if(GameData.skillData[skillOrItemId][4] == -2) {
               for(int index = 0; index < Unit.unitCounts[targetSide]; index++) {
                  Unit unit = Unit.unitsByTeam[targetSide][index];
                  if(unit.getStat(9) > 0) {
                     drawDamageNumbers(graphics, unit, unit.pauseTimer);
                  }
               }
            } else {
               Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
               drawDamageNumbers(graphics, unit, unit.pauseTimer);
            }

            if(castingUnit.isActionDone()) {
               castingUnit.walkTo(castingUnit.homeX, castingUnit.homeY, true);
               battleState = 100;
            }
            break;
         case 9:
            Unit.moveTeam(0, 8, 0);
            // skillOrItemId counts frames here: side 0 shifts for 16 frames, then the battle ends.
            if(++skillOrItemId > 15) {
               Unit.finishBattle(true);
            }
            break;
         case 10:
            if(!dialogShown) {
               battleState = 100;
            }
            break;
         case 11: {
            targetSide = GameData.skillData[skillOrItemId][5] == 1?0:1;
            targetsTeam1 = GameData.skillData[skillOrItemId][5] != 1;
            if(GameData.skillData[skillOrItemId][4] == -2) {
            }

            if(GameData.skillData[skillOrItemId][13] == 0) {
               castingUnit.runAction(9);
               castingUnit.target = Unit.pickRandomUnit(targetSide, false);
               battleState = 7;
               break;
            }

            Unit selected = Unit.unitsByTeam[1][targetIndex];
            castingUnit.saveHome();
            castingUnit.walkTo(selected.posX + 40, selected.posY, true);
            castingUnit.runAction(8);
            castingUnit.target = Unit.unitsByTeam[targetSide][targetIndex];
            battleState = 8;
            break;
         }
         case 12: {
            targetsTeam1 = false;
            targetSide = 0;
            // Items are rows of 14 entries in GameData.itemData, so item 3 reads entries 42 to 55.
            // Entry 8 equal to -2 means the whole side with no cursor. Entry 13 is the kind: 0 for
            // absolute amounts, 2 for an item that only works on fallen units.
            if(GameData.itemData[skillOrItemId * 14 + 8] != -2) {
               int direction = moveCursor(0, -2, 2, 3);
               if(GameData.itemData[skillOrItemId * 14 + 13] == 2) {
                  if(direction != 0) {
                     targetIndex = Unit.nextFallenIndex(targetSide, targetIndex, direction, false);
                  }
               } else if(direction != 0) {
                  targetIndex = Unit.findNextUnit(targetSide, targetIndex, direction, false);
               }
            }

            if(!GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  ItemGrid.reset();
                  battleState = 2;
                  showMenuDialog(5, battleIndex, castingUnit.getStat(7));
               }
               break;
            }

            // A kind-2 item with nobody fallen returns to the menu before runMenuAction, so nothing is
            // spent.
            if(GameData.itemData[skillOrItemId * 14 + 13] == 2 && !Unit.hasDeadMember(0)) {
               ItemGrid.reset();
               battleState = 2;
               showMenuDialog(5, battleIndex, castingUnit.getStat(7));
               break;
            }

            ItemGrid.reset();
            Unit.changeItemCount(skillOrItemId, -1);
            castingUnit.runAction(1);
            battleState = 13;
            break;
         }
         case 13:
            // item values are absolute for kind 0, percentages of the maximum otherwise
            if(GameData.itemData[skillOrItemId * 14 + 8] == -2) {
               for(int index = 0; index < Unit.unitCounts[targetSide]; index++) {
                  Unit unit = Unit.unitsByTeam[targetSide][index];
                  if(unit.getStat(9) > 0) {
                     unit.pauseTimer = 15;
                  }

                  if(GameData.itemData[skillOrItemId * 14 + 13] == 0) {
                     unit.damage = GameData.itemData[skillOrItemId * 14 + 0];
                     unit.lastCommand = GameData.itemData[skillOrItemId * 14 + 1];
                  } else {
                     unit.damage = GameData.itemData[skillOrItemId * 14 + 0] * unit.getStat(10) / 100;
                     unit.lastCommand = GameData.itemData[skillOrItemId * 14 + 1] * unit.getStat(14) / 100;
                  }

                  unit.addStat(9, unit.damage);
                  unit.addStat(13, unit.lastCommand);
               }
            } else {
               Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
               if(GameData.itemData[skillOrItemId * 14 + 13] == 2) {
                  unit.runAction(0);
                  unit.damage = GameData.itemData[skillOrItemId * 14 + 0] * unit.getStat(10) / 100;
                  unit.lastCommand = GameData.itemData[skillOrItemId * 14 + 1] * unit.getStat(14) / 100;
                  unit.addStat(9, unit.damage);
                  unit.addStat(13, unit.lastCommand);
               }

               if(unit != null && unit.getStat(9) > 0) {
                  unit.pauseTimer = 15;
                  if(GameData.itemData[skillOrItemId * 14 + 13] == 0) {
                     unit.damage = GameData.itemData[skillOrItemId * 14 + 0];
                     unit.lastCommand = GameData.itemData[skillOrItemId * 14 + 1];
                  } else {
                     unit.damage = GameData.itemData[skillOrItemId * 14 + 0] * unit.getStat(10) / 100;
                     unit.lastCommand = GameData.itemData[skillOrItemId * 14 + 1] * unit.getStat(14) / 100;
                  }

                  unit.addStat(9, unit.damage);
                  unit.addStat(13, unit.lastCommand);
               }
            }

            battleState = 14;
            break;
         case 14:
            drawDamageNumbers(graphics, castingUnit, castingUnit.pauseTimer);
            if(GameData.itemData[skillOrItemId * 14 + 8] == -2) {
               for(int index = 0; index < Unit.unitCounts[targetSide]; index++) {
                  Unit unit = Unit.unitsByTeam[targetSide][index];
                  drawDamageNumbers(graphics, unit, unit.pauseTimer);
               }
            } else {
               Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
               drawDamageNumbers(graphics, unit, unit.pauseTimer);
            }

            if(castingUnit.isActionDone()) {
               battleState = 100;
            }
            break;
         case 88: {
            // revive prompt
            int boxWidth = GameCanvas.width;
            int boxHeight = UiRenderer.fontHeight + 10;
            int buttonSize = UiRenderer.fontHeight + 6;
            UiRenderer.drawPanel(graphics, 7292440, GameCanvas.width - boxWidth >> 1, GameCanvas.height - boxHeight >> 1, boxWidth, boxHeight, 1);
            graphics.setColor(16580532);
            graphics.drawString("立即发送短信复活？", GameCanvas.centerX, (GameCanvas.height - boxHeight >> 1) + 5, 17);
            UiRenderer.drawButton(graphics, "是", 10, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
            UiRenderer.drawButton(graphics, "否", GameCanvas.width - buttonSize - 11, GameCanvas.centerY + 30, buttonSize, buttonSize, 4);
            if(!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyPressed(16389)) {
               if(GameCanvas.isKeyPressed(16390)) {
                  Unit.finishBattle(true);
                  Background.requestLevel(-2);
                  castingUnit.tickBuffs();
                  clearUnitFlags();
               }
               break;
            }

            Unit.resetTurn();
            Unit.itemCounts[69] += 10;
            battleState = 5;
            break;
         }
         case 98:
            drawDamageNumbers(graphics, castingUnit, castingUnit.pauseTimer);
            if(castingUnit.arrived && castingUnit.isActionDone()) {
               castingUnit.damage = 0;
               if(castingUnit.getStat(9) <= 0) {
                  battleState = 101;
                  break;
               }

               if(!castingUnit.frozen && !castingUnit.sleeping) {
                  if(castingUnit.typeId < 4) {
                     battleState = 2;
                     showMenuDialog(5, battleIndex, castingUnit.getStat(7));
                     break;
                  }

                  battleState = 3;
                  break;
               }

               battleState = 101;
            }
            break;
         case 99: {
            boolean advance = false;
            if(++skillOrItemId > 50 || GameCanvas.isKeyPressed(32772)) {
               advance = true;
               levelUpHighlight = false;
               newSkillHighlight = false;
               skillOrItemId = 0;
            }

            switch(targetIndex) {
               case 0:
                  if(advance) {
                     // Walks side 0 forward from resultIndex. Only a larger index shows another
                     // page, so the walk stops once nextIndex wraps or stays put.
                     int next = Unit.findNextUnit(0, resultIndex, 1, true);
                     if(next > resultIndex) {
                        resultIndex = next;
                        showResult(resultIndex, 0);
                        advance = false;
                        break;
                     }

                     if(Unit.battleRewards[1] > 0) {
                        showResult(resultIndex, 1);
                        break;
                     }

                     if(Unit.rewardDropCount > 0) {
                        resultIndex = 2;
                        showResult(resultIndex, 2);
                        break;
                     }

                     targetIndex += 2;
                  }
                  break;
               case 1:
                  if(advance) {
                     if(Unit.rewardDropCount > 0) {
                        resultIndex = 2;
                        showResult(resultIndex, 2);
                        break;
                     }

                     targetIndex++;
                  }
                  break;
               case 2:
                  if(advance) {
                     // Reward pages go up in steps of 2 from resultIndex 2. With rewardCount 3,
                     // pages 2, 4 and 6 are shown, and 8 lets the sequence move to step 3.
                     resultIndex += 2;
                     if(resultIndex <= Unit.rewardDropCount * 2) {
                        showResult(resultIndex, 2);
                        advance = false;
                     }
                  }
                  break;
               case 3:
                  closeMenuDialog();
                  Unit.finishBattle(true);
                  break;
               case 4:
                  if(advance) {
                     showResult(resultIndex, 3);
                     targetIndex = 0;
                     advance = false;
                  }
                  break;
               default:
                  break;
            }

            if(advance) {
               targetIndex++;
            }
            break;
         }
         case 100:
            if(Unit.allDead(1)) {
               winBattle();
               castingUnit.tickBuffs();
               clearUnitFlags();
               break;
            }

            if(Unit.allDead(0)) {
               if(Unit.lossAllowed) {
                  targetIndex = 0;
                  skillOrItemId = 0;
                  resultIndex = 0;
                  Unit.resetTeamStatus(0, 7);
                  Unit.computeRewards();
                  closeMenuDialog();
                  Unit.finishBattle(true);
                  break;
               }

               if(active) {
                  battleState = 88;
                  break;
               }

               Unit.finishBattle(true);
               Background.requestLevel(-2);
               castingUnit.tickBuffs();
               clearUnitFlags();
               break;
            }

            castingUnit.tickBuffs();
            clearUnitFlags();
            battleState = 0;
            Unit.clearDamageValues(1);
            Unit.clearDamageValues(0);
            break;
         case 101:
            if(Unit.allDead(1)) {
               winBattle();
               castingUnit.tickBuffs();
               clearUnitFlags();
               break;
            }

            if(Unit.allDead(0)) {
               if(Unit.lossAllowed) {
                  targetIndex = 0;
                  skillOrItemId = 0;
                  resultIndex = 0;
                  Unit.resetTeamStatus(0, 7);
                  Unit.computeRewards();
                  closeMenuDialog();
                  Unit.finishBattle(true);
                  break;
               }

               Unit.finishBattle(true);
               Background.requestLevel(-2);
               castingUnit.tickBuffs();
               clearUnitFlags();
               break;
            }

            castingUnit.tickBuffs();
            clearUnitFlags();
            battleState = 0;
            Unit.clearDamageValues(1);
            Unit.clearDamageValues(0);
            break;
         default:
            break;
      }

      // An attack or skill has just begun (states 3, 4, 6 and 11 lead to 5, 7 and 8): the target's
      // effect plays the skill's animation (skill column 1), on whose hit frame the blow lands.
      if(battleState != stateBefore && (battleState == 5 || battleState == 7 || battleState == 8)) {
         castingUnit.target.effect.setAnimation(GameData.skillData[skillOrItemId][1], 15);
      }

      // target cursors
      if(battleState == 4) {
         targetSide = targetsTeam1?1:0;
         Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
         if(unit != null) {
            uiSheet.drawFrameRef(graphics, 25, unit.posX - Background.offsetX + 25, unit.posY - Background.offsetY - 20, false);
         }
      }

      if(battleState == 6) {
         if(GameData.skillData[skillOrItemId][4] == -1) {
            Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
            if(unit != null) {
               uiSheet.drawFrameRef(graphics, 25, targetSide == 0?unit.posX - Background.offsetX - 45:unit.posX - Background.offsetX + 25, unit.posY - Background.offsetY - 20, targetSide == 0);
               if(targetSide == 0) {
                  focusActor = Unit.unitsByTeam[0][targetIndex];
               }
            }
         } else {
            int count = Unit.unitCounts[targetSide];
            for(int index = 0; index < count; index++) {
               Unit unit = Unit.unitsByTeam[targetSide][index];
               if(unit != null && unit.getStat(9) > 0) {
                  uiSheet.drawFrameRef(graphics, 25, unit.posX - Background.offsetX + 25, unit.posY - Background.offsetY - 20, false);
               }
            }
         }
      }

      if(battleState == 12) {
         if(GameData.itemData[skillOrItemId * 14 + 8] != -2) {
            Unit unit = Unit.unitsByTeam[targetSide][targetIndex];
            if(unit != null) {
               uiSheet.drawFrameRef(graphics, 25, targetSide == 0?unit.posX - Background.offsetX - 45:unit.posX - Background.offsetX + 25, unit.posY - Background.offsetY - 20, targetSide == 0);
               focusActor = Unit.unitsByTeam[0][targetIndex];
            }
         } else {
            int count = Unit.unitCounts[targetSide];
            for(int index = 0; index < count; index++) {
               Unit unit = Unit.unitsByTeam[targetSide][index];
               if(unit != null && unit.getStat(9) > 0) {
                  uiSheet.drawFrameRef(graphics, 25, unit.posX - Background.offsetX + 25, unit.posY - Background.offsetY - 20, false);
               }
            }
         }
      }

      paintQueue(graphics);
      if(battleState != 12 && battleState != 6 && castingUnit != null && castingUnit != focusActor && castingUnit.typeId >= 0 && castingUnit.typeId < 4) {
         focusActor = castingUnit;
      }

      // status panel at the bottom of the screen
      drawFrame(graphics, 0, GameCanvas.height - 73, GameCanvas.width, 73, 16248771, 5);
      int panelX = GameCanvas.width / 4 - (layoutOffsets[2] >> 1);
      int panelY = GameCanvas.height - 65;
      int gaugeWidth = GameCanvas.centerX - 40;
      int gaugeHeight = 15;
      int partyCount = Unit.unitCounts[0];
      for(int index = 0; index < partyCount; index++) {
         panelMember = Unit.unitsByTeam[0][index];
         if(panelMember != null) {
            if(focusActor != null) {
               int hp = focusActor.getStat(9);
               int mana = focusActor.getStat(13);
               switch(focusActor.typeId) {
                  case 0:
                     if(portraitSheet0 != null) {
                        portraitSheet0.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 1:
                     if(portraitSheet1 != null) {
                        portraitSheet1.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 2:
                     if(portraitSheet2 != null) {
                        portraitSheet2.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  case 3:
                     if(portraitSheet3 != null) {
                        portraitSheet3.drawFrameRef(graphics, 0, 90, GameCanvas.height, false);
                     }
                     break;
                  default:
                     break;
               }

               if(focusActor.typeId >= 0 && focusActor.typeId < 4) {
                  drawCharacterTab(graphics, focusActor.typeId);
                  UiRenderer.drawGauge(graphics, 16272135, GameCanvas.centerX + 30, GameCanvas.height - 45, gaugeWidth, gaugeHeight, hp * 100 / focusActor.getStat(10));
                  UiRenderer.drawGauge(graphics, 3932395, GameCanvas.centerX + 30, GameCanvas.height - 25, gaugeWidth, gaugeHeight, mana * 100 / focusActor.getStat(14));
                  textRenderers[3].drawText("体力", graphics, GameCanvas.centerX, GameCanvas.height - 45, 0);
                  textRenderers[3].drawText("真气", graphics, GameCanvas.centerX, GameCanvas.height - 25, 0);
                  textRenderers[4].drawText(new StringBuffer().append(hp).append("/").append(focusActor.getStat(10)).toString(), graphics, GameCanvas.centerX + 35, GameCanvas.height - 40, 0);
                  textRenderers[4].drawText(new StringBuffer().append(mana).append("/").append(focusActor.getStat(14)).toString(), graphics, GameCanvas.centerX + 35, GameCanvas.height - 20, 0);
               }
            }

            if(panelMember.effect != null) {
               panelMember.effect.setPosition(panelMember.posX - Background.offsetX, panelMember.posY - Background.offsetY, false);
               panelMember.effect.paint(graphics);
            }

            if(panelMember.stats[9] > 0) {
               if(GameData.statusFrames[panelMember.activeBuff[0]] != 0) {
                  if(panelMember.activeBuff[0] != 3 && panelMember.activeBuff[0] != 4) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.activeBuff[0]], panelMember.posX - Background.offsetX - 12, panelMember.posY - Background.offsetY + 6, false);
                  } else if(panelMember.activeBuff[2] > 0) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.activeBuff[0]], panelMember.posX - Background.offsetX - 12, panelMember.posY - Background.offsetY + 6, false);
                  } else {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.activeBuff[0] + 1], panelMember.posX - Background.offsetX - 12, panelMember.posY - Background.offsetY + 6, false);
                  }
               }

               if(GameData.statusFrames[panelMember.debuff[0]] != 0) {
                  if(panelMember.debuff[0] != 3 && panelMember.debuff[0] != 4) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.debuff[0]], panelMember.posX - Background.offsetX, panelMember.posY - Background.offsetY + 6, false);
                  } else if(panelMember.activeBuff[2] > 0) {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.debuff[0]], panelMember.posX - Background.offsetX, panelMember.posY - Background.offsetY + 6, false);
                  } else {
                     unitIconSheet.drawFrameRef(graphics, GameData.statusFrames[panelMember.debuff[0] + 1], panelMember.posX - Background.offsetX, panelMember.posY - Background.offsetY + 6, false);
                  }
               }
            }
         }
      }
   }

 static  boolean dialogLoaded;
 static  int fadeBlockSize = 0;
 static  boolean wrapScrolling;
 static  boolean detailView = false;
 static  int padding = 20;
 static  int panelHeight = 100;
 static  int cursorRow = 0;
 static  int hoverIndex = 0;
 static  boolean popupConfirmed = false;

    public static void closeMenuDialog()
    {
        dialogShown = false;
        Background.worldRunning = true;
    }
     public static void winBattle()
    {
        if(!Unit.rewardPagesEnabled)
        {
            targetIndex = 0;
            skillOrItemId = 0;
            waitingCount = 0;
            actedCount = 0;
            resultIndex = 0;
            Unit.resetTeamStatus(0, 7);
            Unit.computeRewards();
            closeMenuDialog();
            Unit.finishBattle(true);
        } else
        {
            battleState = 99;
            targetIndex = 0;
            skillOrItemId = 0;
            waitingCount = 0;
            actedCount = 0;
            resultIndex = 0;
            Unit.resetTeamStatus(0, 7);
            Unit.computeRewards();
            showResult(resultIndex, 0); 
        }
        
    }

    public static void drawDamageNumbers(Graphics graphics, Unit item, int height)
    {
        if (item == null || height <= 0)
        {
            if (item != null)
            {
                item.damage = 0;
                item.lastCommand = 0;
            }
            return;
        }
        int left = (item.posX - Background.offsetX) + (item.flipped ? -15 : -10);
        int top = (item.posY - Background.offsetY) - 15 - 30 + height;
        if (item.damage != 0)
        {
            if (item.damage > 0)
            {
                String text = "j" + item.damage;
                textRenderers[2].drawText(text, graphics, left, top, 20);
            } else
            if (item.damage < 0)
            {
                String text = "a" + -item.damage;
                textRenderers[Unit.altDigits ? 0 : 0].drawText(text, graphics, left, top, 20);
            }
        }
        if (item.lastCommand != 0)
        {
            String text = (item.lastCommand >= 0 ? "j" : "a") + java.lang.Math.abs(item.lastCommand);
            textRenderers[1].drawText(text, graphics, left, top + 30, 20);
        }
    }

     public static void drawDialog(Graphics graphics, String label, String left, String right, boolean clearFirst)
    {
        if (promptTextDirty)
        {
            promptTextDirty = false;
            if (dialogPanel == null)
            {
                dialogPanel = new PagedText(20, 0, GameCanvas.font);
            }
            dialogPanel.setBounds(10, 10, GameCanvas.width - 20, (GameCanvas.height - dialogPanel.lineHeight) - 20, 10);
            dialogPanel.reset();
            dialogPanel.setAlignment(17);
            dialogPanel.addText(label);
        }
        if (clearFirst)
        {
            GameCanvas.fillScreen(0);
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
        return nameIndex == -1 ? "" : texts[nameIndex];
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
        fadePhase = 0;
        fadeInset = 15;
        fadeBlockSize = 0;
        Background.worldRunning = false;
        fadeMode = mode;
    }

    public static void drawFadeTransition(Graphics graphics)
    {
        GameCanvas.resetClip(graphics);
        if (fadePhase == 0)
        {
            fadeBlockSize += 2;
            fadeInset--;
            if (fadeInset <= 0)
            {
                fadeInset = 0;
                fadeBlockSize = 30;
                fadePhase = 1;
            }
            graphics.setColor(0);
            for (int i = 0; i < GameCanvas.width / 30; i++)
            {
                for (int j = 0; j < (GameCanvas.height + 60) / 30; j++)
                {
                    graphics.fillRect(fadeInset + i * 30, fadeInset + j * 30, fadeBlockSize, fadeBlockSize);
                }
            }
        }
        if (fadePhase == 1)
        {
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            Unit.encounterUnit.enterBattle();
            fadePhase = 2;
        }
        if (fadePhase == 2)
        {
            fadeDone = false;
            fadeInset += 9;
            if (fadeInset >= GameCanvas.centerY)
            {
                fadeInset = GameCanvas.centerY;
                fadeBlockSize = 0;
                fadePhase = 3;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.centerY - fadeInset);
            graphics.fillRect(0, GameCanvas.centerY + fadeInset, GameCanvas.width, GameCanvas.centerY - fadeInset);
        }
        if (fadePhase == 3)
        {
            fadePhase = -1;
            Background.worldRunning = true;
        }
    }

    public static void drawListPanel(Graphics graphics)
    {
        GameCanvas.fillScreen(0);
        int startY = 0;
        int margin = 50;
        listBounds[0] = 0;
        listBounds[1] = startY + margin;
        listBounds[2] = GameCanvas.width;
        listBounds[3] = (GameCanvas.height - startY) - margin;
        listBounds[4] = 0;
        listBounds[5] = 0;
        GameCanvas.resetClip(graphics);
        listBounds[4] = 0;
        listBounds[5] = 0;
        listBounds[3] -= 20;
        listBounds[2] -= 8;
        if (layoutDirty)
        {
            layoutDirty = false;
            buildItemList(listBounds, 10);
        }
        int scrollTop = frameCounter < 5 ? 0 : frameCounter - 5;
        if (textList.isScrollInRange(scrollTop))
        {
            textList.setScroll(scrollTop);
        } else
        if (GameCanvas.isKeyPressed(32768))
        {
            textList.scrollBy(-4);
        } else
        if (GameCanvas.isKeyPressed(32769))
        {
            textList.scrollBy(4);
        } 
        graphics.setColor(0xcc9534);
        textList.paint(graphics, false);
    }

    public static void resetScroll()
    {
        wrapScrollY = 0;
        wrapScrollDelay = 0;
        wrapScrolling = false;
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
                    graphics.setColor(Unit.selectedColor);
                } else if (cs[k] == 'g')
                {
                    graphics.setColor(color);
                } else
                {
                    graphics.drawChar(cs[k], x + offset, y + row * (textHeight + 5) + wrapScrollY, 0);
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
                wrapScrollDelay++;
                if (wrapScrollDelay == 30)
                {
                    wrapScrolling = true;

                }

                if (wrapScrolling)
                {
                    wrapScrollY--;

                }

                if (((textHeight + 5) * (row + 1) + wrapScrollY) < 0)
                {
                    wrapScrollY = clipHeight + 5;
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
                wrapScrollDelay++;
                if (wrapScrollDelay == 30)
                {
                    wrapScrolling = true;
                }
                if (wrapScrolling)
                {
                    wrapScrollY -= 2;
                }
                if (((textHeight + 5) * lineCount + wrapScrollY) < 0)
                {
                    wrapScrollY = clipHeight + 5;
                }
                for (int k = 0; k < lineCount; k++)
                {
                    graphics.drawString(lines[k], x, y + (textHeight + 5) * k + wrapScrollY, 20);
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
   
    public static boolean rollChance(int amount)
    {
        int currency = Unit.randomBelow(100);
        if(currency > 0 && currency<amount)
        {
            return true;
        }else{
            return false;
        }
    }

    public static void drawShopMain(Graphics graphics){
        UiRenderer.drawPanel(graphics, 0x6f4618, 0, 26, GameCanvas.width, GameCanvas.height - 52, 4);
        UiRenderer.drawWindowFrame(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
        graphics.setColor(0x502105);
        graphics.drawString("商城", GameCanvas.centerX, 30, 17);
        for (int i = 0; i < fps; i++) {
            if (i < paidItemNames.length) {
                if (cheatCode != i) {
                    UiRenderer.drawButton(graphics, "", 10, UiRenderer.insets[3] + 5 + (rowHeight + UiRenderer.margin) * i + padding, GameCanvas.width - 30 - 6, rowHeight, 9);
                } else {
                    UiRenderer.drawButton(graphics, "", 10, UiRenderer.insets[3] + 5 + (rowHeight + UiRenderer.margin) * i + padding, GameCanvas.width - 30 - 6, rowHeight, 6);
                }
                graphics.setColor(0x502105);
                if(i+cheatLevel==5&&lastSaveStage>=3){
                    graphics.setColor(0x666666);
                }
                graphics.drawString(paidItemNames[i + cheatLevel], GameCanvas.centerX, UiRenderer.insets[3] + 5 + (rowHeight + UiRenderer.margin) * i + padding, 17);
            }
        }
        UiRenderer.drawScrollBar(graphics, GameCanvas.width - 6 - 10, UiRenderer.insets[3] + 5 + padding, (rowHeight + UiRenderer.margin) * fps - UiRenderer.margin, cheatLevel, paidItemNames.length - fps, 1);
        drawFrame(graphics, UiRenderer.margin, fontSize + rowTop + UiRenderer.margin * 4 + padding, GameCanvas.width - UiRenderer.margin * 2, rowHeight * 3, 0xeac155, 3);
        UiRenderer.drawPanel(graphics, 0xeac155, 10, UiRenderer.insets[3] + 10 + (rowHeight + UiRenderer.margin) * fps + padding, GameCanvas.width - 20, panelHeight, 1);
        if(cheatCode + cheatLevel==5){
            drawWrappedText(graphics, new StringBuffer().append(paidItemDescriptions[cheatCode + cheatLevel]).append( 3 - lastSaveStage).append("次。").toString(),
                    15, UiRenderer.insets[3] + 15 + (rowHeight + UiRenderer.margin) * fps + padding, GameCanvas.width - 30, panelHeight - 10, 0x502105, true);
        }else{
            drawWrappedText(graphics, paidItemDescriptions[cheatCode + cheatLevel],
                    15, UiRenderer.insets[3] + 15 + (rowHeight + UiRenderer.margin) * fps + padding, GameCanvas.width - 30, panelHeight - 10, 0x502105, true);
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
                UiRenderer.resetPointer();
            } else if (GameCanvas.isKeyPressed(32769)) {
                if (cheatCode == fps - 1 && cheatLevel < paidItemNames.length - fps)
                    cheatLevel++;
                if (cheatCode < fps - 1 && cheatCode < paidItemNames.length - 1)
                    cheatCode++;
                resetScroll();
                UiRenderer.resetPointer();
            } else if (GameCanvas.isKeyPressed(16388)||GameCanvas.isKeyPressed(16389)) {
                // the level-up entry can only be bought three times
                if(cheatCode + cheatLevel != 5 || lastSaveStage < 3){
                    detailView = true;
                }
            } else if (GameCanvas.isKeyPressed(16390)) {
                enterState(23);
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
            UiRenderer.drawPanel(graphics, 0x6f4618, (GameCanvas.width - width) / 2,
                    (GameCanvas.height - lineHeight) / 2, width, lineHeight, 1);// 居中弹窗
            graphics.setColor(0xffffff);
            graphics.drawString("是否确认发送短信？", GameCanvas.centerX,
                    (GameCanvas.height - lineHeight) / 2 + 5, 17);
        } else {// 确认后的弹窗
            int boxHeight = UiRenderer.fontHeight * 2 + 10;
            UiRenderer.drawPanel(graphics, 0x6f4618, (GameCanvas.width - width) / 2, (GameCanvas.height - boxHeight) / 2,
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
                        graphics.drawString(texts[GameData.itemData[GameData.slotLists[3][cursorRow+hoverIndex]*14+6]], GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
                    }else if(cheatCode+cheatLevel==2){
                        graphics.drawString(equipSetNames[cursorRow+hoverIndex], GameCanvas.centerX,(GameCanvas.height - boxHeight) / 2 + 5 + UiRenderer.fontHeight, 17);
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
                        Unit.gold+=100000;
                        popupConfirmed = true;
                        break;
                    case 1:
                        popupConfirmed = true;
                        Unit.itemCounts[GameData.slotLists[3][cursorRow+hoverIndex]]++;
                        break;
                    case 2:
                        popupConfirmed = true;
                        for(int i=0;i<4;i++){
                            Unit.itemCounts[GameData.slotLists[3][cursorRow+hoverIndex+i*4]]++;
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

	static short lastSaveStage = (short) 0; // 上次存档的级别
	public static boolean autoSave = true, // 存档开关
			hasSaved = false;
	public static boolean closeSelect = false;

	static int[] listBounds = new int[6]; // 道具数量坐标和文字坐标XY大小
	static int trunNum = 1;
	static SpriteFrame itemIconSheet; // 道具图标

	static boolean hing;
	static boolean selecting;
	static boolean confirmed;

	public static void drawEquipList(Graphics g, int type) {
		int h = 12; // 道具列表显示的开始点y=偏移量
		int y0 = 40;
		UiRenderer.drawPanel(g, 0x6F4618, 0, 26, GameCanvas.width,
				GameCanvas.height - h - y0, 4);
		UiRenderer.drawWindowFrame(g, 0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(0x502105);
		if (type == 1)
			g.drawString(equipTypeNames[0], GameCanvas.centerX, 35, Graphics.TOP | Graphics.HCENTER);
		else if (type == 2)
			g.drawString(equipTypeNames[1], GameCanvas.centerX, 35, Graphics.TOP | Graphics.HCENTER);
		int listLen = 4;
		listBounds[0] = 0; // 道具数据背X X
		listBounds[1] = h + y0; // 道具数据背景Y Y
		listBounds[2] = GameCanvas.width; // 道具数据背景宽
		listBounds[3] = listLen * GameCanvas.font.getHeight(); // 背景高
		hing = false;
		if (!exitRequested) {
			// 选择
			if (GameCanvas.isKeyPressed(32768)) {// 上键
				// cursorRow is the highlighted row on screen and hoverIndex is the scroll
				// offset. The selected entry is always slotLists[3][cursorRow + hoverIndex].
				// When cursorRow would go above row 0, it stays at 0 and the list scrolls up
				// instead.
				cursorRow = cursorRow - 1;
				if (cursorRow < 0) {
					cursorRow = 0;
					if (hoverIndex > 0)
						hoverIndex -= 1;
				}
				resetScroll();
			} else if (GameCanvas.isKeyPressed(32769)) {// 向下键
				if (type == 1) {// 道具列表
					cursorRow = cursorRow + 1;
					if (cursorRow > GameData.slotLists[Unit.mapArg].length - 1)
						cursorRow = GameData.slotLists[Unit.mapArg].length - 1;
					else if (cursorRow > listLen - 1) {
						cursorRow = listLen - 1;
						if (hoverIndex + cursorRow < GameData.slotLists[3].length - 1)
							hoverIndex++;
					}
				} else if (type == 2) {
					cursorRow = cursorRow + 1;
					if (cursorRow >= 4) {
						cursorRow = 4 - 1;
					} else if (cursorRow > listLen - 1) {
						cursorRow = listLen - 1;
						if (hoverIndex + cursorRow < 4 - 1)
							hoverIndex++;
					}
				}
				resetScroll();
			} else if (GameCanvas.isKeyPressed(16388)
					|| GameCanvas.isKeyPressed(16389)) {// 确定
				// Once exitRequested is set, key input is ignored on later calls until something resets
				// exitRequested.
				exitRequested = true;
			} else if (GameCanvas.isKeyPressed(16390)) {
				detailView = false;
				cursorRow = 0;
				hoverIndex = 0;
				resetScroll();
			}
		} // 键盘输入结束
		drawFrame(g, listBounds[0], listBounds[1], listBounds[2], listBounds[3] + 50,
				0xCBBF75, 3);
		drawFrame(g, listBounds[0], listBounds[1] + listBounds[3] + 50, listBounds[2],
				GameCanvas.height - listBounds[1] - listBounds[3] - 80, 0xCBBF75, 3);
		int y = 0;
		if (type == 1) {// 道具列表
			if (GameData.slotLists[3].length > listLen) {
				for (int j = 0; j < listLen; j++)// j行
				{
					if (j == cursorRow)
					{
						UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
								* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
								GameCanvas.font.getHeight() + 5, 2);
					} else {
						UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
								* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
								GameCanvas.font.getHeight() + 5, 3);
					}
					g.setColor(0x502105);
					y = GameData.slotLists[3][j + hoverIndex];
					g.drawString(texts[GameData.itemData[y * 14 + 6]],
							listBounds[0] + 35, 12 + listBounds[1] + j
									* (GameCanvas.font.getHeight() + 10), 0);
					g.drawString(GameData.itemData[y * 14 + 9] * 10 + "两",
							GameCanvas.width - 80 - 15, 12 + listBounds[1] + j
									* (GameCanvas.font.getHeight() + 10), 0);
					itemIconSheet.drawFrameRef(g, GameData.itemData[y * 14 + 11], listBounds[0] + 15, 12
							+ listBounds[1] + j * (GameCanvas.font.getHeight() + 10),
							false);

				}

			}
			// 画滑块
			UiRenderer.drawScrollBar(g, listBounds[0] + listBounds[2] - 20, 12 + listBounds[1], 
					listBounds[3] + 30, hoverIndex, // 多余的行数前一个是全部的
					GameData.slotLists[3].length - listLen, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, listBounds[0] + 10,
					listBounds[1] + listBounds[3] + 60, listBounds[2] -  20,
					GameCanvas.height - listBounds[1] - listBounds[3] - 90, 1);

			y = GameData.slotLists[3][cursorRow + hoverIndex];
			drawWrappedText(g, texts[GameData.itemData[y * 14 + 7]],
					listBounds[0] + 20, listBounds[1] + listBounds[3] + 65, listBounds[2] -
							50 - 5, GameCanvas.height - listBounds[1] - listBounds[3]
							- 100, 0x502105, false);
		} else if (type == 2)
		{
			for (int j = 0; j < 4; j++)// j行
			{
				if (j == cursorRow)
				{
					UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
							GameCanvas.font.getHeight() + 5, 2);
				} else {
					UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
							GameCanvas.font.getHeight() + 5, 3);
				}
				g.setColor(0x502105);
				g.drawString(equipSetNames[j], GameCanvas.centerX,
						12 + listBounds[1] + j * (GameCanvas.font.getHeight() + 10),
						Graphics.TOP | Graphics.HCENTER);
			}
			// 画滑块
			UiRenderer.drawScrollBar(g, listBounds[0] + listBounds[2] - 20, 12 + listBounds[1], 
					 listBounds[3] + 30, hoverIndex,
					 0, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, listBounds[0] + 10,
					  listBounds[1] + listBounds[3] + 60, listBounds[2] - 20,
					 GameCanvas.height - listBounds[1] - listBounds[3] - 90, 1);
			drawWrappedText(g, equipSetNames[cursorRow + 4], 
					 listBounds[0] + 20, listBounds[1] + listBounds[3] + 65, 
					 listBounds[2] - 50 - 5, GameCanvas.height - listBounds[1]
							- listBounds[3] - 100, 0x502105, false);
		} else if (type == 5) {
			for (int j = 0; j < Unit.unitCounts[0]; j++)// j行
			{
				if (j == cursorRow)
				{
					UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
							GameCanvas.font.getHeight() + 5, 2);
				} else {
					UiRenderer.drawButton(g, "", listBounds[0] + 10, listBounds[1] + 10 + j
							* (GameCanvas.font.getHeight() + 10), listBounds[2] - 34,
							GameCanvas.font.getHeight() + 5, 3);
				}
				g.setColor(0x502105);
				g.drawString("" + texts
						[Unit.unitsByTeam[0][j].stats[7]],
						GameCanvas.centerX, 12 + listBounds[1] + j
								* (GameCanvas.font.getHeight() + 10),
						Graphics.TOP | Graphics.HCENTER);
			}
			// 画滑块
			UiRenderer.drawScrollBar(g, listBounds[0] + listBounds[2] - 20, 12 + listBounds[1], 
					 listBounds[3] + 30, hoverIndex,
					 0, 1);
			// 画背景 竖版
			UiRenderer.drawPanel(g, 0xCB9940, listBounds[0] + 10,
					  listBounds[1] + listBounds[3] + 60, listBounds[2] - 20,
					 GameCanvas.height - listBounds[1] - listBounds[3] - 90, 1);
			drawWrappedText(g, equipSetNames[cursorRow], 
					 listBounds[0] + 20, listBounds[1] + listBounds[3] + 65, 
					 listBounds[2] - 50 - 5, GameCanvas.height - listBounds[1]
							- listBounds[3] - 100, 0x502105, false);
		}
		g.setColor(0x502105);
		g.drawString("" + Unit.gold, GameCanvas.centerX - 10, GameCanvas.height
				- GameCanvas.font.getHeight() - 3, 0);
		uiSheet.drawFrameRef(g, 26, GameCanvas.centerX - 40,
				GameCanvas.height - GameCanvas.font.getHeight() - 3, false);
	}

	public static void adjustItemValues(int value) {
		// 循环遍历每个单位
		int allyCount = Unit.unitCounts[0];
		for (int x = 0; x < allyCount; x++) {
			// 将stats[0]增加value
			Unit.unitsByTeam[0][x].stats[0] += value;
			Unit.unitsByTeam[0][x].unlockSkill(Unit.unitsByTeam[0][x].stats[0] + 1);
			Unit.unitsByTeam[0][x].refreshStats(false,true);
		}
	}

	/**
	 * 判断道具id是否有效
	 */
	public static boolean isValidItemId(int id) {
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] == id) {
				return true;
			}
		}
		return false;
	}

	// 保存 自动存档开关、hasSaved 和存档级别
	public static void saveChargeRecord() {
		try {
			// 打开或创建记录存储
			RecordStore recordStore = RecordStore.openRecordStore("charge",
					true);

			// 准备一个字节数组输出流
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			// 写入数据
			try {
				dos.writeBoolean(autoSave);
				dos.writeBoolean(hasSaved);
				dos.writeShort(lastSaveStage);
				UiRenderer.log("ISOPENastrict=" + hasSaved);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 将输出流转换为字节数组
			byte[] data = baos.toByteArray();

			try {
				recordStore.setRecord(1, data, 0, data.length);
			} catch (RecordStoreException e) {
				// 失败就新建初始
				recordStore.addRecord(data, 0, data.length);
				e.printStackTrace();
			}

			// 关闭流
			try {
				baos.close();
				dos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 读取 自动存档开关、hasSaved 和存档级别
	public static void loadChargeRecord() {
		try {
			// 打开或创建记录存储
			RecordStore recordStore = RecordStore.openRecordStore(
					"charge", true);

			if (recordStore.getNumRecords() == 0) {
				return;
			}

			// 读取记录存储中的数据
			try {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				// 从记录中读取数据，并赋值给 全局变量
				autoSave = dis.readBoolean();
				hasSaved = dis.readBoolean();
				lastSaveStage = dis.readShort();

				// 输出布尔值到后台
				UiRenderer.log("ISSAVE=" + autoSave);
				UiRenderer.log("ISOPENastrict=" + hasSaved);

				// 关闭流
				try {
					bais.close();
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

			recordStore.closeRecordStore();
			recordStore = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 画角色名字标签
	 **/
	public static void drawCharacterTab(Graphics g, int p) {
		g.setColor(0xEAC155);
		g.fillRoundRect(GameCanvas.centerX - 25, GameCanvas.height - 52, 22, 44, 5, 5);
		g.setColor(0x502105);
		g.drawRoundRect(GameCanvas.centerX - 25, GameCanvas.height - 52, 22, 44, 5, 5);
		g.setColor(0xffffff);
		g.drawRoundRect(GameCanvas.centerX - 25 - 1, GameCanvas.height - 52 - 1, 22 + 2, 44 + 2, 5, 5);

		// 人物名字，三个字
		if (p != 3)
		{
			textRenderers[3].drawText("" + charNames[p * 3], g, GameCanvas.centerX - 25 + 5, GameCanvas.height - 52 + 2, 0);
			textRenderers[3].drawText("" + charNames[p * 3 + 1], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 2 + UiRenderer.glyphHeight, 0);
			textRenderers[3].drawText("" + charNames[p * 3 + 2], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 2 + UiRenderer.glyphHeight * 2, 0);
		} // 两个字的名字
		else {
			textRenderers[3].drawText("" + charNames[9], g, GameCanvas.centerX - 25 + 5,
					GameCanvas.height - 52 + 7, 0);
			textRenderers[3].drawText("" + charNames[10], g, GameCanvas.centerX - 25
					+ 5, GameCanvas.height - 52 + 22, 0);
		}

	}
}
