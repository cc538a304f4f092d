/*
 * Calls the battle rules directly on units from a live bandit battle. attackTarget is checked for
 * miss, dodge, armour and the damage floor, canUse for the skill cost, and addStatus with
 * tickStatuses for a one-turn status. A burn is then run over a real enemy turn, and grantReward's
 * gold, exp and drops are checked with the dice seeded.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle rules the commands rest on: rewards; hit, dodge and miss; skill costs; statuses. The MIDlet runs once
 * per class, so the test that ends inside a battle runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

	@Test
	public void strikesHitDodgeOrMissCostsArePaidAndStatusesWearOff() {
		GameHarness.startBanditBattle();
		BattleUnit enemy = GameHarness.enemy();
		BattleUnit hero = Game.characters[0];
		int hp = hero.hp;
		enemy.baseDefenseBonus = 0; // hit chance 0 %: a miss
		enemy.attackTarget(hero, 40, false);
		assertEquals(hp, hero.hp);
		enemy.baseDefenseBonus = 100;
		hero.accuracy = 10000; // dodges every blow
		enemy.attackTarget(hero, 40, false);
		assertEquals(hp, hero.hp);
		Battle.battleFlags |= 0x40; // a scripted fight: the enemy's blows always land
		enemy.attackTarget(hero, 40, false);
		Battle.battleFlags &= ~0x40;
		assertEquals(hp - 38, hero.hp);
		// hp is reset after each blow that lands, so every check starts from the same value.
		hero.hp = hp;
		hero.accuracy = 0;
		enemy.attackTarget(hero, 40, false);
		assertEquals("40 less 5 % for 5 armour", hp - 38, hero.hp);
		hero.hp = hp;
		enemy.attackTarget(hero, 2, false);
		// 2 * 95 / 100 is 1 in integer arithmetic, so the floor of 5 applies.
		assertEquals("at least 5", hp - 5, hero.hp);
		enemy.accuracy = 0;
		hero.baseDefenseBonus = 100;
		enemy.hp = enemy.maxHp = 500;
		// The expected damage is rebuilt from the enemy's own fields: the percent cut is
		// defensePct plus speed / critBase, with the same floor of 5.
		int blow = Math.max(5, 40 * (100 - enemy.defensePct - enemy.speed / enemy.critBase) / 100);
		hero.attackTarget(enemy, 40, false);
		// blow / 2 * 2 drops an odd point, so a blow of 37 takes 36 in total.
		assertEquals("the hero's blow lands in two halves", 500 - blow / 2 * 2, enemy.hp);

		UnitData sword = DataLoader.getEntry(2, 0);
		hero.mp = 10;
		// 10 mp passes and 9 fails, so this skill costs 10; the failed check leaves its message in
		// lastMessage.
		assertTrue(hero.canUse(2, sword));
		hero.mp = 9;
		assertFalse(hero.canUse(2, sword));
		assertEquals("\u7cbe\u6c14\u4e0d\u8db3", hero.lastMessage);
		int armour = hero.speed;
		hero.addStatus(97, 1, (short) 0);
		hero.recalcAll();
		assertEquals(armour + 50, hero.speed);
		// One tickStatuses call ends a status that was added for 1 turn, and recalcAll runs before
		// speed is read each time.
		hero.tickStatuses();
		hero.recalcAll();
		assertEquals("gone after its turn", armour, hero.speed);

		final BattleUnit burning = enemy;
		enemy.baseDefenseBonus = 0; // its blow misses
		enemy.burnTurns = 1;
		enemy.poisonDamage = 7;
		enemy.recalcAll();
		// The burn set up above takes poisonDamage, 7, once per turn.
		int enemyHp = enemy.hp = enemy.maxHp - 10;
		GameHarness.command(GameHarness.RIGHT); // defend; the enemy burns on its turn
		// burnTurns reaches 0 once the enemy's turn has applied the burn; the selectTargets wait
		// after it lets the round finish.
		GameHarness.waitFor("the burn's turn", new GameHarness.Condition() {
			public boolean holds() {
				return burning.burnTurns == 0;
			}
		});
		GameHarness.waitForScreen("selectTargets");
		assertEquals("a one-turn burn hurts once", enemyHp - 7, enemy.hp);
	}

	@Test
	public void rewardsShareExpAndCutSilverForStrongerParties() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.seedRandom(1);
		EnemyUnit enemy = new EnemyUnit();
		enemy.goldBase = 100;
		enemy.expBase = 50;
		enemy.goldLevelCap = 1;
		enemy.itemIds = new short[] { 0, 1 };
		// Item 0 drops at 100 percent and item 1 at 0 percent, so exactly one drop, item 0, is
		// expected.
		enemy.itemChances = new byte[] { 100, 0 };
		PlayerState party = Game.playerState;
		PlayerCharacter leader = Game.characters[0];
		party.averageLevel = 1;
		party.grantReward(enemy, leader);
		assertEquals("no penalty at the enemy's level", 100, party.pendingGold);
		assertEquals("the whole exp: 20 % share plus the rest", 50, leader.pendingExp);
		assertEquals("a sure drop, never the 0 % one", 1, party.dropIds.length);
		assertEquals(0, party.dropIds[0]);
		// At averageLevel 3, two levels above goldLevelCap 1, gold falls by 20 percent: 100
		// becomes 80, added to the 100 already pending.
		party.averageLevel = 3;
		party.grantReward(enemy, null);
		assertEquals("10 % less per level above", 100 + 80, party.pendingGold);
	}
}
