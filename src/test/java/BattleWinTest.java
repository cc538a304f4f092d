/*
 * Wins the bandit battle in one blow and checks the results: result 1, a level, grown stats, a
 * skill written into Game.levelSkills being learnt, silver, two drops, and Game.vars[18] becoming
 * 1. A second test starts one level below the last entry of Game.expTable, to check that the final
 * level also grows stats and teaches.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: winning gives exp, silver and drops, and a level. */
public class BattleWinTest {

	/** The bandit's battle with the enemy at 1 hp and the hero's blows sure. */
	private static PlayerCharacter bandit() {
		GameHarness.startBanditBattle();
		GameHarness.sureHits();
		// 1 hp with sure hits ends the battle on the first blow.
		GameHarness.enemy().hp = 1;
		return Game.characters[0];
	}

	/** The hero strikes; the win's dialogs are pressed through until the battle ends. */
	private static void strikeTheLastBlow() {
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("settleBattle");
		// FIRE is pressed up to 20 times and stops once Battle.inBattle turns false.
		for (int i = 0; i < 20 && Battle.inBattle; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
	}

	@Test
	public void winningGivesExpSilverDropsAndALevel() {
		PlayerCharacter hero = bandit();
		int gold = Game.playerState.getGold();
		int attack = hero.attack;
		// Skill 2 is placed at index 2 of hero 0's row, so reaching level 2 teaches it.
		Game.levelSkills[0][2] = 2;
		strikeTheLastBlow();
		assertEquals("won", 1, Battle.result);
		assertEquals("level up from 100 exp", 2, hero.level);
		assertTrue("stats grew", hero.attack > attack);
		assertTrue("破军 learnt at level 2", GameUtils.containsShort((short) 2, hero.skillIds));
		assertTrue("silver", Game.playerState.getGold() > gold);
		assertEquals("item drop", 1, Game.playerState.getCardCount(1, 0));
		assertEquals("equipment drop", 1, Game.playerState.getCardCount(0, 1));
		GameHarness.waitFor("bandit gone", new GameHarness.Condition() {
			public boolean holds() {
				return Game.vars[18] == 1;
			}
		});
	}

	@Test
	public void theLastLevelGrowsAndTeachesToo() {
		PlayerCharacter hero = bandit();
		int last = Game.expTable.length - 1;
		hero.level = (short) (last - 1);
		// One exp short at level last - 1, the exp from this win must carry the hero to level
		// last, as checked below.
		hero.exp = Game.expTable[last - 1] - 1;
		int attack = hero.attack;
		Game.levelSkills[0][last] = 2;
		strikeTheLastBlow();
		assertEquals(last, hero.level);
		assertTrue("stats grew", hero.attack > attack);
		assertTrue("破军 learnt at the last level", GameUtils.containsShort((short) 2, hero.skillIds));
	}
}
