/*
 * Checks the save-slot rules and the party's serialization. The first test saves 111 gold to empty
 * slot 1 with no question, then tries to save 222 over it and answers no to the overwrite dialog.
 * It then tries to load empty slot 2, and finally loads slot 1 to show the first save was kept.
 * The second test writes the party with PlayerState.save into a byte array, resets the game and
 * loads it back, checking members, cards, items, equipment, skills, exp and level.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The rules under saving and loading: empty slots, the overwrite question, the party's round trip. */
public class SaveRulesTest {

	@Test
	public void emptySlotsCannotBeLoadedAndUsedOnesAskBeforeOverwrite() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.playerState.setGold(111);
		// Adding an entry at index 2 brings journalCount to 3. Loading must restore that count
		// along with the entry's text.
		Game.addJournal("\u5c71\u8d3c", 2); // hints 0 and 1 not yet written
		GameHarness.systemMenu(0);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE); // slot 1, empty: no question
		GameHarness.waitForScreen("showMessage");
		GameHarness.closeMenus();
		Game.playerState.setGold(222);
		GameHarness.systemMenu(0);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showScrollableDialog"); // 是否覆盖当前记录？
		// Answering no goes back to the slot list. After the two soft-key backs, slot 1 still
		// holds the 111 save.
		GameHarness.press(GameHarness.RIGHT_SOFT); // no: back to the slots
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.closeMenus();
		GameHarness.systemMenu(1);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.DOWN); // slot 2 is empty
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showMessage"); // 当前记录为空
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.UP);
		final StageScene before = Game.stage;
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("slot 1 loaded", new GameHarness.Condition() {
			public boolean holds() {
				return Game.stage != null && Game.stage != before && Game.stage.frameCount > 2;
			}
		});
		assertEquals("the first save was kept", 111, Game.playerState.getGold());
		assertEquals(3, Game.journalCount);
		assertEquals("\u5c71\u8d3c", Game.journalEntries[2]);
	}

	@Test
	public void thePartyRoundTrips() throws Exception {
		GameHarness.startToTitle();
		GameHarness.newGame();
		PlayerState party = Game.playerState;
		party.activateUnit(1);
		party.addCard(1, 2);
		party.addItem(4, 1);
		PlayerCharacter hero = Game.characters[0];
		hero.equip(0, DataLoader.getEntry(0, 0));
		hero.learnSkill(2);
		hero.exp = 42;
		hero.level = 3;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		party.save(new DataOutputStream(bytes));
		Game.resetGame();
		// party and hero are fetched again after the load, so the asserts read what Game holds now
		// rather than references taken before resetGame.
		Game.playerState.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		party = Game.playerState;
		hero = Game.characters[0];
		assertEquals(2, party.unitCount);
		assertEquals(1, party.units2[1].type);
		assertEquals(2, party.getCardCount(0, 1));
		assertEquals(1, party.getCardCount(1, 4));
		assertEquals(0, hero.getEquippedItem(0).level);
		assertTrue(GameUtils.containsShort((short) 2, hero.skillIds));
		assertEquals(42, hero.exp);
		assertEquals(3, hero.level);
	}
}
