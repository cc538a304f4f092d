/*
 * Puts a running game through a phone interruption. hideNotify must set GameCanvas.paused and drop
 * the music player, and held keys must leave the hero's x unchanged. Play and music come back
 * after showNotify and the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Hiding the canvas pauses the game and its music; the left soft key resumes. */
public class InterruptionTest {

	@Test
	public void hiddenCanvasPausesUntilTheLeftSoftKey() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.canvas.hideNotify();
		assertTrue(GameCanvas.paused);
		assertNull("music stopped", GameUtils.player);
		Sprite hero = Game.stage.player;
		int x = hero.x;
		GameHarness.hold(GameHarness.RIGHT, 500);
		assertEquals("keys do nothing while paused", x, hero.x);
		Game.canvas.showNotify();
		GameHarness.press(GameHarness.LEFT_SOFT);
		assertFalse(GameCanvas.paused);
		assertNotNull("music again", GameUtils.player);
		GameHarness.hold(GameHarness.RIGHT, 500);
		assertTrue(hero.x > x);
	}
}
