import static org.junit.Assert.*;

import org.junit.Test;

/** Scripts move the game to another scene (op 93 forward, op 94 by id), which loads and runs. */
public class SceneChangeTest {

	@Test
	public void walkingOutLoadsTheNextSceneAndBack() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		StageScene village = Game.stage;
		// Walks to y 440, then holds DOWN until the exit takes him to scene 12.
		GameHarness.walkTo(GameHarness.DOWN, 440);
		GameHarness.hold(GameHarness.DOWN, 800);
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		assertFalse("the village scene ended", village.running);
		assertNull("and was disposed", village.actors);
		assertEquals(12, StageScene.currentScene);
		GameHarness.hold(GameHarness.UP, 1200);
		GameHarness.waitForScene("\u9752\u77f3\u6751");
		assertEquals(11, StageScene.currentScene);
		// Delta 12: he arrives near, not exactly at, y 430.
		assertEquals("back at the village exit", 430, Game.stage.player.y, 12);
	}
}
