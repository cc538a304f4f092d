import static org.junit.Assert.*;

import org.junit.Test;

/** The system menu's 退出游戏 asks, then goes back to the title. */
public class SystemMenuTest {

	@Test
	public void quitToTheTitle() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		StageScene scene = Game.stage;
		GameHarness.systemMenu(6);
		GameHarness.waitForScreen("showScrollableDialog");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showMainMenu");
		assertFalse(scene.running);
		assertNull(Game.stage);
		assertEquals(1, GameUtils.currentSound);
	}
}
