/*
 * Presses 继续游戏 on a fresh title to get the no-save message. It then saves from scene 12 with gold
 * set, returns to the title and continues, expecting the same scene number and gold back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** From the title: 继续游戏 with no save says so; with one it resumes the saved scene. */
public class ContinueTest {

	@Test
	public void continueSaysWhenThereIsNoSaveThenResumesOne() {
		GameHarness.startToTitle();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE); // 继续游戏
		GameHarness.waitForScreen("showMessage");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertTrue("still on the title", GameHarness.showing("showMainMenu"));
		GameHarness.press(GameHarness.UP);
		GameHarness.newGame();
		// Scene 12 is not the scene newGame starts in, so finding it again after 继续游戏 can only
		// come from the save.
		Game.setCurrentStage("12");
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		Game.playerState.setGold(321);
		// Entry 0 is 即时存档, and FIRE saves into the first slot.
		GameHarness.systemMenu(0);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showMessage");
		// With a stage running, startToTitle goes back to the title through changeScene.
		GameHarness.startToTitle();
		GameHarness.press(GameHarness.DOWN);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		assertEquals(12, StageScene.currentScene);
		assertEquals(321, Game.playerState.getGold());
	}
}
