/**
 * The NPC conversations. Unit implements this interface; BattleScene reads ParseTable.conversations.
 * Only the conversations of the NPCs on the levels stand here (an NPC's dialog id is its npcDialogId: 0
 * unless script command 22 sets it).
 */
public interface ParseTable {
    /**
     * One row per conversation (the NPC's dialog id), in steps of 5 shorts: {portrait flags
     * (1024 = right side, low byte = portrait set, below 0 = none), portrait frame, text id,
     * actor id or -1, actor action}.
     */
    short[][] conversations = {
            // 0: the NPC of level 0 (土地公), who has no portrait; the hero answers with his own
            { -1, 0, 50, -1, 0, 0, 0, 51, -1, 0, -1, 0, 52, -1, 0 },
    };
}
