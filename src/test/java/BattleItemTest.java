/*
 * Uses a heal item through the item command and checks the restored hp and the emptied bag, then
 * applies the same item's data directly with a rage percentage set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Battle: the item command: a heal item restores hp and leaves the bag. */
public class BattleItemTest {

	@Test
	public void healItemRestoresHpAndLeavesTheBag() {
		GameHarness.startBanditBattle();
		Game.playerState.addItem(0, 1);
		BattleUnit hero = Game.characters[0];
		// An hp of 50 leaves room for the heal, which the check below expects to reach 150.
		hero.hp = 50;
		GameHarness.enemy().baseAttackBonus = 0;
		GameHarness.command(GameHarness.DOWN);
		GameHarness.waitForScreen("pickItem");
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("selectTargets");
		assertEquals(150, hero.hp);
		assertEquals(0, Game.playerState.getCardCount(1, 0));
		UnitData potion = DataLoader.getEntry(1, 0);
		// ragePercent is set on the loaded entry and applyEffect is called outside the battle
		// flow, so 50 percent from an empty bar must give maxRage / 2.
		potion.ragePercent = 50;
		hero.rage = 0;
		hero.applyEffect(Game.playerState, potion);
		assertEquals("half the rage bar", hero.maxRage / 2, hero.rage);
	}
}
