/*
 * Each test starts a new game from the title through GameHarness, walks the hero to a fixed spot,
 * presses fire, and waits for the screen the scene's script opens. It then checks the script's
 * effects in the shared Game statics: its variables, quest steps, card counts and the party.
 * GameHarness.sleep gives the script time to store a result before it is read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Fire near people and things runs the scene's key label: dialogs, choices, a chest, party join and leave. */
public class TalkTest {

	/**
	 * Slots in Game.vars that the tested scripts write: the yes/no answer, the list choice and the
	 * chest flag.
	 */
	private static final int V_ANSWER = 14, V_CHOICE = 15, V_CHEST = 16;

	@Test
	public void elderTalksAndOffersChoices() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.UP, 143);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showDialogue");
		assertTrue("speaker and portrait", GameUi.portraits[2] != null);
		// Closing the speech lets the script go on to its yes/no question.
		GameHarness.dismissDialog();
		GameHarness.waitForScreen("showScrollableDialog");
		// Fire takes the highlighted answer, which the check below expects to be yes, stored as 1.
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertEquals("yes", 1, Game.vars[V_ANSWER]);
		assertEquals("quest started", 0, Game.questStep[5]);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showChoiceList");
		// The right soft key cancels the list, and the script stores -1 for it.
		GameHarness.press(GameHarness.RIGHT_SOFT);
		GameHarness.sleep(300);
		assertEquals("cancelled list choice", -1, Game.vars[V_CHOICE]);
	}

	@Test
	public void chestGivesItsItemOnce() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.UP, 158);
		// The two walks stop the hero in front of the chest.
		GameHarness.walkTo(GameHarness.RIGHT, 387);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showMessage");
		assertEquals(1, Game.vars[V_CHEST]);
		// The chest adds one card, so the count of card (1, 0) becomes 2.
		assertEquals(2, Game.playerState.getCardCount(1, 0));
		// Waits out the message before pressing fire on the same chest again.
		GameHarness.sleep(2500);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(500);
		assertEquals("only once", 2, Game.playerState.getCardCount(1, 0));
	}

	@Test
	public void partyMemberJoinsAndLeaves() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.DOWN, 300);
		GameHarness.walkTo(GameHarness.LEFT, 140);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showDialogue");
		GameHarness.dismissDialog();
		assertEquals(2, Game.playerState.unitCount);
		assertTrue(Game.stage.partners[1].inParty);
		// she leaves at the inn of the next scene
		Game.setCurrentStage("12");
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		GameHarness.walkTo(GameHarness.DOWN, 158);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showDialogue");
		GameHarness.dismissDialog();
		assertEquals(1, Game.playerState.unitCount);
		assertFalse(Game.stage.partners[1].inParty);
	}
}
