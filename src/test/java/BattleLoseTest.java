import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8, battle: losing (no revive bought) ends the game on the title. */
public class BattleLoseTest {

	@Test
	public void losingEndsOnTheTitle() {
		GameHarness.startBanditBattle();
		BattleUnit hero = Game.characters[0];
		hero.hp = 1;
		hero.accuracy = 0;
		GameHarness.enemy().baseAttackBonus = 100;
		GameHarness.enemy().hp = GameHarness.enemy().maxHp = 500;
		GameHarness.command();
		GameHarness.waitForScreen("selectTargets");
		GameHarness.press(GameHarness.FIRE);
		for (int i = 0; i < 30 && !GameHarness.showing("showMainMenu"); i++) {
			GameHarness.press(GameHarness.RIGHT_SOFT);
		}
		assertEquals("lost", 2, Battle.result);
		assertTrue("back on the title", GameHarness.showing("showMainMenu"));
		assertNull(Game.stage);
	}
}
