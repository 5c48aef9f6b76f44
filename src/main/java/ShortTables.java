/**
 * Story scripts, one row per script. Script numbers run through CodeTables.tables, then
 * ShortTables.tables2, ActionTable.actionTable and ParseTables.parseTable, laid end to end
 * (Unit.resetState, type 77). A row is a list of commands; -1 ends the script. This table holds
 * one empty script.
 */
public class ShortTables {
    static final short[][] tables2 = {
            { -1 },
    };
}
