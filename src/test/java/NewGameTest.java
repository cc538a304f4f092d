import static org.junit.Assert.*;

import org.junit.Test;

/** 新游戏 resets the party and story, shows the loading screen with a tip and runs the first scene. */
public class NewGameTest {

	@Test
	public void newGameLoadsAndRunsTheFirstScene() {
		GameHarness.startToTitle();
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("drawLoadingScreen");
		// Waits for the first scene by its name; its id, 11, is checked below.
		GameHarness.waitForScene("\u9752\u77f3\u6751");
		assertTrue(GameHarness.showing("run"));
		assertEquals(11, StageScene.currentScene);
		assertEquals("one hero in the party", 1, Game.playerState.unitCount);
		assertEquals("\u7aef\u6728\u88ad", Game.playerState.units2[0].name);
		assertSame(Game.characters[0], Game.playerState.units2[0]);
		assertEquals(500, Game.playerState.getGold());
		// -1 means quest 5 is not started; TalkTest sees it become 0 after the elder's yes.
		assertEquals(-1, Game.questStep[5]);
		assertEquals("the hero is placed by the scene's start label", 240, Game.stage.player.x);
		assertTrue(Game.tipIndex >= 0 && Game.tipIndex < Game.loadingTips.length);
	}
}
