import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8, battle: winning gives exp, silver and drops, and a level. */
public class BattleWinTest {

	@Test
	public void winningGivesExpSilverDropsAndALevel() {
		GameHarness.startBanditBattle();
		GameHarness.sureHits();
		GameHarness.enemy().hp = 1;
		PlayerCharacter hero = Game.characters[0];
		int gold = Game.playerState.getGold();
		int attack = hero.attack;
		Game.levelSkills[0][2] = 2;
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("settleBattle");
		for (int i = 0; i < 20 && Battle.inBattle; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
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
		GameHarness.startBanditBattle();
		GameHarness.sureHits();
		GameHarness.enemy().hp = 1;
		PlayerCharacter hero = Game.characters[0];
		int last = Game.expTable.length - 1;
		hero.level = (short) (last - 1);
		hero.exp = Game.expTable[last - 1] - 1;
		int attack = hero.attack;
		Game.levelSkills[0][last] = 2;
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("settleBattle");
		for (int i = 0; i < 20 && Battle.inBattle; i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		assertEquals(last, hero.level);
		assertTrue("stats grew", hero.attack > attack);
		assertTrue("破军 learnt at the last level", GameUtils.containsShort((short) 2, hero.skillIds));
	}
}
