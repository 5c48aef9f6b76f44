/**
 * Story scripts, one row per script. Script numbers run through CodeTables.scripts, then
 * ShortTables.scripts, ActionTable.scripts and ParseTables.scripts, laid end to end
 * (Unit.resetState, type 77). A row is a list of commands; -1 ends the script. This table holds
 * one empty script.
 */
public class ActionTable {
    static final short[][] scripts = {
            { -1 },
    };
}
