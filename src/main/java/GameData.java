/**
 * The game's data tables. Unit implements this interface and reads the tables unqualified; every
 * other class reads them as GameData.name. Only the rows that the data in use needs stand here,
 * besides placeholder rows that keep the indexing of the code valid.
 */
public interface GameData {
    /**
     * Items, 14 shorts per item, item id = row (id * 14 + column). Row 0 is "no item": the
     * equipment slots hold 0 when empty and Unit.refreshStats adds the columns 0..5 of every
     * equipped id. Columns: 0..5 bonus to hp, qi, attack, defence, crit, speed (a consumable's
     * restore amount for 0 and 1), 6 name text, 7 description text, 8 -2 = whole party when used
     * in battle, 9 price, 10 type (0..3 equipment slot, 4 consumable, 5 key item, 6 not counted),
     * 11 icon in BattleScene.effect, 12 owner hero (-1 = any), 13 level needed (equipment) or use
     * mode (consumable: 0 absolute, 1 percent, 2 revive, 3 not usable from the bag).
     */
    short[] itemData = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
            // 1 金疮药: a consumable that restores 100 hp (script 0 gives two)
            100, 0, 0, 0, 0, 0, 60, 61, 0, 20, 4, 1, -1, 0,
    };

    /**
     * Skills, one row per skill id, at least 17 columns: 0 name text (-1 = walk to
     * targetPositions[0]), 2 description text, 4 target (-1 one, -2 the whole side), 5 1 = the
     * enemy side, 6 qi cost base, 7 flat power / heal factor, 8 attack percent, 9 bit 1 flash,
     * bit 2 shake, 10 turns, 11/12 effect x, y, 13 0 = cast in place, 14 formula 0..4, 15 effect
     * kind (0 damage, 5 heal/drain, 14 revive, ...), 16 amount / chance. Row 0 is the plain attack.
     */
    short[][] skillData = {
            { -1, 0, 0, 0, -1, 1, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0 },
    };

    /**
     * Unit templates, one row per template: 0..35 are copied into Unit.stats by loadUnitType
     * (0 level, 1 enemyRewards / specialSummons row, 2..5 equipment ids, 7 name text, 11, 15, 19,
     * 23, 27, 31 base hp, qi, attack, defence, crit, speed of non-hero types), 36 flags (1 single
     * copy, 2 fixed group), then {key, value} pairs read by Unit.findSkillValue.
     */
    short[][] unitTemplates = {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    };

    /**
     * Exp needed to pass each level, index = level; the last index is the top level, and index 35
     * (the level cap outside the endless mode) must exist. Every entry must be above 0.
     */
    int[] expTable = {
            100, 200, 300, 400, 500, 600, 700, 800, 900, 1000,
            1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 1900, 2000,
            2100, 2200, 2300, 2400, 2500, 2600, 2700, 2800, 2900, 3000,
            3100, 3200, 3300, 3400, 3500, 3600,
    };

    /**
     * Battle rewards per enemy, row = the enemy's stats[1]: {exp, gold}.
     */
    short[][] enemyRewards = {
            { 0, 0 },
    };

    /**
     * Quest drops: {task id, then (enemy type, item id, count needed) triples}. A row counts only
     * while its task is in Unit's task list.
     */
    short[][] questDrops = {
    };

    /**
     * Points {x, y} a battle unit walks to; row 0 is used by skills whose column 0 is -1.
     */
    short[][] targetPositions = {
            { 0, 0 },
    };

    /**
     * The item ids each shop sells, row = shop (Unit.mapArg).
     */
    byte[][] levelItems = {
            { 0 },
    };

    /**
     * Lists of item ids; row 3 is the 16 items of the paid shop: 4 sets of {helm, armour, shoes,
     * weapon}, set s at s, s + 4, s + 8, s + 12.
     */
    short[][] slotLists = {
            {},
            {},
            {},
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    };

    /**
     * Icon (frame of BattleScene.enemy) per status kind 0..14 and the kind + 1 blink frame; 0 =
     * no icon.
     */
    short[] statusFrames = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
}
