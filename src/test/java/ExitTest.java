/*
 * Picks 退出游戏 from the title and answers its dialog twice: RIGHT_SOFT declines and leaves the menu,
 * and FIRE accepts and ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** 退出游戏 asks for confirmation; no keeps the menu, yes destroys the MIDlet. */
public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() {
		GameHarness.startToTitle();
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showScrollableDialog");
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.sleep(300);
		assertTrue("no keeps the menu", GameHarness.showing("showMainMenu"));
		assertFalse(GameHarness.showing("showScrollableDialog"));
		// FIRE reopens the dialog, with the cursor still on the same entry.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showScrollableDialog");
		GameHarness.press(GameHarness.FIRE);
		// The wait polls GameMIDlet.gameCanvas until it becomes null, and then expects exitCode 1.
		GameHarness.waitFor("MIDlet destroyed", new GameHarness.Condition() {
			public boolean holds() {
				return GameMIDlet.gameCanvas == null;
			}
		});
		assertEquals(1, Game.exitCode);
	}
}
