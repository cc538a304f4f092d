/*
 * Walks to the shopkeeper and buys two 金创药 at 20 silver each, checking that 40 is taken and two
 * are in the bag. With gold then set to 10, a further purchase must leave the count at 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The shopkeeper (script op 65) sells with a quantity; the price is taken from the silver. */
public class ShopTest {

	@Test
	public void shopkeeperSellsTwoHealItems() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.DOWN, 420);
		GameHarness.walkTo(GameHarness.LEFT, 100);
		int gold = Game.playerState.getGold();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showShop");
		GameHarness.press(GameHarness.FIRE); // 金创药, 20 silver
		GameHarness.waitForScreen("tradeItem");
		// RIGHT raises the quantity from 1 to 2 before the purchase is confirmed.
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertEquals(gold - 40, Game.playerState.getGold());
		assertEquals(2, Game.playerState.getCardCount(1, 0));
		Game.playerState.setGold(10);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertEquals("not enough silver: no sale", 2, Game.playerState.getCardCount(1, 0));
	}
}
