/*
 * Buys one item in the in-battle shop, reached with the wheel turned up. It checks that 20 silver
 * is paid and one card gained, and that the command wheel returns for the same turn.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: the in-battle shop sells and gives the turn back. */
public class BattleShopTest {

	@Test
	public void battleShopSellsWithoutEndingTheTurn() {
		GameHarness.startBanditBattle();
		int gold = Game.playerState.getGold();
		GameHarness.command(GameHarness.UP);
		GameHarness.waitForScreen("browseItems");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("tradeItem");
		GameHarness.press(GameHarness.FIRE);
		// The pause lets the purchase go through before RIGHT_SOFT leaves the shop.
		GameHarness.sleep(1500);
		GameHarness.press(GameHarness.RIGHT_SOFT);
		assertEquals("one 金创药 bought", gold - 20, Game.playerState.getGold());
		assertEquals(1, Game.playerState.getCardCount(1, 0));
		GameHarness.waitForScreen("chooseCommand");
	}
}
