/*
 * Adds a smoke bomb, uses it through the item command, and checks that the battle ends as fled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: fleeing with the smoke bomb ends the battle. */
public class BattleFleeTest {

	@Test
	public void smokeBombFlees() {
		GameHarness.startBanditBattle();
		Game.playerState.addItem(2, 1);
		GameHarness.command(GameHarness.DOWN);
		GameHarness.waitForScreen("pickItem");
		GameHarness.press(GameHarness.RIGHT);
		// FIRE picks the item and FIRE again uses it.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("battle over", new GameHarness.Condition() {
			public boolean holds() {
				return !Battle.inBattle;
			}
		});
		// A result of 3 is the fled outcome, and Game.vars[18] stays 0, whereas BattleWinTest
		// waits for it to become 1 after a win.
		assertEquals("fled", 3, Battle.result);
		assertEquals("the bandit is still there", 0, Game.vars[18]);
	}
}
