import static org.junit.Assert.*;

import org.junit.Test;

/** In battle: a lost battle offers the revive; paid, the party stands up again and the battle goes on. */
public class PaidReviveTest {

	@Test
	public void paidReviveKeepsTheBattleGoing() {
		GameHarness.startBanditBattle();
		// The hero is left to fall on the enemy's next attack, which brings up the lost-battle
		// offer.
		BattleUnit hero = GameHarness.heroFallsToTheNextBlow();
		BaseForm.answerPaid = true;
		try {
			GameHarness.command();
			GameHarness.waitForScreen("selectTargets");
			GameHarness.press(GameHarness.FIRE);
			GameHarness.waitFor("the revive", new GameHarness.Condition() {
				public boolean holds() {
					// scriptSteps reaching 1 marks that the revive ran.
					return Game.scriptSteps == 1;
				}
			});
		} finally {
			BaseForm.answerPaid = false;
		}
		// No enemy attack bonus after the revive, so the hp checked is still full.
		GameHarness.enemy().baseAttackBonus = 0;
		GameHarness.waitForScreen("selectTargets");
		assertTrue(Battle.inBattle);
		assertTrue(hero.alive);
		assertEquals("full hp", hero.maxHp, hero.hp);
	}
}
