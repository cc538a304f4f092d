/*
 * Opens the title menu's help and about pages by moving the cursor and pressing fire, and leaves
 * each one with the right soft key. Screen snapshots taken on the title and on each page, compared
 * pixel by pixel, show that the pages really differ.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The title menu's help (游戏帮助) and about (游戏关于) pages, and back to the menu. */
public class TitlePagesTest {

	@Test
	public void helpAndAboutPagesReturnToTheMenu() {
		GameHarness.startToTitle();
		int[] title = GameHarness.screen();
		// Two steps down from the first title entry reach help.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showTextPage");
		int[] help = GameHarness.screen();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		// Waits until the text page is gone, since the menu itself has no page name to wait for.
		GameHarness.waitFor("menu", new GameHarness.Condition() {
			public boolean holds() {
				return !GameHarness.showing("showTextPage");
			}
		});
		// One more step reaches about, so the cursor must have kept its place on help.
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showTextPage");
		int[] about = GameHarness.screen();
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.sleep(300);
		assertTrue(GameHarness.showing("showMainMenu"));
		assertFalse(GameHarness.showing("showTextPage"));
		assertFalse(Arrays.equals(title, help));
		assertFalse("two different pages", Arrays.equals(help, about));
	}
}
