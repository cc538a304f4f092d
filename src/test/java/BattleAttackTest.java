/*
 * Drives one attack round through GameHarness and checks both halves of it: the hero's blow hurts
 * the bandit, and the enemy's turn that follows hurts the hero.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: the attack command; the enemy acts in its turn. */
public class BattleAttackTest {

	@Test
	public void attackHurtsTheEnemyAndTheEnemyStrikesBack() {
		GameHarness.startBanditBattle();
		GameHarness.sureHits();
		BattleUnit hero = Game.characters[0];
		// An accuracy of 0 stops the hero dodging, and a bonus of 100 makes the enemy's blow land,
		// as in heroFallsToTheNextBlow.
		hero.accuracy = 0;
		GameHarness.enemy().baseAttackBonus = 100;
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("selectTargets");
		assertTrue("enemy hurt", GameHarness.enemy().hp < GameHarness.enemy().maxHp);
		assertTrue("the enemy's turn hurt the hero", hero.hp < hero.maxHp);
	}
}
