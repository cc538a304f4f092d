/*
 * Defends with the command wheel turned right and checks that status 97 adds 50 to the hero's
 * speed until the enemy's turn is over.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: the defend command: status 97 raises the armour. */
public class BattleDefendTest {

	@Test
	public void defendPutsTheDefenceStatusOn() {
		GameHarness.startBanditBattle();
		GameHarness.enemy().baseAttackBonus = 0;
		BattleUnit hero = Game.characters[0];
		// The hero's speed is read here as the armour; this value is the baseline for both the
		// raised check and the restored one.
		int armour = hero.speed;
		final BattleUnit defender = hero;
		final int before = armour;
		GameHarness.command(GameHarness.RIGHT);
		GameHarness.waitFor("status 97 raises the armour", new GameHarness.Condition() {
			public boolean holds() {
				return defender.speed >= before + 50;
			}
		});
		GameHarness.waitForScreen("selectTargets");
		assertEquals("it lasts one turn", armour, hero.speed);
	}
}
