/*
 * Picks the first skill on the wheel turned left, uses it on the bandit, and checks that 10 mp is
 * paid and damage is done.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: the skill command: the cost is paid and the skill hurts. */
public class BattleSkillTest {

	@Test
	public void skillCostsSpiritAndHurts() {
		GameHarness.startBanditBattle();
		GameHarness.sureHits();
		// 500 hp keeps the enemy alive after one skill, so the battle is still running when the
		// checks are made.
		GameHarness.enemy().hp = GameHarness.enemy().maxHp = 500;
		BattleUnit hero = Game.characters[0];
		int mp = hero.mp;
		GameHarness.command(GameHarness.LEFT);
		GameHarness.waitForScreen("chooseSkill");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("selectTargets");
		assertEquals("剑气 costs 10", mp - 10, hero.mp);
		assertTrue(GameHarness.enemy().hp < 500);
	}
}
