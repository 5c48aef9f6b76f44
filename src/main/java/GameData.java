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
     * 11 icon in BattleScene.itemIconSheet, 12 owner hero (-1 = any), 13 level needed (equipment) or use
     * mode (consumable: 0 absolute, 1 percent, 2 revive, 3 not usable from the bag).
     */
    short[] itemData = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0,
            // 1 金疮药: a consumable that restores 100 hp (script 0 gives two)
            100, 0, 0, 0, 0, 0, 60, 61, 0, 20, 4, 1, -1, 0,
            // 2..5 (script 1 gives one of each): equipment for slots 0..3 (cap, robe, shoes,
            // weapon); the robe is the hero's own (owner type 0), the staff needs level 4
            0, 0, 0, 3, 0, 0, 171, 172, 0, 30, 0, 2, -1, 1,
            40, 0, 0, 5, 0, 0, 173, 174, 0, 60, 1, 3, 0, 1,
            0, 0, 0, 0, 0, 3, 175, 176, 0, 40, 2, 4, -1, 1,
            0, 0, 15, 0, 1, 0, 177, 178, 0, 80, 3, 5, -1, 4,
            // 6 通关文牒: a key item (bag tab 1)
            0, 0, 0, 0, 0, 0, 179, 180, 0, 0, 5, 6, -1, 0,
            // 7 回气丹: a consumable that restores 60 qi (script 1 gives two)
            0, 60, 0, 0, 0, 0, 181, 182, 0, 30, 4, 7, -1, 0,
    };

    /**
     * Skills, one row per skill id, at least 17 columns: 0 name text (-1 = walk to
     * targetPositions[0]), 2 description text, 4 target (-1 one, -2 the whole side), 5 1 = the
     * enemy side, 6 qi cost base, 7 flat power / heal factor, 8 attack percent, 9 bit 1 flash,
     * bit 2 shake, 10 turns, 11/12 effect x, y, 13 0 = cast in place, 14 formula 0..4, 15 effect
     * kind (0 damage, 5 heal/drain, 14 revive, ...), 16 amount / chance. Row 0 is the plain attack.
     * Column 1 is the animation the target's effect plays (BattleScene.paintBattle), whose hit frame
     * lands the skill.
     */
    short[][] skillData = {
            { -1, 0, 0, 0, -1, 1, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 1 (the hero's first skill): twice the attack on one enemy, for 10 qi + 2 a level
            { 123, 1, 124, 0, -1, 1, 10, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 2..4: no unit of this data has them
            {}, {}, {},
            // 5 (the second member's skill): one and a half times the attack on one enemy
            { 183, 1, 184, 0, -1, 1, 10, 0, 150, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 6..25: no unit of this data has them
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
            // the hero's other skills: 26 heals one member by 30 + 20 a level of the caster, 27
            // poisons every enemy (kind 1, chance 100: a roll of 1..99) for 3 turns, taking half
            // the caster's attack at once and on each of its turns, 28 heals every member by 20 +
            // 10 a level
            { 125, 2, 126, 0, -1, 0, 10, 20, 0, 0, 0, 0, 0, 0, 0, 5, 30 },
            { 127, 1, 128, 0, -2, 1, 20, -50, 100, 0, 3, 0, 0, 0, 0, 1, 100 },
            { 129, 2, 130, 0, -2, 0, 20, 10, 0, 0, 0, 0, 0, 0, 0, 5, 20 },
    };

    /**
     * Unit templates, one row per template: 0..35 are copied into Unit.stats by loadUnitType
     * (0 level, 1 enemyRewards / specialSummons row, 2..5 equipment ids, 7 name text, 11, 15, 19,
     * 23, 27, 31 base hp, qi, attack, defence, crit, speed of non-hero types), 36 flags (1 single
     * copy, 2 fixed group), then {key, value} pairs read by Unit.findSkillValue.
     */
    short[][] unitTemplates = {
            // 0 the hero (type 0, whose stats Unit.computeStat works out): name, turn-order icon
            { 0, 0, 0, 0, 0, 0, 0, 120, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 1 the second member (type 1, stats from Unit.computeStat; joins through script 1):
            // name, turn-order icon
            { 0, 0, 0, 0, 0, 0, 0, 170, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 2, 3: no unit of this data is of these types, but the menus make one card sprite
            // of each hero type (UiRenderer), which loads its template
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 4..9: no unit of this data loads them
            {}, {}, {}, {}, {}, {},
            // 10 the strong monster (type 31): rewards row 1; at level 1 957 hp, 150 attack, 22
            // defence, speed 23; flag 1: fought alone, and no escape from it
            { 0, 1, 0, 0, 0, 0, 0, 122, 3, 0, 0, 900, 0, 0, 0, 0, 0, 0,
              0, 140, 0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 1 },
            // 11 the weak monster (type 48, and type 39 of the summons of level 3): rewards row 0;
            // at level 1 119 hp, 30 attack, 2 defence, speed 3
            { 0, 0, 0, 0, 0, 0, 0, 121, 2, 0, 0, 87, 0, 0, 0, 0, 0, 0,
              0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            // 12 type 35 of the summons of level 3: as 11
            { 0, 0, 0, 0, 0, 0, 0, 121, 2, 0, 0, 87, 0, 0, 0, 0, 0, 0,
              0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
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
            { 500, 60 },
            { 1000, 500 },
    };

    /**
     * Quest drops: {task id, then (enemy type, item id, count needed) triples}. A row counts only
     * while its task is in Unit's task list.
     */
    short[][] questDrops = {
            // task 0: each weak monster (the summons of level 3) drops a 金疮药 while the bag holds
            // fewer than 5
            { 0, 39, 1, 5, 35, 1, 5 },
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
    byte[][] shopItems = {
            // 0: the shop of level 0 (script 2): 金疮药, 回气丹, 僧帽
            { 1, 7, 2 },
            // 1: the battle shop (BattleScene state 16 with bonusActive sets Unit.mapArg to 1)
            { 1 },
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
     * Icon (frame of BattleScene.unitIconSheet) per status kind 0..14 and the kind + 1 blink frame; 0 =
     * no icon. Only kind 1 (poison, skill 27) has one.
     */
    short[] statusFrames = {
            0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    };
}
