/*
 * Runs every map and battle object through one Renderer subclass whose behaviour typeId selects:
 * party members, patrolling enemies, talkable units, invisible anchors, script triggers and
 * chests. resetState loads a type's stats template and its action and command tables; each
 * updateUnit tick finishes a chained command, calls that type's updater and then plays the action
 * that updater queued. Static fields hold what all units share, the two teams, gold, item counts,
 * event flags, event data and tasks, which the save and load methods move to record stores.
 * enterBattle and setUpBattle start fights, performAttack, calcDamage and applySkillEffect resolve
 * hits, and finishBattle restores the map.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// 单位类
public class Unit extends Renderer implements GameData, ParseTable {
    // 调色板
    public static int[] palette = { 0xFF0000, 0x8110D4, 0x14BDDE, 0xF6CBE7, 0xF4FBAB, 0xDDEFB3 };
    static int defaultColor = 0xFF0000;
    public static int selectedColor = 0xFF0000;
    /**
     * Read by gainExp: when set, levels may pass 35 and stop at 99; otherwise they stop at 35 and
     * levelCapped is set.
     */
    public static boolean endlessMode = false;
    /**
     * Set by gainExp when a level gain is clamped to 35 outside endless mode.
     */
    public static boolean levelCapped = false;
    public static boolean paused = false;
    /**
     * Gates the four walking keys in updatePartyMember; script commands 0x3fe and 0x3ff turn it on
     * and off, while the touch handling still posts its keys.
     */
    public static boolean walkEnabled = true;
    /**
     * One byte per level, indexed by BattleScene.currentLevel: script command 0x40a sets an entry
     * to 1, resetState then removes every type 79 unit on that level, and prepareSave writes the
     * array as its fifth record.
     */
    public static byte[] levelChestsTaken = new byte[128];
    // 玩家行走对应的各方向的按键
    static final int[] inputKeys = { 32770, 32771, 32769, 32768 };
    /**
     * Index 0 is the hero's team and index 1 the team filled by setUpBattle. Each has four
     * slots, filled from slot 0 without gaps, and unitCounts holds how many are in use.
     */
    static Unit[][] unitsByTeam = new Unit[2][4];
    static int[] unitCounts = new int[2];
    // 主角单位
    static Unit playerUnit;
    /**
     * The closest unit with flag 0x40000, chosen again on each walking tick by findNearestTarget,
     * or null when none is within reach. Tapping its hitbox posts a key of its own, and script
     * command 0x40a reads its animId.
     */
    static Unit targetUnit;
    /**
     * The type 76 area that enterBattle found around the encounter; finishBattle warps with its
     * animId to restore the map's camera bounds before putting the hero back at savedX and savedY.
     */
    static Unit battleAreaAnchor;
    /**
     * The marker shown over targetUnit or by script command 31; enterMap makes a fresh type 93
     * unit for it on every map entry.
     */
    static Unit cursorUnit;
    static int heroSpawnId;
    static int[] teamScores = new int[3];
    // 随机数生成器
    static Random random = new Random();
    /**
     * -1 means no map change is pending. 9999 makes enterMap clear the camera bounds. Any other
     * value is the key that warpToAnchor looks up among type 76 units.
     */
    static int pendingAnchorKey = -1;
    // 战斗前保存的地图位置
    static int savedX;
    /**
     * savedX and savedY keep the hero's map position from enterBattle until finishBattle restores
     * it after a win.
     */
    static int savedY;
    /**
     * True while a type 77 script runs; while it is set, scripts that need a key press do not
     * start. Script end (-1) and rewind (26) clear it.
     */
    static boolean eventRunning;
    /**
     * Set by script command 7 for the coming fight and cleared by command 8; after a win it
     * refills every member's hp and stats[13] to their maxima.
     */
    static boolean lossAllowed = false;
    /**
     * Cleared by script command 7 and set again by command 8 once the fight is over.
     */
    static boolean rewardPagesEnabled = true;
    /**
     * Set by startEncounter to the unit that started the fight.
     */
    static Unit encounterUnit;
    /**
     * homeX and homeY are filled by saveHome; an attacker in state 3 is put back here once its
     * combo hits are spent.
     */
    public int homeX;
    public int homeY;
    /**
     * Low byte of column 0 of the last command row loaded. Each update method switches on it, and
     * isTurnOver treats 2 as a finished turn.
     */
    int state;
    /**
     * Ticks since the last reset: raised once per updateUnit, and cleared by command flag 0x2000,
     * by stopMoving and by script wait command 1 when it begins.
     */
    int stateTimer;
    /**
     * Action queued for the end of this tick. updateUnit sets it to -1 first, so only what this
     * tick's updater asks for is played.
     */
    int nextAction;
    int animFrame;
    /**
     * Bit 0x40000 makes the unit a candidate for findNearestTarget and, like 0x80000, makes
     * contactMask return 0x600 for the hero.
     */
    int flagBits;
    /**
     * Column 2 of the loaded row: the command played once the animation has finished, or -1 for
     * none. isActionDone waits for it to be -1.
     */
    int chainedCommand;
    /**
     * Maps an action index to a command code. commandScript holds five-short command rows for
     * party and enemy types, or a whole script for type 77.
     */
    short[] actionTable;
    short[] commandScript;
    Unit target;
    /**
     * Set by script command 22 and returned by getNpcDialogId; resetState clears it.
     */
    int npcDialogId;
    /**
     * resetState sets it true for every type and then false only for the patrolling types, and
     * updateMovement starts an encounter only when it is false, so talkable units never start one.
     */
    boolean firstTurn;
    /**
     * True for types 29, 30, 31 and 33, which also receive skills in resetState.
     */
    boolean canCast;
    /**
     * mapMode and mapArg are set together by script command 42 just before
     * BattleScene.enterState(16).
     */
    public static byte mapMode;
    static byte mapArg;
    /**
     * Last hp change for this unit, negative for harm; addStat applies it, and clearDamageValues
     * and tickBuffs set it back to 0.
     */
    int damage;
    int lastCommand;
    /**
     * Two uses: for a type 77 unit it is the index of the current script command, and for battle
     * units it is a countdown that isTurnOver and tickTimer lower by one per call.
     */
    int pauseTimer;
    /**
     * 0 for a unit made standing still, 1 if it was made with a horizontal step and 2 for a
     * vertical one; tickMove ignores units with 0.
     */
    int patrolAxis;
    byte cooldown = 0;
    /**
     * When set, faceForTalk turns this unit toward whoever talks to it; resetState sets it only
     * for type 56.
     */
    boolean facesTalker = false;
    byte effectCount = 0;
    /**
     * Hits left in a combo: skill effect 12 sets it on the attacker and each performAttack lowers
     * it by one.
     */
    byte comboHitsLeft = 0;
    /**
     * Taken from stats[29] when placeUnit lines the unit up for battle, and cleared by
     * resetTeamStatus.
     */
    short armorBonus = 0;
    short speedBonus = 0;
    /**
     * Per-turn modifiers rebuilt by applyBuffs; calcDamage reads slot 2 as an attack bonus and
     * slot 3 as a defense bonus.
     */
    short[] buffs = { 0, 0, 0, 0, 0, 0 };
    /**
     * activeBuff and debuff each hold {effect code, turns left, amount}, written by
     * applySkillEffect and counted down by tickBuffs.
     */
    short[] activeBuff = { 0, 0, 0 };
    short[] debuff = { 0, 0, 0 };
    boolean poisoned = false;
    boolean sleeping = false;
    boolean frozen = false;
    boolean silenced = false;
    boolean reflecting = false;
    boolean comboAttack = false;
    /**
     * Recoil rounds left in state 8. Skill effect 2 sets it to 2, which gives one more hit before
     * the unit returns to action 0.
     */
    byte burstCount = 0;
    short recoil = 0;
    /**
     * Percent of an incoming hit sent back to the attacker while reflecting is set; performAttack
     * clears reflecting after one hit.
     */
    short reflectRate = 0;
    Renderer reflectTarget;
    /**
     * Filled by computeRewards: entries 0 and 1 are totals, then up to three {item, count} pairs
     * follow.
     */
    static int[] battleRewards = new int[8];
    static int rewardDropCount;
    // 人物属性
    short[] stats = new short[62];
    /**
     * Experience gathered toward the next level only; gainExp subtracts each level's cost as it is
     * passed, so the running total is not kept.
     */
    int exp = 0;
    /**
     * Entry 0 counts the records and entries 1 onward hold them, appended by addSkillRecord and
     * packed by script command 34.
     */
    short[] skillList = new short[25];
    /**
     * Five stored copies of a stats array, filled by saveStatSnapshot with a 1-based slot and read
     * back by script command 0x40f.
     */
    public static short[][] statSnapshots = new short[5][62];
    public short[] skillCounters = new short[8];
    // 存档缓冲区
    static byte[] saveBuffer = new byte[255];
    /**
     * Set to -1 by placeUnit at the start of each battle.
     */
    int rank;
    public static boolean dataReady = false;
    // 记录每个物品的数量,上限99
    static byte[] itemCounts = new byte[itemData.length / 14];
    // 金钱
    static int gold;
    static final byte[] skillTypes = { 1, 2, 3, 20, 21, 23, 37, 63, 66, 69, 72 };
    static final byte[] statusCodes = { 0x29, 0x2a, 0x2b, 0x2c, 0x2d, 0x30 };
    int turnTimer;
    // 用于记录剧情的数组，共128字(1024位)
    public static byte[] eventFlags = new byte[128];
    /**
     * One byte per entry: script command 1007 writes it and command 1002 branches on it;
     * prepareSave writes it as the fourth record.
     */
    public static byte[] eventData = new byte[1024];
    /**
     * Event ids held as Integer objects; addTask appends, removeTask drops every copy, and
     * saveTasks writes each as a single byte.
     */
    public static Vector taskQueue = new Vector();
    /**
     * The tile that mergeTileHit last chose for a kind 8 hit; targetY is also the height a later
     * 0x1000 tile must be above to replace it.
     */
    int targetX;
    int targetY;
    /**
     * maxRange and maxStep are the follower step sizes: followLeader uses maxRange when bits 4 to
     * 7 of a recorded step are 1 and maxStep otherwise. updatePartyMember records plain direction
     * indexes 0 to 3, so those steps are 8 long.
     */
    final int maxRange = 5;
    final int maxStep = 8;
    final byte slotCount = 6;
    /**
     * Next write position in slotHistory. It holds 1 to 6 after each write and wraps to 0 before
     * the seventh, and followLeader treats a value equal to slotCount as a full history.
     */
    byte slotIndex = 0;
    /**
     * Ring of the last six steps taken; each entry holds a direction index 0 to 3 in its low four
     * bits.
     */
    int[] slotHistory = new int[slotCount];
    static boolean heroStepped = false;
    static boolean walkStartSaved = false;
    /**
     * startX, startY and startDir hold the hero's position and facing at the start of the walk; a
     * follower appears there when first triggered and moves by its offsets from that point.
     */
    static int startX;
    static int startY;
    static int startDir;
    /**
     * offsetX and offsetY add up the steps this follower has replayed since the walk began.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Set on a leader once its first six steps are in slotHistory; from then on the member behind
     * it replays one step per tick.
     */
    boolean triggered = false;
    /**
     * Index into inputKeys of the last walking key taken, which is also the direction value
     * recorded for followers.
     */
    int lastStepDir;

    /**
     * Entry i is the command that runAction(i) runs. heroActions[6] is 1, which is row 1 of
     * heroCommands, {0, 0, -1, 0, 0}: state 0, animation 0, nothing chained.
     */
    public static final short[] heroActions = { 2, 3, 4, 5, 6, 7, 1, 10, 11, 15, 12, 13, 14, 8, 19, 20, 21, 22 };

    /**
     * Rows of five shorts: state code (low byte), animation id, chained command, animFrame and
     * animParam, as loadCommand reads them. Action 3 goes to row 5 {3, 9, 8}: state 3 with
     * animation 9, then command 8, row 8, keeps state 3 with animation 8. Action 4 goes to row 6,
     * state 17, then chains to row 2, state 2, the state isTurnOver waits for.
     */
    public static final short[] heroCommands = {
            1, 0, -1, 0, 0,
            0, 0, -1, 0, 0,
            2, 8, -1, 0, 0,
            4, 14, 9, 0, 0,
            3, 10, 8, 0, 0,
            3, 9, 8, 0, 0,
            17, 11, 2, 0, 0,
            26, 13, -1, 0, 0,
            3, 8, -1, 0, 0,
            4, 8, -1, 0, 0,
            5, 14, 2, 0, 0,
            7, 9, 19, 0, 0,
            27, 4, -1, 0, 0,
            27, 0, -1, 0, 0,
            27, 8, 13, 0, 0,
            6, 10, 19, 0, 0,
            17, 11, -1, 0, 0,
            8, 11, 20, 0, 0,
            8, 11, -1, 0, 0,
            9, 8, -1, 0, 0,
            27, 15, -1, 0, 0,
            27, 16, -1, 0, 0 };

    /**
     * Entries are npcCommands codes. An entry of -1 does nothing: as a short it has bit 0x1000
     * set, so runAction passes it through checkAction, which returns -1.
     */
    public static final short[] npcActions = { 0, 9, -1, 1, 3, 4, 10, -1, 11, 10, 6, 7, 8, 2, 12, -1 };

    /**
     * Same row layout as heroCommands. For these units action 0 is row 0 (state 2), action 4 is
     * row 3 (state 4, chaining back to row 0), and action 5 is row 4 (state 5, chaining to row 5).
     */
    public static final short[] npcCommands = {
            2, 8, -1, 0, 0,
            3, 9, 2, 0, 0,
            3, 8, -1, 0, 0,
            4, 11, 0, 0, 0,
            5, 13, 5, 0, 0,
            5, 14, -1, 0, 0,
            27, 4, -1, 0, 0,
            27, 0, -1, 0, 0,
            27, 8, -1, 0, 0,
            6, 11, -1, 0, 0,
            6, 10, 14, 0, 0,
            7, 9, 14, 0, 0,
            8, 11, 13, 0, 0,
            8, 8, -1, 0, 0,
            9, 8, -1, 0, 0 };

    /**
     * Cleared by resetTurn.
     */
    public static boolean battleDone;

    /**
     * clearPending sets it to -1 when an attack turn ends.
     */
    static int pendingSelect;

    /**
     * The facing (low two bits of the animation id) the hero had before setUpBattle; finishBattle
     * restores it.
     */
    static int savedDir;

    static int lastAction = 0x30;

    // 每个地图随机遇到的敌人,两个一组:{敌人类型,等级偏移}
    static int[][] summonTable = {
            { 35, 2, 45, 3 },
            {}, {},
            { 35, 1, 39, 0 },
            {},
            { 40, 4, 43, 5 },
            {},
            { 43, 6, 38, 7 },
            { 46, 8, 34, 9 },
            { 46, 10, 37, 11 },
            { 45, 12, 47, 13 },
            {},
            { 38, 15, 32, 14 },
            { 47, 17, 32, 16 },
            { 34, 18, 42, 19 },
            { 40, 20, 32, 21 },
            { 41, 23, 37, 22 },
            { 41, 25, 37, 24 },
            { 41, 25, 37, 24 },
            { 41, 25, 37, 24 },
            { 35, 26, 45, 27 },
            {},
            { 38, 28, 45, 29 },
            {},
            { 42, 30, 41, 31 },
            { 42, 33, 37, 32 },
            { 40, 34, 32, 35 },
            {},
    };

    /**
     * Used when the defender's template has flag 2: the row is the defender's stats[1], and each
     * {type, template} pair makes one enemy of that type that loads that template row at level 1.
     */
    static int[][] specialSummons = {
            { 32, 5, 33, 5 },
            { 33, 47, 33, 47, 33, 47 },
            { 36, 48, 44, 49, 65, 50, 65, 50 },
            { 44, 52, 65, 51, 65, 51 },
            { 34, 28, 29, 8, 42, 39 },
            { 46, 20, 31, 10, 37, 21 },
            { 42, 43, 30, 9, 37, 42 } };

    /**
     * Screen rectangle that useDoor passes to isTouched, so tapping it opens a key-operated door
     * as the action keys do.
     */
    public static short[] targetRect = { 0, 0, 0, 0 };
    static short noTarget = -1;
    /**
     * Indexed by the first argument of script commands 32 and 0x411; -1 there shows no image.
     */
    public String[] imagePaths = { "/cg.png", "/bg.png" };

    public String[] textLines = {};

    /**
     * Script ids (the animId of a type 77 unit) that start only on the action key; needsKeyPress
     * scans the array in order.
     */
    public int[] keyTriggerIds = { 3, 7, 8, 9, 0xF, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20, 0x23, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F,
            0x30, 0x31, 0x32, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F, 0x40, 0x41, 0x48, 0x49, 0x4A, 0x4D, 0x4E, 0x4F, 0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x5D, 0x5F, 0x60, 0x61, 0x62, 0x63, 0x64, 0x6B };
    /**
     * Match counter for indexOfNth, set back to 1 at each call.
     */
    int matchCount = 1;
    public static boolean firstChoiceTaken = false;
    /**
     * Ticks left in a script command 28 move; 0 means the next command 28 starts a new move.
     */
    int tweenTicksLeft;
    // 奖励表,两个一组:{物品id(负数为金钱),数量}
    static final short[] rewardTable = { 0x59, 0x01, 0x15, 0x01, 0x26, 0x01, 0x3b, 0x02, -100, 0x00, 0x3e, 0x02, 0x0b, 0x01, 0x20, 0x01, 0x02, 0x01, -400, 0x00, 0x2e, 0x01, 0x0c, 0x01, 0x3F, 0x02, 0x3c, 0x02, 0x41, 0x02, -1000, 0x00,
            0x17, 0x01, 0x44, 0x01, -1500, 0x00, 0x3f, 0x03, 0x3c, 0x03, 0x36, 0x01, 0x44, 0x02, -2000, 0x00, 0x3d, 0x02, 0x40, 0x03, 0x42, 0x02, -3000, 0x00, 0x3c, 0x03, 0x22, 0x01, 0x42, 0x02, 0x0e, 0x01, 0x18, 0x01, 0x45, 0x01,
            0x3f, 0x03, -5000, 0x00, 0x46, 0x01, 0x43, 0x02, 0x05, 0x01, 0x47, 0x01, 0x2a, 0x01, 0x45, 0x01, -8000, 0x01, 0x32, 0x02, 0x10, 0x01, 0x1a, 0x01, 0x2b, 0x01, };

    static byte lastTarget = 0;
    static boolean reset = false;
    // Battle flags that nothing sets: two extra hint lines in the battle dialog, and the digit font
    // of damage numbers (both arms pick font 0).
    static boolean showHints = false;
    static boolean altDigits = false;
    // Set to 1 by the battle when the unit attacks; nothing reads it.
    int attackType;

    /**
     * Records the current position as home; in state 3 an attacker is put back here when its
     * animation is done and no combo hits remain.
     */
    public void saveHome() {
        this.homeX = this.posX;
        this.homeY = this.posY;
    }

    // 产生0到max-1的随机数
    public static int randomBelow(int max) {
        // A max of 0 or less gives 0, so a caller may pass an empty team count or row length.
        // Otherwise the result is 0 to max - 1: randomBelow(3) gives 0, 1 or 2.
        if (max <= 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt()) % max;
        }
    }

    /**
     * Returns min to max - 1: randomRange(85, 100) gives 85 to 99, since the remainder after % 15
     * lies in -14..14 and its absolute value in 0..14. max must differ from min, as % by zero
     * throws ArithmeticException.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    /**
     * slot is 1-based, so slots 1 to 5 fill rows 0 to 4; a null array leaves the row as it is, and
     * only the first ss.length entries are copied.
     */
    public static void saveStatSnapshot(int slot, short[] ss) {
        if (ss != null) {
            System.arraycopy(ss, 0, statSnapshots[slot - 1], 0, ss.length);
        }
    }

    /**
     * Copies a stored stats array onto this unit except indexes 6, 7 and 8, which keep their
     * current values; callers then run refreshStats to rebuild the maxima.
     */
    public void applyStats(short[] ss) {
        if (ss != null) {
            for (int idx = 0; idx < ss.length; idx++) {
                if (idx != 6 && idx != 7 && idx != 8) {
                    this.stats[idx] = ss[idx];
                }
            }
        }
    }

    /**
     * The value is narrowed to a byte, so 200 reads back as -56; script command 1002 uses the
     * stored value as a match count.
     */
    public static void setEventData(int index, int value) {
        eventData[index] = (byte) value;
    }

    /**
     * Maps the layer 0 tile kind at (x, y) to bits that mergeTileHit folds together; unlisted
     * kinds give 0. Every listed kind carries 0x10 and all but kind 7 carry 0x08, so kind 1 gives
     * 0x118, which is 0x100, 0x10 and 0x08.
     */
    public int tileMaskAt(int x, int y) {
        int mask = 0;
        switch (Background.getTile(0, x, y)) {
            case 1:
                mask = 0x118;
                break;
            case 2:
                mask = 0x4018;
                break;
            case 3:
                mask = 0x98;
                break;
            case 7:
                mask = 0x10;
                break;
            case 10:
                mask = 0x18;
                break;
            case 11:
                mask = 0x1018;
                break;
            case 14:
                mask = 0x8018;
                break;
        }
        return mask;
    }

    /**
     * Only the hero (type 0) gets extra bits: 0x600 when the other unit carries flag 0x40000 or
     * 0x80000, which resetState gives to talkable units, chests and types 95 to 100. The cast
     * requires other to be a Unit.
     */
    public int contactMask(Renderer other) {
        int bonus = 0;
        Unit unit = (Unit) other;
        switch (typeId) {
            case 0:
                if ((unit.flagBits & 0x40000) != 0 || (unit.flagBits & 0x80000) != 0) {
                    bonus = 0x600;
                }
                break;
        }
        return bonus;
    }

    public void onDeath() {
    }

    /**
     * Folds one tile's status into the bits gathered so far, extra, and returns the new set. For
     * kind 8 a tile with bit 0x80 always wins; without one, a 0x1000 tile replaces an earlier
     * 0x1000 tile only when its ty is smaller, and a 0x100 tile is taken only while no 0x1000 tile
     * has been seen. The winning tile goes into targetX and targetY.
     */
    public int mergeTileHit(int tx, int ty, int status, int kind, int extra) {
        int merged = extra | kind;
        switch (kind) {
            case 8:
                if ((status & 0x1180) != 0) {
                    if ((status & 0x80) != 0) {
                        merged |= 0x80;
                        this.targetX = tx;
                        this.targetY = ty;
                    } else if ((extra & 0x80) == 0) {
                        if ((status & 0x1000) != 0) {
                            if ((extra & 0x1000) == 0 || ty < this.targetY) {
                                merged |= 0x1000;
                                this.targetX = tx;
                                this.targetY = ty;
                            }
                        } else if ((extra & 0x1000) == 0 && (status & 0x100) != 0) {
                            merged |= 0x100;
                            this.targetX = tx;
                            this.targetY = ty;
                        }
                    }
                }
                break;
            // For kind 0x10 the first tile copies its 0x4000 and 0x8000 bits and each later tile
            // clears a bit it disagrees on, so a bit survives only if every tile has it: tiles
            // with 0x4000, 0x4000 and none leave it cleared.
            case 0x10:
                if ((extra & 0x10) != 0) {
                    if ((((extra & 0x4000) != 0) ^ ((status & 0x4000) != 0))) {
                        merged = merged & 0xFFFFBFFF;
                    }
                    if ((((extra & 0x8000) != 0) ^ ((status & 0x8000) != 0))) {
                        merged = merged & 0xFFFF7FFF;
                    }
                } else {
                    if ((status & 0x4000) != 0) {
                        merged |= 0x4000;
                    }
                    if ((status & 0x8000) != 0) {
                        merged |= 0x8000;
                    }
                }
                break;
            default:
                break;
        }
        return merged;
    }

    /**
     * Index -1 does nothing. An entry with bit 0x1000 goes through checkAction, and any other
     * entry is a command code for runCommand; for the hero, runAction(0) reads heroActions[0] = 2
     * and loads heroCommands row 2, state 2 with animation 8.
     */
    public void runAction(int actionIndex) {
        if (actionIndex == -1) {
            return;
        }
        short entry = actionTable[actionIndex];
        if ((entry & 0x1000) != 0) {
            runAction(this.checkAction(entry & ~0x1000));
        } else {
            runCommand(entry);
        }
    }

    /**
     * Codes -5 and -4 destroy the unit and -3 and -2 deactivate it, the flag differing within each
     * pair; other negative codes do nothing. A non-negative code holds the row in its low byte and
     * flags in its high byte: 0x2003 loads row 3, offset 15, with flag 0x2000.
     */
    public void runCommand(int code) {
        if (code < 0) {
            switch (code) {
                case -5:
                    destroy(true);
                    break;
                case -4:
                    destroy(false);
                    break;
                case -3:
                    deactivate(true);
                    break;
                case -2:
                    deactivate(false);
                    break;
            }
        } else {
            loadCommand((code & 0xFF) * 5, code & 0xFF00);
        }
    }

    public void loadCommand(int offset, int flags) {
        // flags & 8 << 8 parses as flags & 0x800, since shift binds tighter than &; that bit flips
        // the facing. Bit 0x400 sets the animation again even when state and animation already
        // match, and bit 0x4000 gives setAnimation mode 12 in place of 15.
        int toggle = (flags & 8 << 8) != 0x00 ? 1 : 0;
        int stateCode = commandScript[offset] & 0xff;
        short frame = commandScript[offset + 1];
        chainedCommand = commandScript[offset + 2];
        this.animParam = commandScript[offset + 4];
        animFrame = commandScript[offset + 3];
        // When the state and animation match and flag 0x400 is clear, the running animation is
        // kept and only the flip is applied.
        if (stateCode != this.state || frame != this.animId || (flags & 0x400) != 0x00) {
            if (toggle != 0) {
                this.flipped = !flipped;
            }
            this.state = stateCode;
            this.setAnimation(frame, (flags & 0x4000) == 0x00 ? 15 : 12);
        } else if (toggle != 0) {
            this.flip();
        }
        // Flag 0x2000 restarts the state's tick count, which script wait command 1 and tickMove
        // measure.
        if ((flags & 0x2000) != 0x00) {
            this.stateTimer = 0;
        }
    }

    /**
     * Always returns -1, so an action entry with bit 0x1000 never loads a command itself. Code 1
     * instead queues action 0 for the end of updateUnit unless the unit is in state 4.
     */
    public int checkAction(int code) {
        int result = -1;
        switch (code) {
            case 1:
                if (this.state != 4) {
                    this.nextAction = 0;
                }
                break;
        }
        return result;
    }

    // 重置,清除所有状态,恢复初始状态
    public void resetState() {
        // Clears movement, collision and battle fields, then sets the unit up by typeId. Party
        // types 0 to 3 load their template and skills and queue action 6, which runAction plays at
        // the end; pending stays -1 for every other type, so nothing is played for them.
        this.animParam = 0;
        this.blocked = 0;
        this.collideUnits = false;
        this.collideMap = false;
        this.clampToMap = false;
        this.passThrough = false;
        this.triggerEvents = false;
        this.state = 0;
        this.stateTimer = 0;
        this.animFrame = 0;
        this.chainedCommand = -1;
        this.flagBits = 0;
        this.typeFlags = 0;
        this.target = null;
        this.enabled = true;
        this.npcDialogId = 0;
        this.firstTurn = true;
        this.pauseTimer = 0;
        this.cooldown = 0;
        this.canCast = false;
        // The skill count is set to 0 before the addSkill calls below, so a second reset does not
        // add a second copy of each skill.
        this.stats[37] = 0;
        int pending = -1;
        switch (typeId) {
            case 0:
                joinTeam(0);
                collideMap = true;
                clampToMap = true;
                collideUnits = true;
                triggerEvents = true;
                // Gold is reset here, and loadSlot restores it after the party is rebuilt.
                gold = 0;
                // A heroSpawnId of 0 or more places the hero on the unit with that id.
                if (heroSpawnId >= 0) {
                    Renderer unit = findById(heroSpawnId);
                    setPosition(unit.posX, unit.posY, true);
                }
                // Template 0 at level 4 for the hero, after which the four starting skills fill
                // stats 38 to 41.
                loadUnitType(0, 4);
                addSkill(1);
                addSkill(0x1a);
                addSkill(0x1b);
                addSkill(0x1c);
                this.actionTable = heroActions;
                this.commandScript = heroCommands;
                pending = 6;
                break;
            case 1:
                loadUnitType(1, 3);
                addSkill(5);
                this.actionTable = heroActions;
                this.commandScript = heroCommands;
                pending = 6;
                break;
            case 2:
                loadUnitType(2, 3);
                addSkill(9);
                stats[29] = 1;
                this.actionTable = heroActions;
                this.commandScript = heroCommands;
                pending = 6;
                break;
            case 3:
                loadUnitType(3, 3);
                addSkill(0xd);
                this.actionTable = heroActions;
                this.commandScript = heroCommands;
                pending = 6;
                break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 65:
                recordPatrolAxis();
                // Only these patrolling types get firstTurn false, which updateMovement requires
                // before it starts an encounter.
                this.firstTurn = false;
                // Types 48, 29, 30, 31 and 33 load a fixed template row at level 1; the other
                // patrolling types keep their stats array as it already is.
                if (this.typeId == 48) {
                    loadUnitType(11, 1);
                }
                if (this.typeId == 29) {
                    this.canCast = true;
                    loadUnitType(8, 1);
                    addSkill(0x13);
                    addSkill(0x14);
                } else if (this.typeId == 30) {
                    this.canCast = true;
                    loadUnitType(9, 1);
                    addSkill(0x15);
                    addSkill(0x16);
                } else if (this.typeId == 31) {
                    this.canCast = true;
                    loadUnitType(10, 1);
                    addSkill(0x11);
                    addSkill(0x12);
                } else if (this.typeId == 33) {
                    this.canCast = true;
                    loadUnitType(47, 1);
                    addSkill(0x17);
                    addSkill(0x18);
                    addSkill(0x19);
                }
                this.state = 0;
                this.actionTable = npcActions;
                this.commandScript = npcCommands;
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
                this.facesTalker = false;
                if (this.typeId == 56) {
                    this.facesTalker = true;
                }
                recordPatrolAxis();
                this.npcDialogId = 0;
                // Makes the unit a candidate for findNearestTarget, so the hero can pick it out
                // when walking near.
                this.flagBits |= 0x40000;
                this.state = 0;
                this.actionTable = npcActions;
                this.commandScript = npcCommands;
                break;
            case 76:
                // Type 76 units are never drawn; warpToAnchor, setCameraBounds and findBattleArea
                // look them up by key or by area.
                visible = false;
                break;
            case 77: {
                // animId picks the script across four table groups laid end to end: with 10
                // CodeTables entries, id 12 takes ShortTables.scripts[2].
                int script = animId;
                if (heroInArea() && !isFlagSet(animId)) {
                    this.state = 1;
                    eventRunning = true;
                }
                // 按编号依次从各个脚本表中取出剧情脚本
                if (script < CodeTables.scripts.length) {
                    this.commandScript = CodeTables.scripts[script];
                } else if (script < CodeTables.scripts.length + ShortTables.scripts.length) {
                    this.commandScript = ShortTables.scripts[script - CodeTables.scripts.length];
                } else if (script < CodeTables.scripts.length + ShortTables.scripts.length + ActionTable.scripts.length) {
                    this.commandScript = ActionTable.scripts[script - CodeTables.scripts.length - ShortTables.scripts.length];
                } else {
                    this.commandScript = ParseTables.scripts[script - CodeTables.scripts.length - ShortTables.scripts.length - ActionTable.scripts.length];
                }
                // pauseTimer is the script position for type 77, so the script starts at its first
                // command.
                this.pauseTimer = 0;
                visible = false;
                break;
            }
            case 79: {
                int chest = animId;

                // Type 79 units are removed when their entry at 32 + animId has any bit set in its
                // low four bits, as openChest sets, or when levelChestsTaken[currentLevel] is 1.
                if ((eventFlags[chest + 0x20] & 0x0f) > 0) {
                    destroy(false);
                } else if (levelChestsTaken[BattleScene.currentLevel] == 1) {
                    destroy(false);
                }
                // Makes the chest a candidate for findNearestTarget, which gives type 0x4f units a
                // reach of 30 in place of 20.
                flagBits |= 0x40000;
                break;
            }
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
                // Types 95 to 100 carry 0x80000 in both fields; contactMask reports such units to
                // the hero.
                flagBits |= 0x80000;
                typeFlags |= 0x80000;
                break;
            default:
                // Any type not listed cannot be controlled.
                controllable = false;
                break;
        }
        // For party members this plays action 6, so they start in the walking state of
        // updatePartyMember.
        runAction(pending);
    }

    /**
     * Per-tick order: clear nextAction, play the chained command once the animation is done, run
     * the type's updater, advance the timers, then play whatever action the updater queued. Types
     * with no case here only get the chained command and the timers.
     */
    public void updateUnit() {
        this.nextAction = -1;
        if (this.frameIndex == -1) {
            this.frameIndex = 0;
        }
        // A chained code with bit 0x1000 clear, or a negative one, goes to runCommand; a positive
        // code with 0x1000 set goes through checkAction. A non-negative code loads a new row,
        // which replaces chainedCommand, so the chain moves one link per finished animation.
        if (this.chainedCommand != -1 && this.animationDone) {
            if ((this.chainedCommand & 0x1000) == 0 || this.chainedCommand < 0) {
                runCommand(this.chainedCommand);
            } else {
                runAction(this.checkAction(this.chainedCommand & 0xefff));
            }
        }
        switch (this.typeId) {
            case 0:
            case 1:
            case 2:
            case 3:
                updatePartyMember();
                break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                updateMovement();
                break;
            case 76:
                checkDoorContact();
                break;
            case 77:
                updateScript();
                break;
            case 79:
                // openChest gives an opened chest animation 52; once no dialog is showing, the
                // chest is removed.
                if (animId == 52 && !BattleScene.dialogShown) {
                    destroy(false);
                }
                break;
            default:
                break;
        }
        stateTimer++;
        turnTimer--;

        if (nextAction != -1) {
            runAction(nextAction);
        }
    }

    /**
     * Copies the first 36 template values over stats 0 to 35, which also replaces the level and
     * the equipment in slots 2 to 5, and keeps the row in stats[36] for computeStat, hasFlag and
     * findSkillValue. The level is capped at 35 even in endless mode. refreshStats(false, true)
     * rebuilds the equipment bonuses and sets every current value to its new maximum, so the unit
     * starts full.
     */
    public void loadUnitType(int unitType, int level) {
        System.arraycopy(unitTemplates[unitType], 0, stats, 0, 36);
        stats[36] = (short) unitType;
        stats[0] = (short) Math.min(level, 35);

        refreshStats(false, true);
    }

    // 存档
    public static void prepareSave(String slot, int baseId) {
        // Five records are written, at baseId through baseId + 4: the party buffer, item counts,
        // event flags, event data and levelChestsTaken. loadSlot reads the first four back at the same
        // offsets, so the ids must keep this order.
        int count = unitCounts[0];

        // Header bytes: 0 member count, 1 cutscene step, 2 level, 3 to 6 gold. Member i's block
        // starts at 7 + 61 * i, so the fourth member's 59 bytes span 190 to 248, inside the
        // 255-byte buffer.
        saveBuffer[0] = (byte) count;
        saveBuffer[1] = (byte) BattleScene.cutsceneStep;
        saveBuffer[2] = (byte) BattleScene.currentLevel;

        BoundsUtil.writeInt(saveBuffer, 3, gold);

        for (int idx = 0; idx < count; idx++) {
            unitsByTeam[0][idx].writeStats(61 * idx + 7);
            Debug.log("legendGroup[GROUP_HERO][" + idx + "]" + unitsByTeam[0][idx].stats[1]);
        }
        GameCanvas.accessRecord(slot, true, baseId, saveBuffer, 0, saveBuffer.length);
        GameCanvas.accessRecord(slot, true, baseId + 1, itemCounts, 0, itemCounts.length);
        GameCanvas.accessRecord(slot, true, baseId + 2, eventFlags, 0, eventFlags.length);
        GameCanvas.accessRecord(slot, true, baseId + 3, eventData, 0, eventData.length);
        GameCanvas.accessRecord(slot, true, baseId + 4, levelChestsTaken, 0, levelChestsTaken.length);
    }

    // 读档
    public static boolean loadSlot(String slot, int baseId, int mode, short[] overrides) {
        // Mode 1 reads the event flags, the event data and the header record, and returns whether
        // the header record held any bytes. Any other mode rebuilds the party from saveBuffer as
        // it already stands and reads no header, so a mode 1 load or a prepareSave must have
        // filled it first.
        if (mode == 1) {
            GameCanvas.accessRecord(slot, false, baseId + 2, eventFlags, 0, eventFlags.length);
            GameCanvas.accessRecord(slot, false, baseId + 3, eventData, 0, eventData.length);
            return GameCanvas.accessRecord(slot, false, baseId, saveBuffer, 0, saveBuffer.length) > 0;
        }
        // A count of 0, as an empty buffer holds, still creates one member, the hero.
        if (saveBuffer[0] == 0) {
            saveBuffer[0] = 1;
        }
        int offset = 7;

        for (int idx = 0; idx < saveBuffer[0]; idx++) {
            Unit unit;
            // overrides supplies slot 0's arguments to create from its entries 1 to 4, in place of
            // the saved type and position.
            if (overrides != null && idx == 0) {
                unit = (Unit) create(overrides[1], overrides[2], overrides[3], overrides[4]);
            } else {
                unit = (Unit) create(saveBuffer[offset], -1, BoundsUtil.readInt(saveBuffer, offset + 1), BoundsUtil.readInt(saveBuffer, offset + 5));
            }

            unit.activate();
            // With overrides on cutscene step 0 only the hero is created: no stats, followers,
            // gold or item counts are restored.
            if (overrides != null && BattleScene.cutsceneStep == 0) {
                return true;
            }
            unit.readStats(offset + 9);
            if (idx != 0) {
                unit.joinTeam(0);
            }
            // 每个队员的存档数据占61字节
            offset += 61;
        }
        gold = BoundsUtil.readInt(saveBuffer, 3);

        // enterMap calls this on entries without a pending anchor, the same case in which leaveMap
        // emptied the item counts, so they are read back here.
        GameCanvas.accessRecord(slot, false, baseId + 1, itemCounts, 0, itemCounts.length);
        return true;
    }

    /**
     * Block layout from offset: typeId (1 byte), posX and posY (4 bytes each), stats 0 and 2..5 (1
     * byte each) with stats 1 as 4 bytes, stats 9, 13 and 33 and exp (4 bytes each), then stats
     * 37..61 (1 byte each), 59 bytes in all. readStats starts 9 bytes in, after the type and
     * position that loadSlot passes to create. One-byte fields read back as 0..255, so level,
     * equipment ids and skill ids must stay within that range.
     */
    public void writeStats(int offset) {
        // loadSlot passes this byte to create as a signed value, so typeId must stay below 128.
        saveBuffer[offset++] = (byte) typeId;
        // Positions take four bytes each, unlike most stats.
        BoundsUtil.writeInt(saveBuffer, offset, posX);
        offset += 4;
        BoundsUtil.writeInt(saveBuffer, offset, posY);
        offset += 4;
        // stats 0 and 2 to 5 take one byte each and stats 1 takes four, 9 bytes in all.
        for (int idx = 0; idx < 6; idx++) {
            if (idx == 1) {
                BoundsUtil.writeInt(saveBuffer, offset, stats[idx]);
                offset += 4;
            } else {
                saveBuffer[offset++] = (byte) stats[idx];
            }
        }
        // 当前生命
        BoundsUtil.writeInt(saveBuffer, offset, stats[9]);
        offset += 4;
        BoundsUtil.writeInt(saveBuffer, offset, stats[13]);
        offset += 4;
        BoundsUtil.writeInt(saveBuffer, offset, stats[33]);
        offset += 4;
        // 经验信息
        BoundsUtil.writeInt(saveBuffer, offset, exp);
        offset += 4;
        // 技能信息
        for (int idx = 0; idx < 25; idx++) {
            saveBuffer[offset++] = (byte) stats[37 + idx];
        }
    }

    public void readStats(int offset) {
        for (int idx = 0; idx < 6; idx++) {
            if (idx == 1) {
                // stats[1] is read as an int and narrowed back to a short.
                stats[idx] = (short) BoundsUtil.readInt(saveBuffer, offset);
                offset += 4;
            } else {
                // & 0xFF reads the byte as 0 to 255, so a level of 200 comes back as 200 and not
                // -56.
                stats[idx] = (short) (saveBuffer[offset++] & 0xFF);
            }
        }
        // 当前生命
        stats[9] = (short) BoundsUtil.readInt(saveBuffer, offset);
        offset += 4;
        stats[13] = (short) BoundsUtil.readInt(saveBuffer, offset);
        offset += 4;
        stats[33] = (short) BoundsUtil.readInt(saveBuffer, offset);
        offset += 4;
        // 经验信息
        exp = BoundsUtil.readInt(saveBuffer, offset);
        offset += 4;
        // 技能信息
        for (int idx = 0; idx < 25; idx++) {
            stats[37 + idx] = (short) (saveBuffer[offset++] & 0xFF);
        }
        // true keeps the restored hp and stats[13] (columns 0 and 1), only capped to the rebuilt
        // maxima, while every other column is set to its maximum.
        this.refreshStats(true, true);
    }

    // 任务存档
    public static void saveTasks(String slot) {
        // Writes the task queue to its own record store named slot + "task": a count byte, then
        // one byte per id. The first save adds record 1 and later saves overwrite it; any
        // exception is caught and dropped.
        try {
            RecordStore store = RecordStore.openRecordStore(slot + "task", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);

            // 先写入数量,再写入任务编号
            try {
                out.writeByte(taskQueue.size());
                for (int idx = 0; idx < taskQueue.size(); idx++) {
                    out.writeByte(Integer.parseInt(taskQueue.elementAt(idx).toString()));
                }
            } catch (Exception ignored) {
            }

            byte[] bytes = stream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }

            store.closeRecordStore();
            out = null;
        } catch (Exception ignored) {
        }
    }

    // 任务读档
    public static void loadTasks(String slot) {
        // A store with no record (an empty slot) leaves the current queue as it is.
        try {
            // The store is opened with create set, so an absent store is made empty and the early
            // return leaves taskQueue as it is.
            RecordStore store = RecordStore.openRecordStore(slot + "task", true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            // The queue is replaced before reading, so a record that fails partway leaves only the
            // ids read before the failure.
            taskQueue = new Vector();
            try {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(stream);

                byte count = in.readByte();
                for (int idx = 0; idx < count; idx++) {
                    byte taskCode = in.readByte();
                    taskQueue.addElement(new Integer(taskCode));
                }
            } catch (Exception ignored) {
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the six stat groups. forceUpdate recomputes each group's equipment bonus, and
     * baseOnly decides, for the first two groups only, whether current values are kept or
     * refilled.
     */
    public void refreshStats(boolean baseOnly, boolean forceUpdate) {
        int offset = 9;
        // Column c maps to the stat group at 9 + 4c: 9, 13, 17, 21, 25 and 29.
        for (int column = 0; column < 6; column++) {
            if (forceUpdate) {
                // 累加四件装备(stats[2..5])的属性加成
                int sum = 0;
                // Equipment ids sit in stats 2 to 5, and an id of 0 or less is an empty slot. With
                // ids 3 and 7 equipped, column 2 (the group at 17) gets itemData[42 + 2] +
                // itemData[98 + 2].
                for (int slot = 2; slot <= 5; slot++) {
                    short itemId = this.stats[slot];
                    if (itemId > 0) {
                        sum += itemData[itemId * 14 + column];
                    }
                }
                // With forceUpdate false the stored bonus at offset + 3 stays as it was.
                this.stats[offset + 3] = (short) sum;
            }

            if (this.typeId != 32) {
                if (this.typeId == 36) {
                }
            }

            // baseOnly applies only to the groups at 9 and 13; every other group is refilled to
            // its maximum.
            updateStat(offset, column == 0 || column == 1 ? baseOnly : false);
            offset += 4;

            if (this.typeId != 32) {
                if (this.typeId == 36) {
                }
            }
        }
    }

    /**
     * Recomputes the maxima of the groups at 9, 13, 17, 21 and 25 without touching the equipment
     * bonuses; with baseOnly false each current value becomes its new maximum, as gainExp uses
     * after a level up.
     */
    protected void refreshAll(boolean baseOnly) {
        for (int offset = 9; offset < 29; offset += 4) {
            this.updateStat(offset, baseOnly);
        }
    }

    // 按等级计算属性基础值
    protected short computeStat(int offset, int level) {
        // Returns the level part of a group's maximum. Party types 0 to 3 use fixed linear
        // formulas: type 0 at level 10 gets 80 + 350 = 430 for group 9. Other types start from the
        // template value at offset + 2 and grow it with the level.
        int unused = 0;
        short value = unitTemplates[this.stats[36]][offset + 2];
        int step = 0;
        if (this.typeId == 0) {
            switch (offset) {
                case 9:
                    value = (short) (80 + (35 * level));
                    break;
                case 13:
                    value = (short) (40 + (20 * level));
                    break;
                case 17:
                    value = (short) (17 + (10 * level));
                    break;
                case 21:
                    value = (short) (12 + (5 * level));
                    break;
                case 25:
                    value = (short) (1 + (level / 5));
                    break;
                case 29:
                    value = (short) (7 + (level / 2));
                    break;
            }
        } else if (this.typeId == 1) {
            switch (offset) {
                case 9:
                    value = (short) (55 + (40 * level));
                    break;
                case 13:
                    value = (short) (35 + (15 * level));
                    break;
                case 17:
                    value = (short) (20 + (14 * level));
                    break;
                case 21:
                    value = (short) (14 + (7 * level));
                    break;
                case 25:
                    value = (short) (1 + (level / 3));
                    break;
                case 29:
                    value = (short) (7 + (level / 3));
                    break;
            }
        } else if (this.typeId == 2) {
            switch (offset) {
                case 9:
                    value = (short) (60 + (45 * level));
                    break;
                case 13:
                    value = (short) (30 + (13 * level));
                    break;
                case 17:
                    value = (short) (18 + (12 * level));
                    break;
                case 21:
                    value = (short) (16 + (8 * level));
                    break;
                case 25:
                    value = (short) (1 + (level / 4));
                    break;
                case 29:
                    value = (short) (6 + (level / 4));
                    break;
            }
        } else if (this.typeId == 3) {
            switch (offset) {
                case 9:
                    value = (short) (52 + (38 * level));
                    break;
                case 13:
                    value = (short) (40 + (17 * level));
                    break;
                case 17:
                    value = (short) (18 + (12 * level));
                    break;
                case 21:
                    value = (short) (13 + (6 * level));
                    break;
                case 25:
                    value = (short) (1 + (level / 5));
                    break;
                case 29:
                    value = (short) (7 + (level / 3));
                    break;
            }
        } else {
            switch (offset) {
                case 9:
                    // level++ makes the loop run once per level: from a template value of 100,
                    // level 2 gives 133 and then 30 + 133 * 103 / 100 = 166. Level 0 leaves the
                    // template value.
                    level++;
                    while (++step < level) {
                        value = (short) (30 + (value * 103 / 100));
                    }
                    break;
                case 13:
                    value = (short) (value + (35 * level));
                    break;
                case 17:
                    value = (short) (value + (10 * level));
                    break;
                case 21:
                    value = (short) (value + (2 * level));
                    break;
                case 25:
                    // Integer division: level 35 adds 525 / 100 = 5.
                    value = (short) (value + ((15 * level) / 100));
                    break;
                case 29:
                    value = (short) (value + (3 * level));
                    break;
            }
        }
        return value;
    }

    /**
     * Each group at offset holds the current value at offset, the maximum at offset + 1, a value
     * loadUnitType copies from the template at offset + 2, and the equipment bonus at offset + 3.
     * The maximum becomes bonus plus computeStat at the level in stats[0]; then setStat stores
     * either the current value capped to it, when baseOnly is set, or the maximum itself.
     */
    protected void updateStat(int offset, boolean baseOnly) {
        this.stats[offset + 1] = (short) (this.stats[offset + 3] + this.computeStat(offset, this.stats[0]));
        this.setStat(offset, this.stats[offset + (baseOnly ? 0 : 1)]);
    }

    /**
     * Adds a signed amount and floors the total at 0, so a cost larger than the purse leaves 0.
     */
    public void addGold(int amount) {
        gold += amount;
        if (gold < 0) {
            gold = 0;
        }
    }

    /**
     * For offsets 9 and up the value is capped at the entry after it, the group maximum, and
     * otherwise floored at 0: with maximum 430 and current 100, adding 500 stores 430 and adding
     * -150 stores 0. Offsets below 9 are only floored.
     */
    public int setStat(int offset, int value) {
        if (offset >= 9 && value > this.stats[offset + 1]) {
            value = this.stats[offset + 1];
        } else if (value < 0) {
            value = 0;
        }
        this.stats[offset] = (short) value;
        return value;
    }

    /**
     * Returns the stored value after clamping; callers test it against 0 and play action 5 at 0 or
     * below, action 4 otherwise.
     */
    public int addStat(int offset, int delta) {
        return this.setStat(offset, this.stats[offset] + delta);
    }

    public int getStat(int offset) {
        return this.stats[offset];
    }

    /**
     * Returns -1 at the last table level, 0 when no level is gained, and the new level otherwise.
     * remaining pays each level's cost in turn: at level 5 with exp 30, a table holding 100 at 5
     * and 150 at 6, and a gain of 250, the 280 becomes 180 at level 6 and 30 at level 7, and
     * unlockSkill runs for 6 and 7.
     */
    public int gainExp(int amount) {
        int level = this.stats[0];
        int result;
        if (level == expTable.length - 1) {
            return -1;
        }
        Debug.log("增加经验" + amount);
        Debug.log("增加经验之前的经验" + this.stats[1] + "增加对象" + this.typeId);
        int remaining = amount + this.exp;
        Debug.log("之后的经验" + remaining);
        Debug.log("");
        if (remaining >= expTable[level]) {
            while (remaining >= expTable[level]) {
                remaining -= expTable[level];
                this.unlockSkill(level + 1);
                level++;
                if (level == expTable.length - 1) {
                    remaining = 0;
                }
            }

            // Outside endless mode the level is clamped to 35, levelCapped is set and exp becomes
            // the level 35 cost.
            if (endlessMode) {
                if (level >= 99) {
                    level = 99;
                }
            } else if (level > 35) {
                level = 35;
                levelCapped = true;
                remaining = expTable[35];
            }

            this.stats[0] = (short) level;
            // refreshAll(false) refills the first five groups at the new level.
            this.refreshAll(false);

            result = level;
        } else {
            result = 0;
        }
        this.exp = remaining;
        return result;
    }

    /**
     * gainExp passes each level as it is reached: at 7, 13 and 19 types 1 to 3 each gain one
     * skill, and type 0 gains one at 13 and one at 19.
     */
    public void unlockSkill(int skill) {
        switch (this.typeId) {
            case 0:
                if (skill == 13) {
                    this.addSkill(3);
                } else if (skill == 19) {
                    this.addSkill(4);
                }
                break;
            case 1:
                if (skill == 7) {
                    this.addSkill(6);
                } else if (skill == 13) {
                    this.addSkill(7);
                } else if (skill == 19) {
                    this.addSkill(8);
                }
                break;
            case 2:
                if (skill == 7) {
                    this.addSkill(10);
                } else if (skill == 13) {
                    this.addSkill(11);
                } else if (skill == 19) {
                    this.addSkill(12);
                }
                break;
            case 3:
                if (skill == 7) {
                    this.addSkill(14);
                } else if (skill == 13) {
                    this.addSkill(15);
                } else if (skill == 19) {
                    this.addSkill(16);
                }
                break;
        }
    }

    /**
     * The skill that unlockSkill gives at this level, or -1. The reward pages ask after gainExp has
     * already added it.
     */
    public int learnSkillAtLevel(int level) {
        switch (this.typeId) {
            case 0:
                return level == 13 ? 3 : level == 19 ? 4 : -1;
            case 1:
                return level == 7 ? 6 : level == 13 ? 7 : level == 19 ? 8 : -1;
            case 2:
                return level == 7 ? 10 : level == 13 ? 11 : level == 19 ? 12 : -1;
            case 3:
                return level == 7 ? 14 : level == 13 ? 15 : level == 19 ? 16 : -1;
        }
        return -1;
    }

    /**
     * Raises the skillCounters entry of each of the first stats[37] slots whose value at 38 + 2 *
     * slot is positive, then raises once more the first counter whose value equals skillId; script
     * command 35 calls it on the hero.
     */
    public void markSkill(int skillId, int extra) {
        for (int slot = 0; slot < this.stats[37]; slot++) {
            if (this.stats[38 + slot * 2] > 0) {
                this.skillCounters[slot]++;
            }
        }

        for (int slot = 0; slot < this.skillCounters.length; slot++) {
            if (this.skillCounters[slot] == skillId) {
                this.skillCounters[slot]++;
                return;
            }
        }
    }

    /**
     * stats[37] is the skill count and the skills sit from stats[38]; the array holds 24 of them,
     * up to stats[61], and writeStats saves the count and all 24 slots.
     */
    public void addSkill(int skill) {
        this.stats[38 + this.stats[37]] = (short) skill;
        this.stats[37]++;
    }

    /**
     * skillList[0] counts the entries stored from index 1, up to 24 of them.
     */
    public void addSkillRecord(int record) {
        this.skillList[1 + this.skillList[0]] = (short) record;
        this.skillList[0]++;
    }

    /**
     * unit is an item id. Items whose column 10 in itemData is 6 are never counted and return 0;
     * the rest add delta and clamp through setItemCount, so 98 plus 5 stores 99.
     */
    public static int changeItemCount(int unit, int delta) {
        if (itemData[unit * 14 + 10] == 6) {
            return 0;
        }
        return setItemCount(unit, delta + itemCounts[unit]);
    }

    /**
     * Clamps to 0..99, which also keeps the count within a signed byte.
     */
    public static int setItemCount(int unit, int level) {
        if (level <= 0) {
            level = 0;
        } else if (level > 99) {
            level = 99;
        }
        itemCounts[unit] = (byte) level;
        return level;
    }

    // 编号0返回金钱,其余返回物品数量
    public static int getItemCount(int unit) {
        // Ids outside 1 to itemCounts.length - 1 return 0.
        if (unit == 0) {
            return gold;
        } else if (unit > 0 && unit < itemCounts.length) {
            return itemCounts[unit];
        }
        return 0;
    }

    // 加入队伍
    public void joinTeam(int team) {
        // Takes the first empty slot and sets the team count to that slot plus one; a full team
        // leaves the unit out and returns before refresh. On team 0 the member in slot 0 becomes
        // playerUnit and the camera target, and any later member is hidden and takes no input
        // until followLeader shows it.
        Unit[] members = unitsByTeam[team];
        int slot = 0;
        while (slot < members.length) {
            if (members[slot] == null) {
                members[slot] = this;
                unitCounts[team] = slot + 1;
                break;
            }
            slot++;
        }
        if (slot == members.length) {
            return;
        }

        this.refresh();
        if (team == 0) {
            playerUnit = members[0];
            Background.followTarget = playerUnit;
            if (this != playerUnit) {
                this.visible = false;
                this.controllable = false;
            }
            sortLayer();
        }
    }

    // 离开队伍
    public void leaveTeam(int team) {
        // Shifts the members after this one down by one slot and recounts up to the first empty
        // slot. Removing B from [A, B, C]: slot 1 takes C, slot 2 takes null and the count becomes
        // 2. For a unit not in the team the slots stay in place and the count is the number of
        // members.
        Unit[] members = unitsByTeam[team];

        int count = 0;
        int found = 0;

        for (int idx = 0; idx < members.length && members[idx] != null; idx++) {
            count++;
            if (members[idx] == this) {
                found = 1;
                count--;
            }
            if (found != 0) {
                members[idx] = idx < members.length - 1 ? members[idx + 1] : null;
            }
        }
        unitCounts[team] = count;

        if (team == 0) {
            playerUnit = members[0];
            Background.followTarget = playerUnit;
        }
    }

    // 清空队伍
    public static void clearTeam(int team) {
        // Clears each member's effect records, then removes it: on team 1 a unit with aiId 0 or
        // more, which script command 2 sets, is deactivated and the rest are destroyed. Slots are
        // emptied and the count set to 0.
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < members.length && members[idx] != null; idx++) {
            members[idx].clearStatusEffects();
            if (team == 1 && members[idx].aiId >= 0) {
                members[idx].deactivate(false);
            } else {
                members[idx].destroy(false);
            }
            members[idx] = null;
        }
        unitCounts[team] = 0;
    }

    /**
     * Puts the unit back to the walk start with no replayed steps and no trigger, so the member
     * behind it waits for six new steps again.
     */
    public void resetFollowTrail() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.triggered = false;
        this.slotIndex = 0;
    }

    // 沿着前一个队员记录的步伐跟随移动
    public void followLeader(Unit leader) {
        // Replays the leader's steps six behind it. When the leader's sixth step is written, the
        // follower is shown at the walk start facing startDir; from then on each call reads the
        // leader's entry at the follower's own slotIndex, moves 8 (or 5) that way and copies the
        // entry into its own history. Directions 0 to 3 move left, right, down and up.
        int dir;
        if (leader.slotIndex == slotCount && !leader.triggered) {
            leader.triggered = true;
            this.visible = true;
            this.setPosition(startX, startY, true);
            this.setAnimation(startDir, 15);
        }
        if (leader.triggered) {
            if (this.slotIndex > 5) {
                this.slotIndex = 0;
            }
            dir = leader.slotHistory[this.slotIndex] & 0xf;
            int amount;
            if ((leader.slotHistory[this.slotIndex] >> 4 & 0xf) == 1) {
                amount = leader.maxRange;
            } else {
                amount = leader.maxStep;
            }
            int step = amount;

            switch (dir) {
                case 0:
                    this.offsetX -= step;
                    break;

                case 1:
                    this.offsetX += step;
                    break;

                case 2:
                    this.offsetY += step;
                    break;

                case 3:
                    this.offsetY -= step;
                    break;
            }
            // Copying the step lets the next follower trail this one the same way, six steps
            // further back.
            this.slotHistory[this.slotIndex] = leader.slotHistory[this.slotIndex];
            this.slotIndex++;

            this.setAnimation(4 + dir, 1039);
            this.setPosition(this.startX + this.offsetX, this.startY + this.offsetY, true);
        }
    }

    /**
     * State 0 walks the hero each tick and drives the followers; states 3, 4, 6, 7, 8 and 9 run a
     * battle turn.
     */
    public void updatePartyMember() {
        switch (this.state) {
            case 0:
                // The start point and facing are captured once per walk. finishBattle clears
                // walkStartSaved so the next walk captures them again.
                if (!walkStartSaved) {
                    walkStartSaved = true;
                    startX = this.posX;
                    startY = this.posY;
                    startDir = getDirection(animId);
                }

                int moved = 0;

                // 触屏点击转换为方向键
                if (GameCanvas.isKeyPressed(GameCanvas.POINTER_KEY)) {
                    int dir;

                    // A tap on targetUnit's hitbox posts one key; otherwise the larger distance
                    // from the hero picks one of four direction keys. A tap 30 right and 10 below
                    // the hero gives 900 > 100, so the horizontal key for dx >= 0.
                    if (targetUnit != null && BoundsUtil.contains(targetUnit.hitBox, GameCanvas.touchX + Background.offsetX, GameCanvas.touchY + Background.offsetY)) {
                        dir = 16388;
                    } else {
                        int dx = GameCanvas.touchX + Background.offsetX - playerUnit.posX;
                        int dy = GameCanvas.touchY + Background.offsetY - playerUnit.posY;

                        if (dx * dx > dy * dy) {
                            dir = dx >= 0 ? 16387 : 16386;
                        } else {
                            dir = dy >= 0 ? 16385 : 16384;
                        }
                    }

                    GameCanvas.postKey(0, dir);
                    GameCanvas.postKey(4, dir);
                }

                if (walkEnabled) {
                    // The first held key in inputKeys order wins; key index k sets walking
                    // animation 4 + k and lastStepDir k.
                    for (int key = 0; key < inputKeys.length; key++) {
                        if (GameCanvas.isKeyPressed(inputKeys[key])) {
                            this.setAnimation(4 + key, 1039);
                            moved = 1;
                            lastStepDir = key;
                            break;
                        }
                    }
                }

                // Each tick the hero moves is a step that the followers replay.
                heroStepped = speedX != 0 || speedY != 0;
                applyMovement();

                // Blocked movement cancels heroStepped, so no step is recorded for followers on
                // this tick.
                if (this.blocked != 0) {
                    heroStepped = false;
                }

                // Each tick while heroStepped is set, the queued command is recorded, and every
                // follower replays from the member ahead of it.
                if (heroStepped == true) {
                    if (this.slotIndex > 5) {
                        this.slotIndex = 0;
                    }
                    this.slotHistory[this.slotIndex] = lastStepDir;
                    this.slotIndex++;
                    if (unitCounts[0] > 1) {
                        for (int idx = 1; idx < unitCounts[0]; idx++) {
                            if (idx == 1) {
                                unitsByTeam[0][idx].followLeader(this);
                            } else {
                                unitsByTeam[0][idx].followLeader(unitsByTeam[0][idx - 1]);
                            }
                        }
                    }
                } else {
                    // When the hero does not step, each follower takes animation 0 plus its
                    // facing, the same standing ids the hero takes below.
                    if (unitCounts[0] > 1) {
                        for (int idx = 1; idx < unitCounts[0]; idx++) {
                            unitsByTeam[0][idx].setAnimation(0 + getDirection(unitsByTeam[0][idx].animId), 1039);
                        }
                    }
                }

                // No walking key held: the hero shows the standing animation for its current
                // facing.
                if (moved == 0) {
                    this.setAnimation(0 + getDirection(this.animId), 1039);
                }

                findNearestTarget();
                break;
            case 3:
                // State 3 is the attack. comboAttack is cleared at once, so only skill effect 12
                // during this attack sets it again.
                this.comboAttack = false;
                // While attrs[0] - posX is nonzero, the targets are walked toward the skill's spot
                // each tick.
                if (this.attrs[0] - this.posX != 0x00) {
                    this.moveTargetsToSkillSpot();
                }
                // A hit lands on each tick where the target's effect has a nonzero attrs[0].
                if (this.target.effect.attrs[0] != 0) {
                    this.performAttack();
                }
                // With the animation done and no combo hits left, the attacker goes back to the
                // spot saveHome stored.
                if (this.animationDone && this.comboHitsLeft == 0) {
                    this.setPosition(this.homeX, this.homeY, false);
                }
                // isTurnOver lowers the target's pauseTimer each time it is asked. The turn ends
                // when the combo is spent or the target is down, and action 0 then sets state 2;
                // otherwise action 3 restarts the attack for the next combo hit.
                if (this.animationDone && this.target.isTurnOver()) {
                    if (this.comboHitsLeft <= 0 || this.target.getStat(9) <= 0) {
                        Background.stopShake();
                        Background.stopFlash();
                        this.nextAction = 0;
                        this.clearPending();
                    } else {
                        this.nextAction = 3;
                    }
                }
                break;
            case 4:
                // State 4 waits for its animation, then counts pauseTimer down before going back
                // to action 0.
                if (this.animationDone) {
                    if (--this.pauseTimer <= 0x00) {
                        this.nextAction = 0;
                        this.clearPending();
                    }
                }
                break;
            case 6:
            case 7:
                if (this.attrs[0] - this.posX != 0x00) {
                    this.moveTargetsToSkillSpot();
                }
                break;
            case 8:
                // State 8 repeats recoil: each time the animation ends and pauseTimer runs out,
                // burstCount drops, and while it stays above 0 the unit takes -recoil with a
                // 15-tick pause, playing action 5 if that leaves no hp and action 14 otherwise.
                if (animationDone && tickTimer()) {
                    burstCount--;
                    if (burstCount <= 0) {
                        burstCount = 0;
                        nextAction = 0;
                    } else {
                        pauseTimer = 0xf;
                        damage = -recoil;
                        if (addStat(9, damage) <= 0) {
                            runAction(5);
                        } else {
                            runAction(14);
                        }
                    }
                }
                break;
            case 9:
                // State 9 waits on the target's effect: a hit lands while its attrs[0] is nonzero,
                // and once it has finished, a unit hitting its own type ends the turn at once,
                // while otherwise the turn waits for isTurnOver and goes on with action 13 when
                // comboAttack is set.
                if (target.effect.attrs[0] != 0) {
                    performAttack();
                } else if (target.effect.animationDone) {
                    if (typeId == target.typeId) {
                        Background.stopShake();
                        Background.stopFlash();
                        nextAction = 0;
                        clearPending();
                    } else if (target.isTurnOver()) {
                        if (comboAttack) {
                            nextAction = 13;
                        } else {
                            Background.stopShake();
                            Background.stopFlash();
                            nextAction = 0;
                            clearPending();
                        }
                    }
                }
                break;
        }
    }

    // 找最近的可交互单位,并把提示标记放到它头上
    public void findNearestTarget() {
        // Scans every unit in the list and keeps the closest one with flag 0x40000 within reach,
        // starting at 20; meeting a type 0x4f unit sets the reach to 30 for the rest of the scan.
        // The marker sits 5 above the winner and is hidden when the winner is type 0x4f.
        targetUnit = null;

        Unit unit = (Unit) first;
        int best = 20;

        for (; unit != null; unit = (Unit) unit.next) {
            if (unit.typeId == 0x4f) {
                best = 30;
            }
            if ((unit.flagBits & 0x40000) != 0) {
                int distance = BoundsUtil.distance(unit.posX - posX, unit.posY - posY);
                if (distance < best) {
                    best = distance;
                    targetUnit = unit;
                }
            }
        }
        if (targetUnit != null) {
            cursorUnit.visible = true;
            int sprite;
            switch (targetUnit.typeId) {
                case 0x4f:
                    sprite = 0;
                    cursorUnit.visible = false;
                    break;
                default:
                    sprite = 0;
                    break;
            }
            cursorUnit.setAnimation(sprite, 1024);
            cursorUnit.setPosition(targetUnit.posX, targetUnit.posY - 5, false);
        } else {
            cursorUnit.visible = false;
        }
    }

    public int getNpcDialogId() {
        return this.npcDialogId;
    }

    /**
     * The action that runAction started is over: its chain of commands has ended and the last
     * animation has played once (the battle waits for this before the next turn).
     */
    public boolean isActionDone() {
        return this.chainedCommand == -1 && this.animationDone;
    }

    /**
     * A dialog step shows the marker of the given type (the cursor unit, type 0x5d) over this
     * unit with animation anim, as script command 31 does; restart plays it from the start even
     * when it is already showing.
     */
    public void showMarker(int type, int anim, boolean restart) {
        if (cursorUnit != null && cursorUnit.typeId == type) {
            cursorUnit.visible = true;
            cursorUnit.setAnimation(anim, restart ? 0 : 1024);
            cursorUnit.setPosition(this.posX + 10, this.posY, false);
        }
    }

    /**
     * State 0 patrols through tickMove with a 30-tick turn. A unit with firstTurn false whose area
     * overlaps the hero's hitbox, and which is within 50 of the hero while encounters are enabled,
     * moves to state 1, takes control from the hero and heads for it; state 1 starts the encounter
     * once within 20. States 3, 6, 7, 8 and 9 run the battle turn much as updatePartyMember does.
     */
    public void updateMovement() {
        switch (this.state) {
            case 0:
                tickMove(0x1E);
                if (this.firstTurn == false) {
                    if (BoundsUtil.intersects(this.area, playerUnit.hitBox)
                            && BoundsUtil.distance(this.posX - playerUnit.posX, this.posY - playerUnit.posY) < 50) {
                        if (BattleScene.encounterEnabled) {
                            this.state = 1;
                            playerUnit.controllable = false;
                            this.moveTowards(playerUnit);
                        }
                    }
                }
                break;

            case 1:
                if (BoundsUtil.distance(this.posX - playerUnit.posX, this.posY - playerUnit.posY) < 20) {
                    startEncounter();
                }
                break;

            case 3:
                if (this.attrs[0] - this.posX != 0x00) {
                    this.moveTargetsToSkillSpot();
                }
                if (this.target.effect.attrs[0] != 0) {
                    this.performAttack();
                }

                if (this.animationDone && this.comboHitsLeft == 0) {
                    this.setPosition(this.homeX, this.homeY, false);
                }
                if (this.animationDone && this.target.isTurnOver()) {
                    if (this.comboHitsLeft <= 0 || this.target.getStat(9) <= 0) {
                        Background.stopShake();
                        Background.stopFlash();
                        this.nextAction = 0;
                    } else {
                        this.nextAction = 3;
                    }
                }
                break;

            case 6:
            case 7:
                if (this.attrs[0] - this.posX != 0x00) {
                    this.moveTargetsToSkillSpot();
                }
                break;

            case 8:
                if (!this.animationDone || !this.tickTimer()) {
                    break;
                }
                this.burstCount--;
                if (this.burstCount <= 0) {
                    // burstCount reaching 0 queues action 0 and returns at once.
                    this.burstCount = 0;
                    this.nextAction = 0;
                    return;
                }
                this.pauseTimer = 0xf;

                this.damage = -this.recoil;
                if (this.addStat(9, this.damage) <= 0) {
                    this.runAction(5);
                } else {
                    this.runAction(14);
                }
                break;
            case 9:
                if (this.target.effect.attrs[0] != 0) {
                    this.performAttack();
                }
                if (this.target.effect.animationDone) {
                    if (this.typeId == this.target.typeId) {
                        Background.stopShake();
                        Background.stopFlash();
                        this.nextAction = 0;
                        this.clearPending();
                        break;
                    }
                    if (this.target.isTurnOver()) {
                        if (this.comboAttack) {
                            this.nextAction = 13;
                            break;
                        } else {
                            Background.stopShake();
                            Background.stopFlash();
                            this.nextAction = 0;
                            this.clearPending();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Records this unit as encounterUnit; the fade and battle music start only while no dialog is
     * showing.
     */
    public void startEncounter() {
        encounterUnit = this;
        if (!BattleScene.dialogShown) {
            BattleScene.startFade((byte) 0);
            BattleScene.playMusic(1, -1);
        }
    }

    /**
     * Looks for a type 76 battle area holding this unit. If one is found, the hero's map spot is
     * saved and the hero is moved to the area's linked anchor, whose key pairs with the area's
     * animId (6 with 7), and setUpBattle builds the fight with that anchor and this unit. With no
     * area or no anchor the hero regains control and this unit is removed.
     */
    public void enterBattle() {
        Unit unit = findBattleArea();
        if (unit != null) {
            savedX = playerUnit.posX;
            savedY = playerUnit.posY;
            battleAreaAnchor = unit;

            Unit found = warpToAnchor(unit.linkedAnchorKey());
            if (found != null) {
                setUpBattle(found, this);
                return;
            }
        }
        playerUnit.controllable = true;
        this.destroy(false);
    }

    /**
     * pauseTimer drops on every call, even when the answer is false, because it is tested first. A
     * unit set to 15 by a hit answers true on the 15th call once it is in state 2, which action 0
     * sets, or has no hp left.
     */
    public boolean isTurnOver() {
        return --pauseTimer <= 0
                && ((firstTurn ? (state == 2) : (state == 2))
                        || getStat(9) <= 0);
    }

    /**
     * Lowers pauseTimer and reports whether it has run out; from 15 the 15th call returns true.
     */
    public boolean tickTimer() {
        return --pauseTimer <= 0;
    }

    /**
     * A column 4 of -2 walks every living member of the team chosen by targetsTeam1 to columns 11
     * and 12. A column 0 of -1 walks target to targetPositions[0]. Otherwise target walks to
     * columns 11 and 12.
     */
    public void moveTargetsToSkillSpot() {
        this.pauseTimer = 0;

        boolean hasNoTarget = (skillData[BattleScene.skillOrItemId][0] == -1);
        if (skillData[BattleScene.skillOrItemId][4] == -2) {
            int team = BattleScene.targetsTeam1 ? 1 : 0;
            for (int idx = 0; idx < unitCounts[team]; idx++) {
                Unit member = unitsByTeam[team][idx];
                if (member.getStat(9) > 0) {
                    member.pauseTimer = 15;
                    member.walkTo(skillData[BattleScene.skillOrItemId][11], skillData[BattleScene.skillOrItemId][12], member.firstTurn, true);
                }
            }
        } else if (hasNoTarget) {
            target.walkTo(targetPositions[0][0], targetPositions[0][1], target.firstTurn, true);
        } else {
            target.walkTo(skillData[BattleScene.skillOrItemId][11], skillData[BattleScene.skillOrItemId][12], target.firstTurn, true);
        }
    }

    /**
     * comboHitsLeft drops by one per hit. A column 4 of -2 hits every living member of the team chosen
     * by targetsTeam1; otherwise only target is hit. A column 15 of 0 deals damage, and any other
     * value hands over to applySkillEffect.
     */
    public void performAttack() {
        comboHitsLeft--;
        this.pauseTimer = 0;
        int team = BattleScene.targetsTeam1 ? 1 : 0;

        if (skillData[BattleScene.skillOrItemId][4] == -2) {
            for (int idx = 0; idx < unitCounts[team]; idx++) {
                Unit unit = unitsByTeam[team][idx];
                if (unit.getStat(9) > 0) {
                    if (skillData[BattleScene.skillOrItemId][15] == 0) {
                        // calcDamage returns a negative amount, so adding the attacker's level
                        // moves it toward 0: -120 at level 10 becomes -110.
                        unit.damage = calcDamage(this, unit) + this.stats[0];
                        unit.lastCommand = 0;

                        // A reflecting unit takes nothing: its reflect image is removed, and the
                        // attacker takes the hit times reflectRate / 100, so -200 at 50 comes back
                        // as -100. reflecting is cleared, so one reflect covers one hit.
                        if (unit.reflecting) {
                            unit.reflecting = false;
                            if (unit.reflectTarget != null) {
                                unit.reflectTarget.destroy(false);
                            }
                            unit.reflectTarget = null;
                            this.damage = unit.damage * unit.reflectRate / 100;
                            unit.damage = 0;
                            this.pauseTimer = 15;
                            if (this.addStat(9, this.damage) <= 0) {
                                this.runAction(5);
                            } else {
                                this.runAction(4);
                            }
                        } else {
                            if (unit.addStat(9, unit.damage) <= 0) {
                                unit.runAction(5);
                            } else {
                                unit.runAction(4);
                            }
                        }
                    } else {
                        unit.applySkillEffect(BattleScene.skillOrItemId, this);
                    }
                    // target ends as the last living member hit, the one states 3 and 9 then wait
                    // on.
                    target = unit;
                }
            }
        } else {
            // 15 ticks of pause before isTurnOver can end the target's turn.
            target.pauseTimer = 15;
            if (skillData[BattleScene.skillOrItemId][15] == 0) {
                target.damage = calcDamage(this, target);
                target.lastCommand = 0;

                if (target.reflecting) {
                    target.reflecting = false;
                    target.reflectTarget = null;
                    this.damage = target.damage * target.reflectRate / 100;
                    target.damage = 0;
                    this.pauseTimer = 15;
                    if (this.addStat(9, this.damage) <= 0) {
                        this.runAction(5);
                    } else {
                        this.runAction(4);
                    }
                } else {
                    if (target.addStat(9, target.damage) <= 0) {
                        target.runAction(5);
                    } else {
                        target.runAction(4);
                    }
                }
            } else {
                target.applySkillEffect(BattleScene.skillOrItemId, this);
            }
        }
        // Bit 1 of column 9 starts a flash and bit 2 a shake. Both are stopped when the turn ends
        // in updatePartyMember or updateMovement.
        if ((skillData[BattleScene.skillOrItemId][9] & 1) != 0) {
            Background.startFlash();
        }
        if ((skillData[BattleScene.skillOrItemId][9] & 2) != 0) {
            Background.startShake();
        }
    }

    // 根据技能的附加效果编号结算效果
    public void applySkillEffect(int skillIndex, Unit other) {
        // this is the unit hit and other the attacker. Column 10 gives the turns an effect lasts,
        // column 16 a chance or a percent, and columns 5 and 7 select and scale amounts; the
        // effects fill activeBuff or debuff, which applyBuffs and tickBuffs use later.
        switch (skillData[skillIndex][15]) {
            case 1: // 中毒
                if (BattleScene.rollChance(skillData[skillIndex][16])) {
                    // Poison stores {1, turns, column 7 percent of the attacker's attack}, applies
                    // that amount to hp now, and applyBuffs loads it into damage again each turn.
                    debuff[0] = 1;
                    debuff[1] = skillData[skillIndex][10];
                    debuff[2] = (short) ((skillData[skillIndex][7] * other.stats[0x11]) / 100);
                    damage = debuff[2];
                    if (addStat(9, damage) <= 0) {
                        runAction(5);
                    } else {
                        runAction(4);
                    }
                }
                Debug.log("中毒!!!");
                break;
            case 2: // 附加伤害
                if (BattleScene.rollChance(skillData[skillIndex][16])) {
                    // On success burstCount 2 arms the recoil rounds, and the hit is column 16
                    // percent of the attacker's attack; on failure the unit takes a normal hit.
                    burstCount = 2;
                    damage = other.stats[0x11] * skillData[skillIndex][16] / 100;
                    if (addStat(9, damage) <= 0) {
                        runAction(5);
                    } else {
                        runAction(14);
                    }
                    Debug.log("附加伤害成功!");
                } else {
                    damage = other.calcDamage(other, this);
                    if (addStat(9, damage) <= 0) {
                        runAction(5);
                    } else {
                        runAction(4);
                    }
                    Debug.log("附加伤害没成功!");
                }
                break;
            case 3:
                // A positive column 16 is a buff and any other value a debuff, as a percent of
                // this unit's attack: attack 200 with -20 stores -40.
                if (skillData[skillIndex][16] > 0) {
                    activeBuff[0] = 3;
                    activeBuff[1] = skillData[skillIndex][10];
                    activeBuff[2] = (short) (this.stats[0x11] * skillData[skillIndex][16] / 100);
                    Debug.log("加攻击");
                } else {
                    debuff[0] = 3;
                    debuff[1] = skillData[skillIndex][10];
                    debuff[2] = (short) (this.stats[0x11] * skillData[skillIndex][16] / 100);
                    Debug.log("减攻击");
                }
                break;
            case 4:
                // As effect 3, for defense, stats[21].
                if (skillData[skillIndex][16] > 0) {
                    activeBuff[0] = 4;
                    activeBuff[1] = skillData[skillIndex][10];
                    activeBuff[2] = (short) (this.stats[0x15] * skillData[skillIndex][16] / 100);
                    Debug.log("加防御");
                } else {
                    debuff[0] = 4;
                    debuff[1] = skillData[skillIndex][10];
                    debuff[2] = (short) (this.stats[0x15] * skillData[skillIndex][16] / 100);
                    Debug.log("减防御");
                }
                break;
            case 5: // 吸血
                pauseTimer = 15;
                // Column 5 of 0 adds column 16 plus column 7 times the attacker's level to this
                // unit. Otherwise this unit takes a normal hit and the attacker gains column 16
                // percent of it: a -100 hit at 50 gives the attacker +50.
                if (skillData[skillIndex][5] == 0) {
                    damage = skillData[skillIndex][16] + skillData[skillIndex][7] * other.stats[0];
                    addStat(9, damage);
                } else {
                    damage = other.calcDamage(other, this);
                    other.damage = (-damage * skillData[skillIndex][16]) / 100;
                    other.pauseTimer = 15;
                    other.addStat(9, other.damage);
                    if (addStat(9, damage) <= 0) {
                        runAction(5);
                    } else {
                        runAction(4);
                    }
                    Debug.log("吸血");
                }
                break;
            case 6:
                debuff[0] = 6;
                debuff[1] = skillData[skillIndex][10];
                debuff[2] = 0;
                damage = 0;
                Debug.log("嗜睡");
                break;
            case 7: // 定身
                debuff[0] = 7;
                debuff[1] = skillData[skillIndex][10];
                debuff[2] = 0;
                damage = 0;
                Debug.log("定身");
                break;
            case 8: // 反射
                // Reflect starts at once and its rate is stored, so applyBuffs can set it again
                // each turn until tickBuffs ends it.
                activeBuff[0] = 8;
                activeBuff[1] = skillData[skillIndex][10];
                activeBuff[2] = skillData[skillIndex][16];
                damage = 0;
                reflectRate = activeBuff[2];
                reflecting = true;
                if (reflectTarget == null) {
                }
                Debug.log("反射");
                break;
            case 9:
                debuff[0] = 9;
                debuff[1] = skillData[skillIndex][10];
                debuff[2] = 0;
                damage = 0;
                Debug.log("技能锁定");
                break;
            case 10: // 重击
                damage = other.calcDamage(other, this) * 2;
                Debug.log("重击");
                break;
            case 11:
                activeBuff[0] = 11;
                activeBuff[1] = skillData[skillIndex][10];
                activeBuff[2] = (short) (this.stats[29] * skillData[skillIndex][16] / 100);
                damage = 0;
                Debug.log("增加攻击速度");
                break;
            case 12: // 连击
                // The attacker gets column 16 combo hits and comboAttack, which state 9 turns into
                // action 13.
                other.comboHitsLeft = (byte) skillData[skillIndex][16];
                // skillOrItemId is set to 0 before calcDamage, so this hit and every later one read
                // row 0 of skillData.
                BattleScene.skillOrItemId = 0;
                damage = other.calcDamage(other, this);
                other.comboAttack = true;
                Debug.log("连击");
                break;
            case 13:
                activeBuff[0] = 13;
                activeBuff[1] = skillData[skillIndex][10];
                // Column 5 of 0 adds column 16 to stats[25], the value calcDamage's 0 to 99 roll
                // must not exceed for a double hit.
                if (skillData[skillIndex][5] == 0) {
                    damage = skillData[skillIndex][16];
                    addStat(25, damage);
                }
                Debug.log("加暴击");
                break;
            case 14:
                // 恢复百分之30生命
                stats[9] = (short) (getStat(10) * 30 / 100);
                // The hp is replaced, not added to: a maximum of 430 leaves 129 whatever the unit
                // had. Action 0 then returns it to state 2.
                runAction(0);
                break;
        }
    }

    /**
     * For the hero's team only: adds each member's hp maximum and stats[13] maximum to the current
     * values, which setStat caps, so both end full; then plays action 0 and clears battleDone.
     */
    public static void resetTurn() {
        int team = 0;
        for (int idx = 0; idx < unitCounts[team]; idx++) {
            Unit unit = unitsByTeam[team][idx];
            unit.addStat(9, unit.getStat(10));
            unit.addStat(13, unit.getStat(14));
            unit.runAction(0);
        }
        battleDone = false;
    }

    public void clearBuffs() {
        for (int idx = 0, count = buffs.length; idx < count; idx++) {
            buffs[idx] = 0;
        }
    }

    /**
     * Clears the effect records only; the sleeping, frozen, silenced and poisoned flags stay until
     * tickBuffs or resetTeamStatus clears them.
     */
    public void clearStatusEffects() {
        for (int idx = 0; idx < 3; idx++) {
            debuff[idx] = 0;
            activeBuff[idx] = 0;
        }
    }

    /**
     * Rebuilds the turn's modifiers from the two records. The debuff is read after the buff, so
     * when both touch the same slot the debuff wins: a +40 attack buff and a -30 attack debuff
     * leave buffs[2] at -30.
     */
    public void applyBuffs() {
        clearBuffs();
        if (activeBuff[0] != 0) {
            switch (activeBuff[0]) {
                case 3:
                    buffs[2] = activeBuff[2];
                    Debug.log("增加攻击后====" + buffs[2]);
                    break;
                case 4:
                    buffs[3] = activeBuff[2];
                    break;
                case 8:// 反射
                    reflectRate = activeBuff[2];
                    reflecting = true;
                    break;
                case 11:
                    speedBonus = activeBuff[2];
                    break;
            }
        }
        if (debuff[0] != 0) {
            switch (debuff[0]) {
                case 1:
                    poisoned = true;
                    damage = debuff[2];
                    break;
                case 3:
                    buffs[2] = debuff[2];
                    break;
                case 4:
                    buffs[3] = debuff[2];
                    break;
                case 6:
                    sleeping = true;
                    poisoned = false;
                    break;
                case 7:
                    frozen = true;
                    break;
                case 9:
                    silenced = true;
                    break;
                case 11:
                    speedBonus = debuff[2];
                    break;
            }
        }
    }

    /**
     * Counts each record down by one turn and clears its code at 0, ending speed and reflect
     * effects. The status flags, damage and buffs are cleared on every call, so they hold for a
     * turn only when applyBuffs runs after this.
     */
    public void tickBuffs() {
        if (activeBuff[0] != 0) {
            activeBuff[1]--;
        }
        if (activeBuff[1] == 0) {
            if (activeBuff[0] == 11)
            {
                speedBonus = 0;
            }
            if (activeBuff[0] == 8) // 反射
            {
                reflecting = false;
                if (reflectTarget != null) {
                    reflectTarget.destroy(false);
                    reflectTarget = null;
                }
            }
            activeBuff[0] = 0;
        }
        if (debuff[0] != 0) {
            debuff[1]--;
        }
        if (debuff[1] == 0) {
            if (debuff[0] == 11)
            {
                speedBonus = 0;
            }
            debuff[0] = 0;
        }
        sleeping = false;
        frozen = false;
        silenced = false;
        poisoned = false;
        damage = 0;
        lastCommand = 0;
        clearBuffs();
    }

    // 计算伤害,返回负数
    public int calcDamage(Unit attacker, Unit defender) {
        // Worked case with variance 90, attack 200, defense 50, column 8 at 100 and column 7 at 0:
        // (-200 + 0) * 90 / 100 + 50 = -130, a 130 hit before the type bonuses and the double-hit
        // roll. If defense cancels the hit, dmg becomes -15 to -24. Any result under 25 is finally
        // replaced by 10 to 24.
        int atk = attacker.getStat(17) + attacker.buffs[2];// 攻
        int def = defender.getStat(21) + defender.buffs[3];// 防
        int variance = randomRange(85, 100);
        // Column 14 picks the formula: 0 adds level times column 7, 1 adds that plus 30, 2 ignores
        // attack and defense for column 7 at 85 to 99 percent, 3 scales by column 7 percent and
        // adds column 16 per level, and 4 doubles column 7 percent with no double-hit roll. Each
        // applies only when column 15 is 0.
        short skillType = skillData[BattleScene.skillOrItemId][14];
        int dmg = ((-atk) * skillData[BattleScene.skillOrItemId][8] / 100 + skillData[BattleScene.skillOrItemId][7]) * variance / 100 + def;

        if (dmg >= 0) {
            dmg = -randomRange(15, 25);
        }
        int result = -dmg;

        if (skillType == 0 && skillData[BattleScene.skillOrItemId][15] == 0) {
            result += attacker.stats[0] * skillData[BattleScene.skillOrItemId][7];
        }
        if (skillType == 1 && skillData[BattleScene.skillOrItemId][15] == 0) {
            result += attacker.stats[0] * skillData[BattleScene.skillOrItemId][7] + 30;
        }
        if (skillType == 2 && skillData[BattleScene.skillOrItemId][15] == 0) {
            int variance2 = randomRange(85, 100);
            result = skillData[BattleScene.skillOrItemId][7] * variance2 / 100;
        }
        if (skillType == 3 && skillData[BattleScene.skillOrItemId][15] == 0) {
            result = result * skillData[BattleScene.skillOrItemId][7] / 100 + skillData[BattleScene.skillOrItemId][16] * attacker.stats[0];
        }
        if (skillType == 4 && skillData[BattleScene.skillOrItemId][15] == 0) {
            result = result * skillData[BattleScene.skillOrItemId][7] / 100 * 2;
        } else {
            // 暴击伤害翻倍
            if (randomRange(0, 100) <= attacker.stats[25]) {
                result *= 2;
            }
        }
        if (result < 25) {
            result = randomRange(10, 25);
        }
        return -result;
    }

    /**
     * A horizontal step wins over a vertical one when both are set.
     */
    public void recordPatrolAxis() {
        if (stepX != 0x00) {
            this.patrolAxis = 1;
        } else if (this.stepY != 0x00) {
            this.patrolAxis = 2;
        } else {
            this.patrolAxis = 0;
        }
    }

    /**
     * Only units that were moving when recordPatrolAxis ran take part. After threshold idle ticks (30
     * when called from updateMovement), the unit takes the walk animation of the opposite
     * direction. A moving unit stops when its next step would leave area or when it is blocked.
     */
    public void tickMove(int threshold) {
        if (this.patrolAxis == 0) {
            return;
        }
        if (this.stepX == 0x00 && this.stepY == 0x00) {
            this.stateTimer++;
            if (this.stateTimer >= threshold) {
                int dir = this.animId;
                // Odd facings pair with the even one below: 3 becomes 2 and 2 becomes 3, so the
                // unit turns around and takes walking animation 4 plus the new facing.
                int mirrored = (dir & 1) != 0x00 ? (dir - 1) : (dir + 1);
                this.setAnimation(0x04 + mirrored, 15);
            }
        } else if (!BoundsUtil.contains(this.area, this.posX + this.stepX, this.posY + this.stepY) || this.blocked != 0x00) {
            this.stopMoving();
        }
    }

    /**
     * Only a moving unit changes: its walking animation id minus 4 is the matching standing one,
     * and stateTimer restarts so tickMove counts idle ticks afresh.
     */
    public void stopMoving() {
        if (this.stepX != 0x00 || this.stepY != 0x00) {
            this.setAnimation(this.animId - 0x04, 15);
            this.stateTimer = 0;
        }
    }

    // 向目标单位移动
    public void moveTowards(Unit other) {
        // Speeds carry 8 fraction bits: a still unit uses 5 << 8, that is 5 whole units, and a
        // moving one keeps the size of its current speed. The speed is split along the angle to
        // the other unit.
        int angle;
        int speed;

        this.faceTarget(other);
        this.setAnimation(0x04 + this.animId, 15);
        speed = (this.speedX != 0x00) ? this.speedX : this.speedY;
        if (speed < 0) {
            speed = -speed;
        } else if (speed == 0) {
            speed = 5 << 8;
        }
        angle = BoundsUtil.angleOf(other.posX - this.posX, other.posY - this.posY, true);
        this.setSpeedX(BoundsUtil.cosScale(speed, angle));
        this.setSpeedY(BoundsUtil.sinScale(speed, angle));
    }

    // 朝向目标单位
    public void faceTarget(Unit other) {
        // stopMoving first drops a walking animation to its standing id, which pickDirection then
        // aligns.
        this.stopMoving();
        this.setAnimation(this.pickDirection(other, this.animId), 15);
    }

    /**
     * The other unit turns back only when its facesTalker is set.
     */
    public void faceForTalk(Unit other) {
        this.faceTarget(other);
        if (other.facesTalker) {
            other.faceTarget(this);
        }
    }

    /**
     * Keeps the group of the given animation and picks a facing: within 10 horizontally it faces
     * down (+2) when the other is below and up (+3) otherwise, and beyond that right (+1) or left
     * (+0). Another unit 5 right and 30 below gives +2.
     */
    protected int pickDirection(Unit other, int dir) {
        int base = alignDirection(dir);
        int dx = other.posX - this.posX;
        int dy = other.posY - this.posY;
        int result;
        if (dx < 10 && dx > -10) {
            result = base + ((dy > 0) ? 2 : 3);
        } else {
            result = base + ((dx > 0) ? 1 : 0);
        }

        return result;
    }

    /**
     * Clears the facing bits: 6 becomes 4.
     */
    protected static int alignDirection(int dir) {
        return dir & 0xFFFFFFFC;
    }

    /**
     * Keeps only the facing bits: 6 gives 2.
     */
    protected static int getDirection(int dir) {
        return dir & 3;
    }

    /**
     * The door is used only while the hero's hitbox touches this anchor.
     */
    protected void checkDoorContact() {
        if (!BoundsUtil.touches(this.hitBox, playerUnit.hitBox)) {
            return;
        }
        this.useDoor();
    }

    /**
     * attrs[0] - posX is the door kind: 1 opens on the action key, the other listed key or a tap
     * on targetRect, 0 opens on contact, and any other kind does nothing here. The target map
     * comes from attrs[1] - posY and the arrival anchor from linkedAnchorKey.
     */
    protected void useDoor() {
        switch (this.attrs[0] - this.posX) {
            case 1:
                if (!GameCanvas.isKeyPressed(32772) && !GameCanvas.isKeyPressed(16389) && !isTouched(targetRect)) {
                    break;
                }
                BattleScene.dialogShown = false;
                // 继续执行 case 0
            case 0: {
                int row = this.attrs[1] - this.posY;
                int dir = linkedAnchorKey();
                // A row within 0..levelCount loads that map and leaves the direction in
                // pendingAnchorKey for enterMap. Otherwise the hero is moved within the current
                // map.
                if (row >= 0 && row <= BattleScene.levelCount) {
                    Background.requestLevel(row);
                    pendingAnchorKey = dir;
                    return;
                }
                warpToAnchor(dir);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Script command 17: y and flag become the hero's new coordinates when a map is requested.
     */
    protected void changeMap(int x, int y, int flag) {
        // An x outside 0..levelCount keeps the current map. Otherwise the map is loaded, and
        // pendingAnchorKey 9999 makes enterMap clear the bounds.
        if (x < 0 || x > BattleScene.levelCount) {
            warpToAnchor(9999);
        } else {
            Background.requestLevel(x);
            pendingAnchorKey = 9999;
            playerUnit.setPosition(y, flag, true);
        }
    }

    /**
     * Moves the hero onto the type 76 unit found with the given key. The camera is bounded by that
     * unit's area when its attrs[2] - posX is positive, and by the anchor with key 0 otherwise;
     * with no such unit the hero stays, the bounds fall back the same way, and null is returned.
     */
    protected static Unit warpToAnchor(int dir) {
        Unit unit = (Unit) findByType(76, dir);
        if (unit != null) {
            playerUnit.setPosition(unit.posX, unit.posY, true);
            if (unit.attrs[2] - unit.posX > 0) {
                setCameraBounds(unit);
            } else {
                setCameraBounds(null);
            }
        } else {
            setCameraBounds(null);
        }
        return unit;
    }

    /**
     * Pairs anchor keys 2k and 2k + 1: 6 links to 7 and 7 to 6.
     */
    protected int linkedAnchorKey() {
        return ((this.animId & 1) == 0) ? (this.animId + 1) : (this.animId - 1);
    }

    /**
     * After a door load the party is reactivated and placed at the pending anchor, or key 9999
     * only resets the bounds, and the key is then cleared. Any other entry rebuilds the party
     * through loadSlot mode 2, with the mapData row of the cutscene step as overrides unless
     * startMode is -2. Each entry then makes a new hidden marker and starts the level music.
     */
    public static void enterMap() {
        if (pendingAnchorKey >= 0) {
            for (int idx = 0; idx < unitCounts[0]; idx++) {
                unitsByTeam[0][idx].activate();
            }
            if (pendingAnchorKey != 9999) {
                warpToAnchor(pendingAnchorKey);
            } else {
                setCameraBounds(null);
            }
            pendingAnchorKey = -1;
        } else {
            setCameraBounds(null);
            if (BattleScene.startMode == -2)
            {
                loadSlot(BattleScene.slotStoreNames[BattleScene.selectedSlot], 2, 2, null);
            } else {
                loadSlot(BattleScene.slotStoreNames[BattleScene.selectedSlot], 2, 2, BattleScene.mapData[BattleScene.cutsceneStep]);
            }
        }
        cursorUnit = (Unit) create(93, -1, 0, 0);
        cursorUnit.refresh();
        cursorUnit.visible = false;
        BattleScene.playLevelMusic();
    }

    /**
     * A door transition, with pendingAnchorKey set, keeps the party for enterMap to reactivate;
     * any other exit destroys the party and empties the item counts, which loadSlot reads back.
     * The enemy team is always cleared.
     */
    public static void leaveMap() {
        targetUnit = null;
        if (pendingAnchorKey == -1) {
            playerUnit = null;
            clearTeam(0);
            for (int idx = 0; idx < itemCounts.length; idx++) {
                itemCounts[idx] = 0;
            }
        }
        clearTeam(1);
    }

    /**
     * A null unit falls back to the anchor with key 0; with no anchor at all the bounds are
     * cleared.
     */
    protected static void setCameraBounds(Renderer unit) {
        if (unit == null) {
            unit = findByType(76, 0);
        }
        if (unit != null) {
            BoundsUtil.expand(unit.area, 0xF, true);
            Background.setBounds(unit.area[0], unit.area[1], unit.area[2], unit.area[3], 0);
        } else {
            Background.clearBounds();
        }
    }

    /**
     * Kind 2 (attrs[0] - posX) marks a battle area; the first one in the list whose area holds
     * this unit is used.
     */
    protected Unit findBattleArea() {
        for (Renderer cur = first; cur != null; cur = cur.next) {
            if (cur.typeId == 76 && cur.attrs[0] - cur.posX == 2 && BoundsUtil.contains(cur.area, this.posX, this.posY)) {
                return (Unit) cur;
            }
        }
        return null;
    }

    public static void clearPending() {
        if (pendingSelect == -1) {
            return;
        }
        pendingSelect = -1;
    }

    // 进入战斗:生成敌人并排好双方站位
    protected static void setUpBattle(Unit attacker, Unit defender) {
        // Builds the enemy team from the defender's template flags: flag 1 makes one enemy of the
        // defender's own type, flag 2 takes specialSummons row stats[1], and neither picks random
        // enemies for the current level. Both teams are then laid out in four rows and the battle
        // is started.
        Background.centerOn(attacker.posX, attacker.posY);
        Background.setBattleMode(true);
        defender.hold(true);
        clearTeam(1);
        int count = 0;
        if (defender.hasFlag(0, 1)) {
            Unit summoned = (Unit) create(defender.typeId, -1, 0, 0);
            BattleScene.bestiary[summoned.typeId] = 1;
            summoned.joinTeam(1);
        } else if (defender.hasFlag(0, 2)) {
            short kind = defender.stats[1];
            count = 0;
            int pairs = specialSummons[kind].length / 2;
            for (int idx = 0; idx < pairs; idx++) {
                Unit summoned = (Unit) create(specialSummons[kind][idx * 2], -1, 0, 0);
                summoned.joinTeam(1);
                BattleScene.bestiary[summoned.typeId] = 1;
                summoned.loadUnitType(specialSummons[kind][idx * 2 + 1], 1);
            }
        } else {
            int level = BattleScene.currentLevel;
            count = summonTable[level].length / 2;
            int idx2 = 0;
            int idx3 = 0;
            int summonCount;
            // Enemy count by party size: one member gives 1 or 2 enemies, two give 1 to 3, three
            // give 1 or 3 with 3 twice as likely, and four give 1, 3 or 4 with 4 twice as likely,
            // since some rolls are remapped before the + 1.
            if (unitCounts[0] == 1) {
                summonCount = randomBelow(2);
            } else if (unitCounts[0] == 2) {
                summonCount = randomBelow(3);
            } else if (unitCounts[0] == 3) {
                summonCount = randomBelow(3);
                if (summonCount == 1) {
                    summonCount = 2;
                }
            } else {
                summonCount = randomBelow(4);
                if (summonCount == 1) {
                    summonCount = 3;
                }
            }

            for (int idx4 = 0; idx4 < summonCount + 1; idx4++) {
                int pick = randomBelow(count);
                // The second value plus 11 is the template row: {35, 2} makes a type 35 enemy with
                // template 13 at level 1.
                int offset = summonTable[level][pick * 2 + 1];
                Unit summoned = (Unit) create(summonTable[level][pick * 2], -1, 0, 0);
                summoned.joinTeam(1);
                summoned.loadUnitType(offset + 11, 1);
            }
        }
        savedDir = getDirection(playerUnit.animId);
        // The row gap is a quarter of the screen height over (count + 1): at height 320 with two
        // enemies, 320 / 12 = 26, the first row lands at 320 - 160 + 26 - 60 = 126 and each next
        // row 41 lower.
        int unitGapA = (GameCanvas.height / (4 * (unitCounts[0] + 1)));
        int unitGapB = (GameCanvas.height / (4 * (unitCounts[1] + 1)));
        int yA = (GameCanvas.height - GameCanvas.height / 2 + unitGapA - 60);
        int yB = (GameCanvas.height - GameCanvas.height / 2 + unitGapB - 60);
        // x alternates by 20 per row: at width 240 it starts at 80 and goes 60, 80, 60, 80 for the
        // enemies, while the party mirrors it at 180, 160, 180, 160. Each unit faces slot 0 of the
        // other team.
        int xOffset = GameCanvas.width / 6 + 20 * 2;
        int[] offsets = { +20, -20, +20, -20 };
        for (int idx = 0; idx < 4; idx++) {
            xOffset -= offsets[idx];
            placeUnit(unitsByTeam[1][idx], unitsByTeam[0][0], Background.offsetX + xOffset, Background.offsetY + yB);
            placeUnit(unitsByTeam[0][idx], unitsByTeam[1][0], Background.offsetX + GameCanvas.width - xOffset, Background.offsetY + yA);

            yA += unitGapA + 15;
            yB += unitGapB + 15;
        }

        BattleScene.setBattleActive(true, 0);

        short storedCount = playerUnit.stats[0x25];
        int idx2 = 0;
    }

    /**
     * Skips empty slots. Shows the unit, gives it control and its armor bonus from stats[29], and
     * plays action 0 so it waits in state 2.
     */
    protected static void placeUnit(Unit unit, Unit other, int x, int y) {
        if (unit == null) {
            return;
        }
        unit.setPosition(x, y, true);
        if (other != null) {
            unit.faceTarget(other);
        }
        unit.armorBonus = unit.stats[0x1d];
        unit.effectCount = 0;
        unit.controllable = true;
        unit.visible = true;
        unit.rank = -1;
        unit.runAction(0);
    }

    // 战斗结束
    public static void finishBattle(boolean win) {

        BattleScene.setBattleActive(false, 0);
        // On a win, fallen members are revived at 1 hp and lossAllowed refills hp and stats[13].
        // Followers are hidden again, and the hero returns to the saved spot with its old facing.
        // A loss loads map -2.
        if (win) {
            for (int idx = 0; idx < unitCounts[0]; idx++) {
                // Called for each member, but only the first call finds enemies to remove.
                clearTeam(1);
                Unit unit = unitsByTeam[0][idx];
                unit.clearStatusEffects();
                unit.resetFollowTrail();
                if (idx > 0) {
                    unit.controllable = false;
                    unit.visible = false;
                }

                if (unit.getStat(9) <= 0) {
                    unit.setStat(9, 1);
                }
                if (lossAllowed) {
                    unit.setStat(9, unit.getStat(10));
                    unit.setStat(13, unit.getStat(14));
                }
                // Action 6 puts the member back in state 0, the walking state.
                unit.runAction(6);
                unit.busy = false;
                // A walk home that the result pages froze ends here, or it would go on over the map.
                unit.arrived = true;
            }

            // Warping to the battle area's own key restores the map's camera bounds; the hero is
            // then put back at the saved spot with its old facing.
            warpToAnchor(battleAreaAnchor.animId);
            playerUnit.setAnimation(alignDirection(playerUnit.animId) + savedDir, 15);
            playerUnit.setPosition(savedX, savedY, true);

            Background.setBattleMode(false);
            Background.centerOn(savedX, savedY);
        } else {
            Background.requestLevel(-2);
        }
        BattleScene.stopTrack();
        // Clearing walkStartSaved and heroStepped makes the next walk capture a new start point and
        // begin with no recorded steps.
        walkStartSaved = false;
        heroStepped = false;

        if (win) {
            BattleScene.playLevelMusic();
        }
    }

    /**
     * An empty team counts as all dead; the scan stops at the count or at the first empty slot.
     */
    public static boolean allDead(int team) {
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < unitCounts[team] && members[idx] != null; idx++) {
            if (members[idx].getStat(9) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when a member within the count has no hp left.
     */
    public static boolean hasDeadMember(int team) {
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < unitCounts[team] && members[idx] != null; idx++) {
            if (members[idx].getStat(9) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as hasDeadMember.
     */
    public static boolean hasFallen(int team) {
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < unitCounts[team] && members[idx] != null; idx++) {
            if (members[idx].getStat(9) <= 0) {
                return true;
            }
        }
        return false;
    }

    public static Unit getUnit(int team, int idx) {
        return unitsByTeam[team][idx];
    }

    /**
     * Steps from start by step, wrapping over the team count with BoundsUtil.wrap, until it
     * reaches a member with hp, or any member when includeDead is set. Without includeDead the
     * team needs a living member, or the loop never ends; a step of 0 returns start unchecked.
     */
    public static int findNextUnit(int team, int start, int step, boolean includeDead) {
        if (step == 0)
        {
            return start;
        }
        do {
            start = BoundsUtil.wrap(start + step, unitCounts[team]);
        } while (!includeDead && unitsByTeam[team][start].getStat(9) <= 0);
        return start;
    }

    /**
     * As findNextUnit, but it stops on a member with no hp left; without includeDead the team
     * needs a fallen member.
     */
    public static int nextFallenIndex(int team, int start, int step, boolean includeDead) {
        if (step == 0)
        {
            return start;
        }
        do {
            start = BoundsUtil.wrap(start + step, unitCounts[team]);
        } while (!includeDead && unitsByTeam[team][start].getStat(9) > 0);
        return start;
    }

    /**
     * Starting one before a random index makes that index the first one tried, and deadOnly passed
     * as includeDead lets any member be picked. The index is left in BattleScene.targetIndex.
     */
    public static Unit pickRandomUnit(int team, boolean deadOnly) {
        BattleScene.targetIndex = findNextUnit(team, randomBelow(unitCounts[team]) - 1, 1, deadOnly);
        return unitsByTeam[team][BattleScene.targetIndex];
    }

    /**
     * deadOnly true returns the first member whatever its hp; 0 is also the answer when none
     * qualifies.
     */
    public static int findFirstAlive(int team, boolean deadOnly) {
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < unitCounts[team] && members[idx] != null; idx++) {
            if (deadOnly || members[idx].getStat(9) > 0) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * includeAlive true returns the first member; otherwise the first one with no hp, or 0 when
     * there is none.
     */
    public static int firstDeadIndex(int team, boolean includeAlive) {
        Unit[] members = unitsByTeam[team];
        for (int idx = 0; idx < unitCounts[team] && members[idx] != null; idx++) {
            if (includeAlive || members[idx].getStat(9) <= 0) {
                return idx;
            }
        }
        return 0;
    }

    public static void clearDamageValues(int team) {
        for (int idx = 0; idx < unitCounts[team]; idx++) {
            unitsByTeam[team][idx].damage = 0;
            unitsByTeam[team][idx].lastCommand = 0;
        }
    }

    public static void moveTeam(int team, int x, int y) {
        for (int idx = 0; idx < unitCounts[team]; idx++) {
            unitsByTeam[team][idx].setMotion(x << 8, y << 8, false);
        }
    }

    /**
     * Only living members: each plays the given action and loses all effect records, status flags,
     * damage, buffs and reflect.
     */
    public static void resetTeamStatus(int team, int status) {
        for (int idx = 0; idx < unitCounts[team]; idx++) {
            if (unitsByTeam[team][idx].getStat(9) > 0) { // 生命值
                unitsByTeam[team][idx].runAction(status);

                unitsByTeam[team][idx].armorBonus = 0;
                for (int slot = 0; slot < 3; slot++) {
                    unitsByTeam[team][idx].activeBuff[slot] = 0;
                    unitsByTeam[team][idx].debuff[slot] = 0;
                }
                unitsByTeam[team][idx].sleeping = false;
                unitsByTeam[team][idx].frozen = false;
                unitsByTeam[team][idx].silenced = false;
                unitsByTeam[team][idx].poisoned = false;
                unitsByTeam[team][idx].damage = 0;
                unitsByTeam[team][idx].lastCommand = 0;
                unitsByTeam[team][idx].clearBuffs();
                unitsByTeam[team][idx].reflecting = false;
                unitsByTeam[team][idx].reflectTarget = null;
            }
        }
    }

    /**
     * battleRewards[0] and [1] total columns 0 and 1 of each enemy's enemyRewards row. From index 2,
     * up to three {item, count} pairs list quest items this fight can still drop. questDrops rows
     * hold an event id followed by {type, item, needed} triples, and only rows whose event is
     * queued count.
     */
    public static void computeRewards() {
        rewardDropCount = 0;
        int length = battleRewards.length;
        for (int idx = 0; idx < length; idx++) {
            battleRewards[idx] = 0;
        }

        Unit[] members = unitsByTeam[1];

        for (int idx = 0; idx < unitCounts[1]; idx++) {
            // An enemy's stats[1] picks its enemyRewards row; a negative value adds nothing.
            int bondId = members[idx].getStat(1);
            members[idx].getStat(0);

            if (bondId >= 0) {
                short[] bonus = enemyRewards[bondId];

                battleRewards[0] += bonus[0];

                battleRewards[1] += bonus[1];

                int length1 = questDrops.length;
                for (int groupIdx = 0; groupIdx < length1; groupIdx++) {
                    if (hasTask(questDrops[groupIdx][0])) {
                        int memberCount = (questDrops[groupIdx].length - 1) / 3;

                        for (int memberIdx = 0; memberIdx < memberCount; memberIdx++) {
                            if (unitsByTeam[1][idx].typeId == questDrops[groupIdx][memberIdx * 3 + 1]
                                    && itemCounts[questDrops[groupIdx][memberIdx * 3 + 2]] < questDrops[groupIdx][memberIdx * 3 + 3]) {
                                // newSlot is the first free pair, 2 + 2 * drops. In the pairs so
                                // far, if this item's owned count plus its pending count already
                                // meets the need nothing is added, and if the item already has a
                                // pair its count rises. With 3 needed and 1 owned, a second such
                                // enemy raises the pair to 2 and a third adds nothing, since 1 + 2
                                // = 3.
                                int newSlot = (rewardDropCount << 1) + 2;

                                int scan;
                                for (scan = 2; scan < newSlot; scan += 2) {
                                    if (itemCounts[questDrops[groupIdx][memberIdx * 3 + 2]] + battleRewards[scan + 1] == questDrops[groupIdx][memberIdx * 3 + 3]) {
                                        scan = -1;
                                        break;
                                    }

                                    if (battleRewards[scan] == questDrops[groupIdx][memberIdx * 3 + 2]) {
                                        battleRewards[scan + 1]++;
                                        scan = -1;
                                        break;
                                    }
                                }

                                if (scan > 0) {
                                    battleRewards[newSlot] = questDrops[groupIdx][memberIdx * 3 + 2];
                                    battleRewards[newSlot + 1] = 1;
                                    rewardDropCount += 1;
                                    // At three drops the method returns.
                                    if (rewardDropCount >= 3) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 查找技能效果值
     */
    public int findSkillValue(int target) {
        // Template entries from 36 on are read as {key, value} pairs; the first pair whose key
        // matches gives its value, and -1 means none.
        short parseIndex = stats[36];
        short[] skillTable = unitTemplates[parseIndex];
        for (int idx = 36; idx < skillTable.length; idx += 2) {
            if (skillTable[idx] == target) {
                return skillTable[idx + 1];
            }
        }
        return -1;
    }

    // 特殊标志
    public boolean hasFlag(int parseIndex, int flag) {
        // Tests entry 36 + parseIndex of the unit's template; a row too short to reach it has no
        // flags.
        short[] skillTable = unitTemplates[stats[36]];
        int StorageSpacing = parseIndex + 36;
        return skillTable.length > StorageSpacing && (skillTable[StorageSpacing] & flag) != 0;
    }

    // 按屏幕宽度把文本切成多行
    public static String[] wrapText(String text) {
        // Cuts the text into lines of as many characters as one wide glyph's width fits in the
        // screen width minus 20: at width 240 with 12-pixel glyphs, 18 per line, so 40 characters
        // give 18, 18 and 4. Empty text gives no lines.
        int width = (GameCanvas.width - 20) / GameCanvas.font.stringWidth("游");
        int unused = 0;

        int lines;
        if (text.length() % width == 0) {
            lines = text.length() / width;
        } else {
            lines = text.length() / width + 1;
        }

        String[] parts = new String[lines];
        for (int line = 0; line < lines; line++) {
            if (line < lines - 1) {
                parts[line] = text.substring(line * width, (line + 1) * width);
            } else {
                parts[line] = text.substring(line * width, text.length());
            }
        }
        return parts;
    }

    // 以'+'为换行符拆分文本,再按屏幕宽度折行
    public static String[] splitLines(String text) {
        // Splits at each '+', then wraps each piece: 'ab+cd' gives 'ab' and 'cd'. A '+' at the end
        // adds no empty piece, and an empty piece between two '+' wraps to no lines, so it drops
        // out.
        Vector buffer2 = new Vector();
        StringBuffer buffer = new StringBuffer();

        for (int idx = 0; idx < text.length(); idx++) {
            if (text.charAt(idx) != '+') {
                buffer.append(text.charAt(idx));
            }
            if (text.charAt(idx) == '+' || idx == text.length() - 1) {
                buffer2.addElement(buffer.toString());
                buffer = new StringBuffer();
            }
        }

        String[] pieces = new String[buffer2.size()];
        for (int idx = 0; idx < pieces.length; idx++) {
            pieces[idx] = (String) buffer2.elementAt(idx);
        }
        buffer2.removeAllElements();

        for (int idx = 0; idx < pieces.length; idx++) {
            String[] wrapped = wrapText(pieces[idx]);
            for (int idx2 = 0; idx2 < wrapped.length; idx2++) {
                buffer2.addElement(wrapped[idx2]);
            }
        }

        String[] result = new String[buffer2.size()];
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = (String) buffer2.elementAt(idx);
        }

        return result;
    }

    public boolean needsKeyPress(int id) {
        for (int idx = 0; idx < keyTriggerIds.length; idx++) {
            if (keyTriggerIds[idx] == id) {
                return true;
            }
        }
        return false;
    }

    // 返回从start起第n个value相对start的偏移,找不到返回0
    public int indexOfNth(short[] arr, int start, int value, int n) {
        // The scan includes start itself: with value 1004 at start + 4 and at start + 9, n = 2
        // returns 9.
        matchCount = 1;
        int pos = start;
        int index = 0;
        while (pos < arr.length) {
            if (arr[pos] == value) {
                if (matchCount == n) {
                    return index;
                }
                matchCount++;
            }
            pos++;
            index++;
        }
        return 0;
    }

    /**
     * A script unit whose area already holds the hero when it is made starts at once.
     */
    public boolean heroInArea() {
        return playerUnit != null && BoundsUtil.intersects(this.area, playerUnit.hitBox);
    }

    // 执行剧情脚本
    public void updateScript() {
        // State 0 waits until the trigger test below passes; the unit then enters state 1 and
        // interprets commandScript from pauseTimer. Each command sets step to its length including
        // the opcode, then either advances and goes on, advances and yields until the next tick
        // (running 0), or stays on the same command (advance 0).
        if (this.state == 0) {
            int reach = 0;
            if (BoundsUtil.intersects(this.area, playerUnit.hitBox)) {
                // Ids listed in keyTriggerIds need key 32772 held and no other script waiting. All
                // other ids fire on contact alone. In either case, the flag numbered by animId
                // must still be clear.
                if (needsKeyPress(this.animId) && GameCanvas.isKeyPressed(32772) && !eventRunning) {
                    reach = 1;
                }
                if (!needsKeyPress(this.animId)) {
                    reach = 1;
                }
            }
            if (BoundsUtil.intersects(this.area, playerUnit.hitBox) && !isFlagSet(this.animId) && reach != 0) {
                this.state = 1;
                // lastCommand -1 makes the first wait command reset its timer.
                this.lastCommand = -1;
                eventRunning = true;
                this.refresh();
            } else {
                return;
            }
        }

        int running = 1;
        int step = 1;
        while (running != 0) {
            int advance = 1;
            switch (this.commandScript[this.pauseTimer]) {
                case -1:
                    this.destroy(false);
                    eventRunning = false;
                    advance = 0;
                    break;

                // {0, unit, action, facing}: plays an action on a unit; for actions 6, 10, 11 and
                // 17 the facing is set afterward, to the given one or, when negative, back to the
                // facing the unit had.
                case 0:
                    final Unit train = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (train != null) {
                        final int transformFlag = getDirection(train.animId);

                        train.runAction(this.commandScript[this.pauseTimer + 2]);
                        if (this.commandScript[this.pauseTimer + 2] == 11 || this.commandScript[this.pauseTimer + 2] == 10 || this.commandScript[this.pauseTimer + 2] == 6
                                || this.commandScript[this.pauseTimer + 2] == 17) {
                            if (this.commandScript[this.pauseTimer + 3] >= 0) {
                                train.setAnimation(alignDirection(train.animId) + this.commandScript[this.pauseTimer + 3], 15);
                            } else {
                                train.setAnimation(alignDirection(train.animId) + transformFlag, 15);
                            }
                        }
                    }
                    step = 4;
                    break;
                // {1, ticks}: waits until stateTimer, reset on entering the wait, reaches ticks;
                // {1, 30} holds the script for 30 updates.
                case 1:
                    if (this.lastCommand != 1) {
                        this.stateTimer = 0;
                    }
                    if (this.stateTimer < this.commandScript[this.pauseTimer + 1]) {
                        advance = 0;
                    }
                    step = 2;
                    break;

                // {2, aiId, then four arguments for create}: makes a unit and tags it with aiId,
                // which clearTeam checks.
                case 2:
                    final Unit aiTarget = (Unit) this.create(this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3], this.commandScript[this.pauseTimer + 4], this.commandScript[this.pauseTimer + 5]);
                    aiTarget.aiId = this.commandScript[this.pauseTimer + 1];
                    step = 6;
                    break;

                // {3, unit, x, y}: places a unit.
                case 3:
                    final Unit MoveTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (MoveTarget != null) {
                        MoveTarget.setPosition(this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3], true);
                    }
                    step = 4;
                    break;
                case 4:
                    final Unit rmvAITarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (rmvAITarget != null) {
                        rmvAITarget.destroy(false);
                    }
                    step = 2;
                    break;
                // {5, dialog}: starts a dialog and yields until the next tick.
                case 5:
                    BattleScene.startDialog(this.commandScript[this.pauseTimer + 1]);
                    running = 0;
                    step = 2;
                    break;
                // {6, index, value}: writes a whole eventFlags byte, unlike command 25, which sets
                // one bit.
                case 6:
                    eventFlags[this.commandScript[this.pauseTimer + 1]] = (byte) this.commandScript[this.pauseTimer + 2];
                    step = 3;
                    break;
                // {7, unit, loss, rewards}: makes the unit start an encounter; 1 as the third
                // value sets lossAllowed and 1 as the fourth turns off the reward pages.
                case 7:
                    final Unit herocarshow = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (herocarshow != null) {
                        herocarshow.startEncounter();
                    }
                    if (this.commandScript[this.pauseTimer + 2] == 1) {
                        lossAllowed = true;
                    }
                    if (this.commandScript[this.pauseTimer + 3] == 1) {
                        rewardPagesEnabled = false;
                    }
                    step = 4;
                    break;

                // {8}: waits while a battle is active or a target index is set, then restores both
                // battle options.
                case 8:
                    if (BattleScene.battleActive || BattleScene.targetIndex >= 0) {
                        advance = 0;
                    } else {
                        lossAllowed = false;
                        rewardPagesEnabled = true;
                    }
                    step = 1;
                    break;
                // {9, event}: queues a task and shows its update.
                case 9:
                    addTask(this.commandScript[this.pauseTimer + 1], true);
                    step = 2;
                    break;
                // {10, unit, x, mode}: walks a unit along x. Within one step it snaps there and
                // the script goes on; otherwise a still unit starts walking (action 16 for mode 0,
                // else 10), facing left (+0) when right of x and right (+1) otherwise, and the
                // script waits.
                case 10:
                    final Unit herom = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (herom != null) {
                        if (Math.abs(herom.posX - this.commandScript[this.pauseTimer + 2]) <= Math.abs(herom.stepX)) {
                            herom.setPosition(this.commandScript[this.pauseTimer + 2], herom.posY, true);
                        } else {
                            if (herom.stepX == 0) {
                                if (this.commandScript[this.pauseTimer + 3] == 0) {
                                    herom.runAction(16);
                                } else {
                                    herom.runAction(10);
                                }
                                herom.setAnimation(herom.animId + (herom.posX > this.commandScript[this.pauseTimer + 2] ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;

                // {11, unit, y, mode}: as command 10 along y, facing up (+3) when below the target
                // y and down (+2) when above it.
                case 11:
                    final Unit labu = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (labu != null) {
                        if (Math.abs(labu.posY - this.commandScript[this.pauseTimer + 2]) <= Math.abs(labu.stepY)) {
                            labu.setPosition(labu.posX, this.commandScript[this.pauseTimer + 2], true);
                        } else {
                            if (labu.stepY == 0) {
                                if (this.commandScript[this.pauseTimer + 3] == 0) {
                                    labu.runAction(16);
                                } else {
                                    labu.runAction(10);
                                }
                                labu.setAnimation(labu.animId + (labu.posY > this.commandScript[this.pauseTimer + 2] ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;

                // {12, speed, a, b}: detaches the camera from the hero. A negative speed scrolls
                // at its size to the unit with id a; otherwise it scrolls at speed to the point
                // (a, b).
                case 12:
                    Background.followTarget = null;

                    if (this.commandScript[this.pauseTimer + 1] < 0) {
                        Background.scrollSpeed = -this.commandScript[this.pauseTimer + 1];

                        Unit speedset = (Unit) this.findById(this.commandScript[this.pauseTimer + 2]);
                        if (speedset != null) {
                            Background.centerOn(speedset.posX, speedset.posY);
                        }
                    } else {
                        Background.scrollSpeed = this.commandScript[this.pauseTimer + 1];
                        Background.centerOn(this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3]);
                    }
                    step = 4;
                    break;

                // {13, x, y}: centers on the point and waits while Background.scrollSpeed stays
                // above 0.
                case 13:
                    Background.centerOn(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2]);

                    if (Background.scrollSpeed > 0) {
                        advance = 0;
                    }
                    step = 1;
                    break;

                // {14, unit}: the camera follows that unit, or nothing if it is absent.
                case 14:
                    Background.followTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    step = 2;
                    break;

                // {15, unit, team}: adds a unit to a team.
                case 15:
                    Unit trainSetAI = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (trainSetAI != null) {
                        trainSetAI.joinTeam(this.commandScript[this.pauseTimer + 2]);
                    }
                    step = 3;
                    break;

                // {16, title, body}: shows a message that closes itself, with no body when body is
                // negative, and yields.
                case 16:
                    BattleScene.dialogAutoClose = true;
                    BattleScene.autoCloseTimer = 0;
                    if (this.commandScript[this.pauseTimer + 2] < 0) {
                        BattleScene.showTitledMessage(BattleScene.texts[this.commandScript[this.pauseTimer + 1]], null);
                    } else {
                        BattleScene.showTitledMessage(BattleScene.texts[this.commandScript[this.pauseTimer + 1]], BattleScene.texts[this.commandScript[this.pauseTimer + 2]]);
                    }

                    running = 0;
                    step = 3;
                    break;

                // {17, map, x, y}: handed to changeMap.
                case 17:
                    changeMap(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3]);
                    step = 4;
                    break;

                // {18, unit, team}: removes a unit from a team.
                case 18:
                    Unit sleepingTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (sleepingTarget != null) {
                        sleepingTarget.leaveTeam(this.commandScript[this.pauseTimer + 2]);
                    }
                    step = 3;
                    break;
                // {19, map}: requests a level load.
                case 19:
                    Background.requestLevel(this.commandScript[this.pauseTimer + 1]);
                    step = 2;
                    break;

                case 20:
                    // 临时把主角移到指定位置后自动存档,再移回原位
                    final int checkX = playerUnit.posX;
                    final int checkY = playerUnit.posY;

                    final int saveX = this.commandScript[this.pauseTimer + 1];
                    final int saveY = this.commandScript[this.pauseTimer + 2];
                    playerUnit.setPosition(saveX, saveY, false);

                    prepareSave(BattleScene.slotStoreNames[0], 2);
                    playerUnit.setPosition(checkX, checkY, false);
                    BattleScene.showMessage("自动保存游戏完成");

                    running = 0;
                    step = 3;
                    break;

                // {21, unit}: centers on a unit and waits while the camera still scrolls.
                case 21:
                    final Unit posFollow = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    if (posFollow != null) {
                        Background.centerOn(posFollow.posX, posFollow.posY);

                        if (Background.scrollSpeed > 0) {
                            advance = 0;
                        }
                    }

                    step = 2;
                    break;

                // {22, unit, id}: sets the id that getNpcDialogId returns.
                case 22:
                    final Unit attackTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    if (attackTarget != null) {
                        attackTarget.npcDialogId = this.commandScript[this.pauseTimer + 2];
                    }
                    step = 3;
                    break;

                // {23, unit, four values}: passes the four values to setArea.
                case 23:
                    final Unit buffTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    if (buffTarget != null) {
                        buffTarget.setArea(this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3], this.commandScript[this.pauseTimer + 4], this.commandScript[this.pauseTimer + 5]);
                    }
                    step = 6;
                    break;

                case 24:
                    // An argument 1 of 0 means gold. Any other value is an item id, whose count
                    // setItemCount clamps to 0..99.
                    if (this.commandScript[this.pauseTimer + 1] == 0) {
                        addGold(this.commandScript[this.pauseTimer + 2]);
                        if (this.commandScript[this.pauseTimer + 2] > 0) {
                            BattleScene.showMessage("获得 " + this.commandScript[this.pauseTimer + 2] + "两");
                        } else if (this.commandScript[this.pauseTimer + 2] < 0) {
                            BattleScene.showMessage("失去 " + (-this.commandScript[this.pauseTimer + 2]) + "两");
                        }
                    } else {
                        changeItemCount(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2]);
                        if (this.commandScript[this.pauseTimer + 2] > 0) {
                            BattleScene.showMessage("获得 " + BattleScene.getItemName(this.commandScript[this.pauseTimer + 1] * 14) + " x " + this.commandScript[this.pauseTimer + 2]);
                        } else if (this.commandScript[this.pauseTimer + 2] < 0) {
                            BattleScene.showMessage("失去 " + BattleScene.getItemName(this.commandScript[this.pauseTimer + 1] * 14) + " x " + (-this.commandScript[this.pauseTimer + 2]));
                        }
                    }
                    running = 0;
                    step = 3;
                    break;

                case 25:
                    setFlag(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2]);
                    step = 3;
                    break;

                // {26}: rewinds to the first command and returns to state 0, so the script can
                // fire again once its trigger holds; eventRunning is cleared.
                case 26:
                    this.state = 0;
                    this.pauseTimer = 0;
                    eventRunning = false;
                    advance = 0;
                    this.eventTimer = 0;
                    break;

                // {27, unit, level}: reloads the unit's own template at a new level, which refills
                // its stats.
                case 27:
                    final Unit aiSwitchTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (aiSwitchTarget != null) {
                        aiSwitchTarget.loadUnitType(aiSwitchTarget.stats[36], this.commandScript[this.pauseTimer + 2]);
                    }
                    step = 3;
                    break;

                // {28, unit, x, y, ticks, anim}: moves a unit in a straight line over ticks
                // updates. Each speed is the distance shifted by 8 over ticks, so 40 units over 10
                // ticks gives 1024 per tick; on the last tick the unit is placed exactly, and
                // ticks of 0 or less skips the move.
                case 28:
                    final Unit movementUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (movementUnit != null && this.commandScript[this.pauseTimer + 4] > 0) {
                        if (this.tweenTicksLeft == 0) {
                            this.tweenTicksLeft = this.commandScript[this.pauseTimer + 4];
                            movementUnit.runAction(10);
                            movementUnit.setAnimation(this.commandScript[this.pauseTimer + 5], 15);
                            movementUnit.setSpeedX(((this.commandScript[this.pauseTimer + 2] - movementUnit.posX) << 8) / this.tweenTicksLeft);
                            movementUnit.setSpeedY(((this.commandScript[this.pauseTimer + 3] - movementUnit.posY) << 8) / this.tweenTicksLeft);
                            advance = 0;
                        } else {
                            if (--this.tweenTicksLeft == 0) {
                                movementUnit.setPosition(this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3], true);
                            } else {
                                advance = 0;
                            }
                        }
                    }
                    step = 6;
                    break;

                // {29, unit, skill, record}: adds a skill and a skill record; a value of 0 or less
                // skips that part.
                case 29:
                    final Unit paramTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (paramTarget != null) {
                        if (this.commandScript[this.pauseTimer + 2] > 0) {
                            paramTarget.addSkill(this.commandScript[this.pauseTimer + 2]);
                        }
                        if (this.commandScript[this.pauseTimer + 3] > 0) {
                            paramTarget.addSkillRecord(this.commandScript[this.pauseTimer + 3]);
                        }
                    }
                    step = 4;
                    break;

                // {30, unit, shown}: a positive value shows the unit and any other hides it.
                case 30:
                    final Unit visibilityUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (visibilityUnit != null) {
                        visibilityUnit.visible = this.commandScript[this.pauseTimer + 2] > 0;
                    }
                    step = 3;
                    break;

                // {31, unit, anim}: shows the marker 10 to the right of a unit.
                case 31:
                    final Unit markUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (markUnit != null) {
                        cursorUnit.visible = true;
                        cursorUnit.setAnimation(this.commandScript[this.pauseTimer + 2], 1024);
                        cursorUnit.setPosition(markUnit.posX + 10, markUnit.posY, false);
                    }
                    step = 3;
                    break;

                // {32, image, text}: opens a scrolling text page, splitting the text at '+' and
                // starting the scroll at the screen height.
                case 32:
                    BattleScene.textPageShown = true;
                    if (this.commandScript[this.pauseTimer + 1] != -1) {
                        BattleScene.backgroundImage = GameCanvas.loadImage(this.imagePaths[this.commandScript[this.pauseTimer + 1]]);
                    } else {
                        BattleScene.backgroundImage = null;
                    }
                    BattleScene.scrollLines = splitLines(BattleScene.texts[this.commandScript[this.pauseTimer + 2]]);
                    BattleScene.scrollOffset = GameCanvas.height;
                    step = 3;
                    break;

                // {34, unit, skill, record}: removes matching skills and records, lowering the
                // count once per match, then packs the remaining non-zero entries to the front;
                // slots 0 to 23 of each list are checked.
                case 34:
                    final Unit updateSkillTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    // 删除指定技能后把剩余技能向前压紧
                    if (updateSkillTarget != null) {
                        for (int slot = 0; slot < 24; slot++) {
                            if (this.commandScript[this.pauseTimer + 2] > 0 && this.commandScript[this.pauseTimer + 2] == updateSkillTarget.stats[38 + slot]) {
                                updateSkillTarget.stats[38 + slot] = 0;
                                updateSkillTarget.stats[37]--;
                            }

                            if (this.commandScript[this.pauseTimer + 3] > 0 && this.commandScript[this.pauseTimer + 3] == updateSkillTarget.skillList[1 + slot]) {
                                updateSkillTarget.skillList[1 + slot] = 0;
                                updateSkillTarget.skillList[0]--;
                            }
                        }

                        final int[] tempStats = new int[24];
                        final int[] tempSkills = new int[24];
                        int skipIdx1 = 0;
                        int skipIdx2 = 0;

                        for (int idx = 0; idx < 24; idx++) {
                            if (updateSkillTarget.stats[38 + idx] != 0) {
                                tempStats[skipIdx1++] = updateSkillTarget.stats[38 + idx];
                                updateSkillTarget.stats[38 + idx] = 0;
                            }

                            if (updateSkillTarget.skillList[1 + idx] != 0) {
                                tempSkills[skipIdx2++] = updateSkillTarget.skillList[1 + idx];
                                updateSkillTarget.skillList[1 + idx] = 0;
                            }
                        }

                        if (skipIdx1 > 0) {
                            for (int idx = 0; idx < 24; idx++) {
                                updateSkillTarget.stats[38 + idx] = (short) tempStats[idx];
                            }
                        }

                        if (skipIdx2 > 0) {
                            for (int idx = 0; idx < 24; idx++) {
                                updateSkillTarget.skillList[1 + idx] = (short) tempSkills[idx];
                            }
                        }
                    }
                    step = 4;
                    break;
                // {35, skill, extra}: passed to markSkill on the hero.
                case 35:
                    playerUnit.markSkill(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2]);
                    step = 3;
                    break;
                // {36, unit, other, dy}: walks the unit vertically until it is dy from the other
                // unit's y, as command 11 does, waiting meanwhile.
                case 36:
                    final Unit followTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    final Unit actionTarget = (Unit) this.findById(this.commandScript[this.pauseTimer + 2]);
                    final int followY = actionTarget.posY + this.commandScript[this.pauseTimer + 3];

                    if (followTarget != null) {
                        if (Math.abs(followTarget.posY - followY) <= Math.abs(followTarget.stepY)) {
                            followTarget.setPosition(followTarget.posX, followY, true);
                        } else {
                            if (followTarget.stepY == 0) {
                                followTarget.runAction(10);
                                followTarget.setAnimation(followTarget.animId + (followTarget.posY > followY ? 3 : 2), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;

                // {37, unit, other, dx}: the horizontal form of command 36.
                case 37:
                    final Unit leader = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    final Unit member = (Unit) this.findById(this.commandScript[this.pauseTimer + 2]);
                    final int targetGridX = member.posX + this.commandScript[this.pauseTimer + 3];

                    if (leader != null) {
                        if (Math.abs(leader.posX - targetGridX) <= Math.abs(leader.stepX)) {
                            leader.setPosition(targetGridX, leader.posY, true);
                        } else {
                            if (leader.stepX == 0) {
                                leader.runAction(10);
                                leader.setAnimation(leader.animId + (leader.posX > targetGridX ? 0 : 1), 15);
                            }
                            advance = 0;
                        }
                    }
                    step = 4;
                    break;

                // {38, r, g, b}: flashes the screen in that color.
                case 38:
                    Background.flashColor = packRgb(this.commandScript[this.pauseTimer + 1], this.commandScript[this.pauseTimer + 2], this.commandScript[this.pauseTimer + 3]);
                    Background.startFlash();
                    step = 4;
                    break;

                case 39:
                    Background.stopFlash();
                    step = 1;
                    break;

                case 40:
                    Background.startShake();
                    step = 1;

                    break;
                case 41:
                    Background.stopShake();
                    step = 1;
                    break;

                // {42, mode, arg}: stores both for state 16 and switches to it.
                case 42:
                    mapMode = (byte) this.commandScript[this.pauseTimer + 1];
                    mapArg = (byte) this.commandScript[this.pauseTimer + 2];
                    BattleScene.enterState(16);
                    step = 3;
                    break;

                case 1001:
                    // Layout is {1001, id, test, value}. Id 0 tests gold and any other id tests an
                    // item count, both through getItemCount. When the test holds, step becomes the
                    // distance to the first 1003 at or after this command, so the script lands on
                    // that marker, which then steps past itself. Otherwise step 4 enters the
                    // block. Because the first 1003 closes the block, blocks cannot nest. A script
                    // with no later 1003 runs the scan off the array. The test must be 60, 61 or
                    // 62, or step stays 0 and the counter does not move.
                    int jumpSteps = 0;
                    // 判断数量：61 小于则跳过，62 小于等于则跳过，60 大于等于则跳过
                    if (this.commandScript[this.pauseTimer + 2] == 61) {
                        if (getItemCount(this.commandScript[this.pauseTimer + 1]) < this.commandScript[this.pauseTimer + 3]) {
                            int searchPos = this.pauseTimer;

                            while (this.commandScript[searchPos] != 1003) {
                                jumpSteps++;
                                searchPos++;
                            }
                        } else {
                            jumpSteps = 4;
                        }
                    }

                    if (this.commandScript[this.pauseTimer + 2] == 62) {
                        if (getItemCount(this.commandScript[this.pauseTimer + 1]) <= this.commandScript[this.pauseTimer + 3]) {
                            int searchPos = this.pauseTimer;

                            while (this.commandScript[searchPos] != 1003) {
                                jumpSteps++;
                                searchPos++;
                            }
                        } else {
                            jumpSteps = 4;
                        }
                    }

                    if (this.commandScript[this.pauseTimer + 2] == 60) {
                        if (getItemCount(this.commandScript[this.pauseTimer + 1]) >= this.commandScript[this.pauseTimer + 3]) {
                            int searchPos = this.pauseTimer;

                            while (this.commandScript[searchPos] != 1003) {
                                jumpSteps++;
                                searchPos++;
                            }
                        } else {
                            jumpSteps = 4;
                        }
                    }

                    step = jumpSteps;
                    break;
                // {1002, index}: goes on when eventData[index] is 0; a value n jumps to the nth
                // 1004 marker from here, which steps past itself.
                case 1002:
                    if (eventData[this.commandScript[this.pauseTimer + 1]] == 0) {
                        step = 2;
                    } else {
                        step = indexOfNth(this.commandScript, this.pauseTimer, 0x3ec, eventData[this.commandScript[this.pauseTimer + 1]]);
                    }
                    break;
                // Block markers: landing on one only steps past it.
                case 1003:
                case 1004:
                    step = 1;
                    break;
                // {1005} and {1006} turn touch input off and on.
                case 1005:
                    GameCanvas.touchDisabled = true;
                    step = 1;
                    break;
                case 1006:
                    GameCanvas.touchDisabled = false;
                    step = 1;
                    break;
                // {1007, index, value}: writes eventData.
                case 1007:
                    setEventData(this.commandScript[this.pauseTimer + 1], (byte) this.commandScript[this.pauseTimer + 2]);
                    step = 3;
                    break;

                // {1010, a, b, c}: shows a two-line dialog built from three texts and yields.
                case 1010:
                    BattleScene.showTwoLineDialog(BattleScene.texts[this.commandScript[this.pauseTimer + 1]],
                        BattleScene.texts[this.commandScript[this.pauseTimer + 2]],
                        BattleScene.texts[this.commandScript[this.pauseTimer + 3]], -2);
                    running = 0;
                    step = 4;
                    break;
                // {0x3f3, a, b}: turns a to face b when both exist.
                case 0x3f3:
                    {
                        Unit unitA = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                        Unit unitB = (Unit) this.findById(this.commandScript[this.pauseTimer + 2]);
                        if (unitA != null && unitB != null) {
                            unitA.faceTarget(unitB);
                        }
                        step = 3;
                    }
                    break;

                case 0x3f4:
                    ((Unit) this.findById(this.commandScript[this.pauseTimer + 1])).flip();
                    step = 2;
                    break;
                // {0x3f5, unit, face}: goes on when the unit is within 40 of the hero, turning
                // both toward each other when face is 1; otherwise it jumps to the first 0x3f6
                // marker after this command.
                case 0x3f5:
                    {
                        Unit sourceUnit = playerUnit;
                        Unit targetUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                        if (BoundsUtil.distance(targetUnit.posX - sourceUnit.posX, targetUnit.posY - sourceUnit.posY) < 40) {
                            if (this.commandScript[this.pauseTimer + 2] == 1) {
                                targetUnit.faceTarget(sourceUnit);
                                sourceUnit.faceTarget(targetUnit);
                            }
                            step = 3;
                        } else {
                            step = this.indexOfNth(this.commandScript, this.pauseTimer, 0x3f6, 1);
                        }
                    }
                    break;
                case 0x3f6:
                    step = 1;
                    break;
                // {0x3f7, event}: drops every copy of a task.
                case 0x3f7:
                    removeTask(this.commandScript[this.pauseTimer + 1]);
                    step = 2;
                    break;
                case 0x3f8:
                    // This is a two-way branch laid out as 0x3f8, first branch, 0x407, second
                    // branch, 0x408. With dialogSelection 0, the first branch runs with firstChoiceTaken
                    // set, and reaching 0x407 then jumps to 0x408. Otherwise the script jumps
                    // straight onto 0x407 with firstChoiceTaken clear, and 0x407 steps into the
                    // second branch.
                    if (BattleScene.dialogSelection == 0) {
                        step = 1;
                        firstChoiceTaken = true;
                    } else {
                        step = this.indexOfNth(this.commandScript, this.pauseTimer, 0x407, 1);
                        firstChoiceTaken = false;
                    }
                    break;
                case 0x3f9:
                    BattleScene.rainActive = true;
                    step = 1;
                    break;
                case 0x3fa:
                    BattleScene.rainActive = false;
                    step = 1;
                    break;
                case 0x3fb:
                    BattleScene.dimOverlayOn = true;
                    step = 1;
                    break;
                case 0x3fc:
                    BattleScene.overlayPixels = null;
                    BattleScene.dimOverlayOn = false;
                    step = 1;
                    break;
                // {0x3fd, amount}: shows the gain, gives it to each filled party slot, then
                // yields.
                case 0x3fd:
                    BattleScene.showMessage("得到经验:" + this.commandScript[this.pauseTimer + 1]);
                    for (int idx = 0; idx < unitsByTeam[0].length; idx++) {
                        if (unitsByTeam[0][idx] != null) {
                            unitsByTeam[0][idx].gainExp(this.commandScript[this.pauseTimer + 1]);
                        }
                    }

                    running = 0;
                    step = 2;
                    break;
                case 0x3fe:
                    walkEnabled = true;
                    step = 1;
                    break;
                case 0x3ff:
                    walkEnabled = false;
                    step = 1;
                    break;
                // {0x400, slot}: saves the party, the tasks and the person state to the named
                // slot's stores.
                case 0x400:
                    {
                        short mapNumber = this.commandScript[this.pauseTimer + 1];
                        prepareSave(BattleScene.slotStoreNames[mapNumber], 2);
                        saveTasks(BattleScene.slotStoreNames[mapNumber]);
                        BattleScene.savePersonState(BattleScene.slotStoreNames[mapNumber]);
                        step = 2;
                    }
                    break;
                // {0x406, three texts, map, x, y}: stores the point in BattleScene.pos, shows a
                // two-line dialog and yields; the command is seven values long.
                case 0x406:
                    String roleName = BattleScene.texts[this.commandScript[this.pauseTimer + 1]];
                    String actionName = BattleScene.texts[this.commandScript[this.pauseTimer + 2]];
                    String itemName = BattleScene.texts[this.commandScript[this.pauseTimer + 3]];
                    short mapId = this.commandScript[this.pauseTimer + 4];
                    BattleScene.pos[0] = this.commandScript[this.pauseTimer + 5];
                    BattleScene.pos[1] = this.commandScript[this.pauseTimer + 6];
                    // 显示选择框
                    BattleScene.showTwoLineDialog(roleName, actionName, itemName, mapId);
                    running = 0;
                    step = 7;
                    break;

                case 0x407:
                    if (firstChoiceTaken) {
                        firstChoiceTaken = false;
                        step = this.indexOfNth(this.commandScript, this.pauseTimer, 0x408, 1);
                    } else {
                        step = 1;
                    }
                    break;

                case 0x408:
                    firstChoiceTaken = false;
                    step = 1;
                    break;

                // {0x409, value}: jumps forward to value. The argument at pauseTimer + 1 equals
                // value and counts as the first match, so n 2 finds the real one after it.
                case 0x409:
                    step = this.indexOfNth(this.commandScript, this.pauseTimer, this.commandScript[this.pauseTimer + 1], 2);
                    break;

                case 0x40a:
                    final int targetId = targetUnit.animId - 1;
                    // The entry at 0x20 plus the chest's animId minus 1 is set to 0x10, and
                    // levelChestsTaken[currentLevel] is set to 1. resetState for type 79 destroys a unit when
                    // levelChestsTaken[currentLevel] is 1.
                    eventFlags[targetId + 0x20] = 0x10;
                    levelChestsTaken[BattleScene.currentLevel] = 1;
                    step = 1;
                    break;

                // {0x40c}: sets BattleScene.encounterMenu, which command 0x40d branches on.
                case 0x40c:
                    BattleScene.encounterMenu = true;
                    step = 1;
                    break;

                // {0x40d, value, n}: goes on when encounterMenu is clear; otherwise shows a
                // notice, jumps to the nth value counted from here and yields.
                case 0x40d:
                    if (!BattleScene.encounterMenu) {
                        step = 3;
                    } else {
                        BattleScene.showMessage("已经购买过游戏不遇敌功能!");
                        step = this.indexOfNth(this.commandScript, this.pauseTimer, this.commandScript[this.pauseTimer + 1],
                                this.commandScript[this.pauseTimer + 2]);
                        running = 0;
                    }
                    break;

                // {0x40e, unit}: stores the unit's stats in the snapshot slot numbered by the same
                // value.
                case 0x40e:
                    final Unit targetUnit2 = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    saveStatSnapshot(this.commandScript[this.pauseTimer + 1], targetUnit2.stats);
                    step = 2;
                    break;

                // {0x40f, unit, slot}: copies 1-based snapshot slot onto the unit and rebuilds its
                // stats with hp and stats[13] kept.
                case 0x40f:
                    final Unit targetUnit3 = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    targetUnit3.applyStats(statSnapshots[this.commandScript[this.pauseTimer + 2] - 1]);
                    targetUnit3.refreshStats(true, true);
                    step = 3;
                    break;

                // {0x410}: waits while a text page is showing.
                case 0x410:
                    if (!BattleScene.textPageShown) {
                        step = 1;
                    } else {
                        advance = 0;

                    }
                    break;

                // {0x411, image}: marks the fade done and sets or clears the backdrop; 0x412
                // clears both.
                case 0x411:
                    BattleScene.fadeDone = true;
                    if (this.commandScript[this.pauseTimer + 1] != -1) {
                        BattleScene.backgroundImage = GameCanvas.loadImage(this.imagePaths[this.commandScript[this.pauseTimer + 1]]);
                    } else {
                        BattleScene.backgroundImage = null;
                    }
                    step = 2;
                    break;

                case 0x412:
                    BattleScene.fadeDone = false;
                    BattleScene.backgroundImage = null;
                    step = 1;
                    break;

                // {0x413, unit}: waits until the unit's animation has finished.
                case 0x413:
                    final Unit battleStartUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    if (!battleStartUnit.animationDone) {
                        advance = 0;
                    }
                    step = 2;
                    break;

                // {0x414, unit, anim}: sets a unit's animation.
                case 0x414:
                    final Unit rotateUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);

                    if (rotateUnit != null) {
                        rotateUnit.setAnimation(this.commandScript[this.pauseTimer + 2], 15);
                    }
                    step = 3;
                    break;

                // {0x415, event}: goes on when the task is queued; otherwise it jumps to the next
                // 1046, which is 0x416 and steps past itself.
                case 0x415:
                    if (hasTask(this.commandScript[this.pauseTimer + 1])) {
                        step = 2;
                    } else {
                        int jumpTarget = this.pauseTimer;
                        int offset = 0;

                        while (this.commandScript[jumpTarget] != 1046) {
                            ++jumpTarget;
                            ++offset;
                        }
                        step = offset;
                    }
                    break;

                case 0x416:
                    step = 1;
                    break;

                case 0x417:
                    Background.fadeStep = this.commandScript[this.pauseTimer + 1];
                    // Sets the fade step, then waits on this command while Background.fadedOut is
                    // false.
                    if (!Background.fadedOut) {
                        advance = 0;
                    }

                    step = 2;
                    break;

                // {0x418} sets fade step 2; {0x419} also sets the fade level to 40 and clears
                // fadedOut.
                case 0x418:
                    Background.fadeStep = 2;
                    step = 1;
                    break;

                case 0x419:
                    Background.fadeLevel = 40;
                    Background.fadeStep = 2;
                    Background.fadedOut = false;
                    step = 1;
                    break;
                // {1050, unit, template}: loads a template row at level 1.
                case 1050:
                    Unit stateUnit = (Unit) this.findById(this.commandScript[this.pauseTimer + 1]);
                    if (stateUnit != null) {
                        stateUnit.loadUnitType(this.commandScript[this.pauseTimer + 2], 1);
                    }
                    step = 3;
                    break;

                // {1051, id}: releases an image.
                case 1051:
                    BattleScene.releaseImage(this.commandScript[this.pauseTimer + 1]);
                    step = 2;
                    break;
            }

            // lastCommand is set before the advance, so a waiting command 1 sees its own code on
            // the next tick and keeps its timer.
            this.lastCommand = this.commandScript[this.pauseTimer];
            if (advance != 0) {
                this.pauseTimer += step;
                // tweenTicksLeft is cleared on every advance, so the next case 28 starts a fresh
                // tween.
                this.tweenTicksLeft = 0;
            } else {
                running = 0;
            }
        }
    }

    /**
     * 添加任务事件到列表
     */
    public static void addTask(int event, boolean show) {
        // eventFlags[127] counts every added task as a byte, so it wraps past 127.
        eventFlags[127]++;
        taskQueue.addElement(new Integer(event));
        if (show) {
            BattleScene.showTaskUpdate(event);
        }
    }

    /**
     * 从列表中移除任务事件
     */
    public static void removeTask(int event) {
        // idx-- after a removal rechecks the element that moved into this index, so adjacent
        // copies are all removed.
        for (int idx = 0; idx < taskQueue.size(); idx++) {
            if (event == Integer.parseInt(taskQueue.elementAt(idx).toString())) {
                taskQueue.removeElementAt(idx--);
            }
        }
    }

    /**
     * 返回任务事件列表
     */
    public static int[] getTaskList() {
        int[] list = new int[taskQueue.size()];
        for (int idx = 0; idx < taskQueue.size(); idx++) {
            list[idx] = Integer.parseInt(taskQueue.elementAt(idx).toString());
        }
        return list;
    }

    /**
     * Sets the chest's entry at 32 + animId to 1, which resetState later reads as opened, and
     * gives reward pair animId: animId 4 reads {-100, 0} and adds 100 gold. Gold goes straight
     * into gold without addGold. Animation 52 then lets updateUnit remove the chest once the
     * dialog is gone.
     */
    public static void openChest(Unit unit) {
        int index = unit.animId;
        int mul = 0;

        eventFlags[32 + index] = 1;

        int pair = index * 2;
        short count = rewardTable[pair + 1]; // 数量
        short itemId = rewardTable[pair]; // id

        if (itemId < 0) {
            int gained = -itemId;
            gold += gained;
            BattleScene.showMessage("获得:" + gained + "两");
        } else {
            changeItemCount(itemId, count);
            BattleScene.showMessage("获得:" + BattleScene.getItemName(itemId * 14) + "x" + count);
        }
        unit.setAnimation(52, 0);
    }

    /**
     * 清除所有剧情标志和事件数据
     */
    public static void clearEvents() {
        for (int idx = 0; idx < 128; idx++) {
            eventFlags[idx] = 0;
        }
        for (int idx = 0; idx < eventData.length; idx++) {
            eventData[idx] = 0;
        }
    }

    /**
     * Flag n lives in byte n >> 3 at bit n & 7: flag 19 is bit 3 of byte 2. Bytes from 32 on also
     * hold the chest entries, so flag numbers from 256 share bytes with them.
     */
    public static void setFlag(int index, int value) {
        int bit = index & 7;
        int byteIndex = (index - bit) >> 3;
        int mask = 1 << bit;
        if (value == 0) {
            eventFlags[0 + byteIndex] = (byte) (eventFlags[0 + byteIndex] & ~mask);
        } else {
            eventFlags[0 + byteIndex] = (byte) (eventFlags[0 + byteIndex] | mask);
        }
    }

    /**
     * Same byte and bit as setFlag: flag 19 reads bit 3 of byte 2.
     */
    public static boolean isFlagSet(int index) {
        int bit = index & 7;
        return (eventFlags[0 + ((index - bit) >> 3)] & (1 << bit)) != 0;
    }

    /**
     * Each part must stay within 0..255 or it spills into the next: (255, 128, 0) gives 0xFF8000.
     */
    public static int packRgb(int x, int y, int range) {
        return x << 16 | y << 8 | range;
    }

    /**
     * Scans a fresh copy of the queue from getTaskList and stops at the first match.
     */
    public static boolean hasTask(int event) {
        boolean found = false;
        int[] buffer = new int[taskQueue.size()];
        int[] events = getTaskList();
        for (int idx = 0; idx < events.length; idx++) {
            if (events[idx] == event) {
                found = true;
                break;
            } else {
                continue;
            }
        }
        return found;
    }

}
