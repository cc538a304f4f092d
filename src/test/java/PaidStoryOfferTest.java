/*
 * Runs script offers on the old man in scene 12. A first talk, with payment declined, must leave
 * vars[21], flagBits and isTrial unchanged. A second talk, with BaseForm.answerPaid set, must open
 * the story rewards and set isTrial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Script offers: the story rewards (op 42) and 凌波微步 (op 78), declined and then paid. */
public class PaidStoryOfferTest {

	private static void talkToTheOldMan() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.setCurrentStage("12");
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		GameHarness.walkTo(GameHarness.DOWN, 250);
		GameHarness.walkTo(GameHarness.RIGHT, 170);
		GameHarness.press(GameHarness.FIRE);
	}

	@Test
	public void declinedThenPaidStoryOffers() {
		talkToTheOldMan();
		GameHarness.waitForScreen("showMessage");
		// The right soft key is pressed while runLabel is showing, to get past each prompt. The
		// cap of 20 ends the loop if the screen never changes.
		for (int i = 0; i < 20 && GameHarness.showing("runLabel"); i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		assertEquals("declined", 0, Game.vars[21]);
		assertEquals(0, Game.flagBits);
		assertFalse(Game.isTrial);

		BaseForm.answerPaid = true;
		try {
			GameHarness.press(GameHarness.FIRE);
			for (int i = 0; i < 20 && GameHarness.showing("runLabel"); i++) {
				GameHarness.press(GameHarness.RIGHT_SOFT);
			}
		} finally {
			BaseForm.answerPaid = false;
		}
		assertEquals("story rewards open", 1, Game.vars[21]);
		assertEquals(1, Game.getFlag(0));
		assertTrue("凌波微步", Game.isTrial);
	}
}
