import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 26 and 27 behind the activation check (passed by test code): the shops of level 0, up-right
 * under the trees (tools/mkdata.py): the buy shop opens on contact (script 2, list 0: 金疮药 20,
 * 回气丹 30, 僧帽 30 base price), the sell screen with fire just below it (script 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        bootPaid();
        newGame();
        // The story script of level 0 gives 2 x 金疮药 and 200 gold; fire closes its pages.
        MapTest.walk(DOWN, 418);
        MapTest.walk(RIGHT, 999);
        for (int i = 0; i < 200 && Unit.eventRunning; i++) {
            press(FIRE);
        }
    }

    static ItemBagScreen bag() {
        return MainMenuScreen.bagScreen;
    }

    @Test
    public void job26Buy() throws Exception {
        assertEquals(200, Unit.gold);
        MapTest.walk(RIGHT, 250);
        MapTest.walk(UP, 0);
        assertEquals(16, BattleScene.currentState);
        assertEquals(0, Unit.mapMode);
        // The confirm button (bottom left) opens the quantity popup, as fire does, and buys
        // nothing; the back button (bottom right) closes it.
        MapTest.tap(30, 225);
        assertTrue(BattleScene.exitRequested);
        assertEquals(200, Unit.gold);
        assertEquals(2, Unit.getItemCount(1));
        MapTest.tap(300, 225);
        assertFalse(BattleScene.exitRequested);
        press(FIRE);
        assertTrue(BattleScene.exitRequested);
        assertEquals(200, BattleScene.totalPrice);
        press(RIGHT);
        assertEquals(400, BattleScene.totalPrice);
        press(FIRE);
        assertTrue(BattleScene.dialogShown);
        assertEquals("银两不足!", BattleScene.dialogLines[0]);
        press(FIRE);
        assertFalse(BattleScene.dialogShown);
        press(LEFT);
        // The money held pays exactly for one.
        press(FIRE);
        assertEquals(0, Unit.gold);
        assertEquals(3, Unit.getItemCount(1));
        assertFalse(BattleScene.exitRequested);
        press(SOFT_RIGHT);
        Thread.sleep(300);
        // Back on the map; the trigger was used up, so the shop does not open again.
        assertEquals(7, BattleScene.currentState);
    }

    @Test
    public void job27Sell() throws Exception {
        MapTest.walk(DOWN, 278);
        press(FIRE);
        assertEquals(16, BattleScene.currentState);
        assertEquals(3, Unit.mapMode);
        assertEquals(1, bag().sellSlots[0]);
        press(FIRE);
        press(RIGHT);
        assertEquals(2, bag().sellQuantity);
        press(FIRE);
        press(FIRE);
        // 20 * 10 / 3 = 66 a piece.
        assertEquals(132, Unit.gold);
        assertEquals(1, Unit.getItemCount(1));
        press(SOFT_RIGHT);
        assertEquals(7, BattleScene.currentState);
    }

    @Test
    public void rulesPricesAndGold() throws Exception {
        // Buying: 10 x the base price of the row under the cursor, times 1..10 pieces (wrapping).
        Unit.mapMode = 0;
        Unit.mapArg = 0;
        BattleScene.enterState(16);
        press(DOWN);
        press(FIRE);
        assertEquals(300, BattleScene.totalPrice);
        press(LEFT);
        assertEquals(10, BattleScene.buyQuantity);
        assertEquals(3000, BattleScene.totalPrice);
        press(RIGHT);
        press(FIRE);
        assertEquals("银两不足!", BattleScene.dialogLines[0]);
        assertEquals(132, Unit.gold);
        assertEquals(0, Unit.getItemCount(7));
        press(FIRE);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertEquals(7, BattleScene.currentState);
        // Selling: no more pieces than held; a sold-out item leaves the list.
        press(FIRE);
        press(FIRE);
        press(RIGHT);
        assertEquals(1, bag().sellQuantity);
        press(FIRE);
        press(FIRE);
        assertEquals(198, Unit.gold);
        assertEquals(0, Unit.getItemCount(1));
        Thread.sleep(200);
        assertEquals(0, bag().sellCount);
        press(SOFT_RIGHT);
        assertEquals(7, BattleScene.currentState);
    }
}
