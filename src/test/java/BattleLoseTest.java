/*
 * Lets the hero fall to the enemy's next blow and checks that the game returns to the title with
 * Game.stage cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: losing (no revive bought) ends the game on the title. */
public class BattleLoseTest {

	@Test
	public void losingEndsOnTheTitle() {
		GameHarness.startBanditBattle();
		GameHarness.heroFallsToTheNextBlow();
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		// RIGHT_SOFT is pressed up to 30 times to get past the screens after the loss, and stops
		// once the title menu shows.
		for (int i = 0; i < 30 && !GameHarness.showing("showMainMenu"); i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		assertEquals("lost", 2, Battle.result);
		assertTrue("back on the title", GameHarness.showing("showMainMenu"));
		assertNull(Game.stage);
	}
}
