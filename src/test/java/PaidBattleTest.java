import static org.junit.Assert.*;

import org.junit.Test;

/** In battle: 上古神力 (command 6) and the revive after a defeat, declined and paid. */
public class PaidBattleTest {

	@Test
	public void ancientPowerDeclinedThenPaidWinsTheBattle() {
		GameHarness.startBanditBattle();
		// With no enemy attack bonus the hero survives while fire is pressed toward a win.
		GameHarness.enemy().baseAttackBonus = 0;
		GameHarness.command(GameHarness.UP, GameHarness.UP); // the wheel: 商店, then 上古神力
		GameHarness.waitForScreen("showMessage");
		assertTrue("declined: the battle goes on", Battle.inBattle);
		GameHarness.waitForScreen("chooseCommand"); // the same hero chooses again, the wheel still on 上古神力
		// answerPaid is reset in finally so a failure here cannot leave later tests paid.
		BaseForm.answerPaid = true;
		try {
			GameHarness.press(GameHarness.FIRE);
			for (int i = 0; i < 30 && Battle.inBattle; i++) {
				GameHarness.press(GameHarness.FIRE);
			}
		} finally {
			BaseForm.answerPaid = false;
		}
		assertEquals("won", 1, Battle.result);
	}
}
