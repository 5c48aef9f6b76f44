/**
 * The NPC conversations. Unit implements this interface; BattleScene reads ParseTable.stateTable.
 * Only a placeholder row stands here; the real rows come with the data of the later issues.
 */
public interface ParseTable {
    /**
     * One row per conversation (the NPC's dialog id), in steps of 5 shorts: {portrait flags
     * (1024 = right side, low byte = portrait set, below 0 = none), portrait frame, text id,
     * actor id or -1, actor action}.
     */
    short[][] stateTable = {
            { -1, 0, 0, -1, 0 },
    };
}
