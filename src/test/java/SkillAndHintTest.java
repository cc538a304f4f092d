/*
 * Checks two key shortcuts in a new game. With key 1 and 50 silver, the 100-silver skill upgrade
 * is refused and nothing changes; with 500 silver it is learnt and 400 remains. Key 7 shows
 * nothing until the elder's dialogue has added the first journal entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Key 1 upgrades a skill for silver, key 7 shows the story hints. */
public class SkillAndHintTest {

	@Test
	public void key1UpgradesASkillForSilverAndRefusesWithTooLittle() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		PlayerCharacter hero = Game.characters[0];
		Game.playerState.setGold(50);
		GameHarness.press(GameHarness.KEY1);
		GameHarness.waitForScreen("showSkillMenu");
		GameHarness.press(GameHarness.FIRE); // 剑气 -> 剑气二重 for 100 silver
		GameHarness.waitForScreen("confirmSkillUpgrade");
		GameHarness.press(GameHarness.FIRE);
		// The long sleep lets the refusal message show before the asserts. After gold is reset,
		// FIRE is pressed up to five times to clear messages until the confirm screen returns.
		GameHarness.sleep(2500);
		assertFalse("refused", GameUtils.containsShort((short) 3, hero.skillIds));
		assertEquals(50, Game.playerState.getGold());
		Game.playerState.setGold(500);
		for (int i = 0; i < 5 && GameHarness.showing("showMessage"); i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		GameHarness.waitForScreen("confirmSkillUpgrade");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(500);
		assertTrue("剑气二重 learnt", GameUtils.containsShort((short) 3, hero.skillIds));
		assertEquals(400, Game.playerState.getGold());
	}

	@Test
	public void key7ShowsTheElderHint() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.press(GameHarness.KEY7);
		GameHarness.sleep(300);
		// Before the elder is spoken to, the journal is empty, so key 7 opens no hint screen.
		assertFalse("no hint yet", GameHarness.showing("showJournal"));
		GameHarness.walkTo(GameHarness.UP, 143);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showDialogue");
		GameHarness.dismissDialog();
		GameHarness.waitForScreen("showScrollableDialog");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(500);
		GameHarness.press(GameHarness.KEY7);
		GameHarness.waitForScreen("showJournal");
		assertEquals(1, Game.journalCount);
		assertTrue(Game.journalEntries[0].indexOf("\u5c71\u8d3c") >= 0);
	}
}
