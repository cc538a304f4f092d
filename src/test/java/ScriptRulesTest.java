/*
 * Feeds hand-built short arrays to the current StageScene's script interpreter. Conditions,
 * if/else branches and the stop op are checked through evalCondition and runBlock. The code helper
 * loads an array, then resets the read position to 0 and clears the stop flag before every run, so
 * no case inherits state from the one before. A last test spawns 20 copies of an actor and waits
 * for frames to check they are sorted for drawing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The scene script rules the events rest on: conditions, variables, if/else, stop. */
public class ScriptRulesTest {

	/**
	 * Static so the anonymous Condition in the spawn test can read its frameCount.
	 */
	private static StageScene scene;

	private static void code(int... shorts) {
		scene.scriptCode = new short[shorts.length];
		for (int i = 0; i < shorts.length; i++) {
			scene.scriptCode[i] = (short) shorts[i];
		}
		scene.codePos = 0;
		scene.stopScript = false;
	}

	@Test
	public void conditionsCompareAndCombine() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		scene = Game.stage;
		Game.vars[30] = 7;
		int[] ops = { 0, 1, 2, 3, 4, 5 };
		boolean[] expected = { false, true, true, false, true, false }; // 7 ? 9 for == != < > <= >=
		for (int i = 0; i < ops.length; i++) {
			// Each pass compares vars[30], which holds 7, with the constant 9 under op ops[i].
			code(0, 2, 30, ops[i], 0, 9);
			assertEquals("op " + ops[i], expected[i], scene.evalCondition());
		}
		code(1, 2, 0, 2, 30, 0, 0, 7, 0, 0, 1, 0, 0, 2); // AND(vars[30] == 7, 1 == 2)
		assertFalse(scene.evalCondition());
		code(2, 2, 0, 2, 30, 0, 0, 7, 0, 0, 1, 0, 0, 2); // OR(...)
		assertTrue(scene.evalCondition());
		code(1, 0); // empty AND
		assertTrue(scene.evalCondition());
	}

	@Test
	public void ifElseAndStopRunTheRightCommands() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		scene = Game.stage;
		Game.vars[31] = 0;
		// if (vars[31] == 0) { vars[32] = 5 } else { vars[32] = 6 }, then vars[33] = 1
		int[] ifElse = { 0, 0, 2, 31, 0, 0, 0, 0, 1, 10, 1, 2, 32, 0, 5, 0, 1, 10, 1, 2, 32, 0, 6 };
		code(concat(new int[] { 1, 0, 2, 0, 4 }, ifElse, new int[] { 10, 1, 2, 33, 0, 1 }));
		scene.runBlock();
		assertEquals(5, Game.vars[32]);
		assertEquals(1, Game.vars[33]);
		Game.vars[31] = 1;
		Game.vars[33] = 0;
		code(concat(new int[] { 1, 0, 2, 0, 4 }, ifElse, new int[] { 10, 1, 2, 33, 0, 1 }));
		scene.runBlock();
		assertEquals(6, Game.vars[32]);
		// op 36 stops the block: the command after it does not run
		Game.vars[33] = 0;
		code(1, 0, 2, 6, 36, 0, 0, 10, 1, 2, 33, 0, 1);
		scene.runBlock();
		assertEquals(0, Game.vars[33]);
	}

	@Test
	public void twentySpawnedActorsAreDrawn() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		scene = Game.stage;
		Sprite elder = scene.actors[3];
		for (int i = 0; i < 20; i++) {
			scene.spawnActor(elder, 0, scene.player.x, scene.player.y); // op 19 as a script runs it
		}
		// frameCount is taken now so the wait covers more than five frames drawn after the spawns.
		final int frame = scene.frameCount;
		GameHarness.waitFor("frames with the new actors", new GameHarness.Condition() {
			public boolean holds() {
				return scene.frameCount > frame + 5;
			}
		});
		assertTrue("the hero and the 20 new ones at least, got " + scene.sortedCount, scene.sortedCount >= 21);
	}

	/**
	 * Joins the parts in order into one new array. It first sums their lengths, then copies each
	 * part at the running offset.
	 */
	private static int[] concat(int[]... parts) {
		int n = 0;
		for (int[] p : parts) {
			n += p.length;
		}
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}
}
