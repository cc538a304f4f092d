import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * From the system menu: each offer goes through Game.billing to the billing stand-in. Unpaid (the stand-in's
 * answer) play goes on; when the test marks it paid, Game.grantPurchase gives the feature and keeps it.
 */
public class PaidOfferTest {

	@Test
	public void aDeclinedOfferChangesNothing() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		int gold = Game.playerState.getGold();
		int rate = Game.expRate;
		// The rate and the silver from before are compared after the offer is declined.
		GameHarness.systemMenu(2); // 多倍经验
		GameHarness.waitForScreen("showMessage"); // the offer: the fee notice, then unpaid
		GameHarness.closeMenus();
		assertEquals(rate, Game.expRate);
		assertEquals(gold, Game.playerState.getGold());
		assertTrue("play goes on", Game.stage.running);
	}

	@Test
	public void paidExpRateSilverAndThreeLevels() throws Exception {
		GameHarness.startToTitle();
		GameHarness.newGame();
		BaseForm.answerPaid = true;
		try {
			int gold = Game.playerState.getGold();
			GameHarness.systemMenu(2); // 多倍经验
			GameHarness.waitForScreen("showMessage");
			GameHarness.closeMenus();
			assertEquals("exp rate raised", 2, Game.expRate);
			assertEquals("with 1000 silver", gold + 1000, Game.playerState.getGold());
			// Record 1 of the jsyx store is the global record, and byte 7 holds the exp rate.
			RecordStore store = RecordStore.openRecordStore("jsyx", false);
			byte[] global = store.getRecord(1);
			store.closeRecordStore();
			assertEquals("kept in the global record", 2, global[7]);

			GameHarness.systemMenu(4); // 购买金钱
			GameHarness.waitForScreen("showMessage");
			GameHarness.closeMenus();
			// 8000 more silver on top of the 1000 that came with the exp rate.
			assertEquals(gold + 1000 + 8000, Game.playerState.getGold());

			GameHarness.systemMenu(3); // 连升三级
			// Presses fire while grantPurchase is on screen, at most 20 times, to step through its
			// screens.
			for (int i = 0; i < 20 && GameHarness.showing("grantPurchase"); i++) {
				GameHarness.press(GameHarness.FIRE);
			}
			GameHarness.closeMenus();
			// From level 1 to 4.
			assertEquals("three levels", 4, Game.characters[0].level);
		} finally {
			BaseForm.answerPaid = false;
		}
		// resetGame runs after answerPaid is false again, so the kept rate can only come from the
		// earlier purchase.
		Game.resetGame();
		assertEquals("bought features stay for a new game", 2, Game.expRate);
	}
}
