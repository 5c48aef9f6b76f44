/**
 * Story scripts, one row per script. Script numbers run through CodeTables.scripts, then
 * ShortTables.scripts, ActionTable.scripts and ParseTables.scripts, laid end to end
 * (Unit.resetState, type 77). A row is a list of commands (opcodes in Unit.updateScript); -1 ends
 * the script. Only the scripts of the levels stand here.
 */
public class CodeTables {
    static final short[][] scripts = {
            // 0: the story trigger of level 0: a message, 2 x item 1, 200 gold, task 0, its own
            // flag, rain for 30 ticks, then the full-screen text page (string 55 under /cg.png)
            { 16, 53, 54, 24, 1, 2, 24, 0, 200, 9, 0, 25, 0, 1, 1, 1, 0x3f9, 1, 30, 0x3fa,
              32, 0, 55, 0x410, -1 },
            // 1: the member trigger of level 0: unit 13 (type 1) is made and joins party 0, a
            // message, one of each item 2..6 and 2 x item 7, its own flag; then level 0 is entered
            // again with the hero at the member's spot, so that the party's walk starts there
            { 2, 13, 1, 2, 328, 418, 15, 13, 0, 16, 185, 170, 24, 2, 1, 24, 3, 1, 24, 4, 1,
              24, 5, 1, 24, 6, 1, 24, 7, 2, 25, 1, 1, 17, 0, 328, 418, -1 },
            // 2: the shop trigger of level 0 (on contact): buy shop, kind 0, list 0; used once a visit
            { 42, 0, 0, -1 },
            // 3: the sell trigger of level 0 (fire, Unit.keyTriggerIds): sell screen (kind 3), then rewind
            { 42, 3, 0, 26 },
    };
}
