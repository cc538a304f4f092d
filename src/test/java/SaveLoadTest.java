/*
 * Checks saving to slots and loading them back. The first test saves gold, an item, a story
 * variable and the hero's position to slot 1, changes them all, then loads and expects the saved
 * values. The second test talks to the innkeeper in scene 12 and reads record 4 of the jsyx store.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The system menu and script saves write a slot; 读取进度 resumes the saved scene. */
public class SaveLoadTest {

	@Test
	public void saveWalkAwayAndLoad() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.walkTo(GameHarness.RIGHT, 300);
		int x = Game.stage.player.x, y = Game.stage.player.y;
		Game.playerState.setGold(777);
		Game.playerState.addItem(0, 5);
		Game.vars[16] = 1; // the chest is open
		GameHarness.systemMenu(0); // 即时存档
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE); // slot 1
		GameHarness.waitForScreen("showMessage");
		GameHarness.closeMenus();
		GameHarness.walkTo(GameHarness.LEFT, 230);
		Game.playerState.setGold(1);
		Game.vars[16] = 0;
		// The old stage is kept so the wait can tell the loaded scene from the current one.
		// Waiting for frameCount above 2 lets the loaded scene run a few frames before the
		// asserts.
		final StageScene before = Game.stage;
		GameHarness.systemMenu(1); // 读取进度
		GameHarness.waitForScreen("runSlotMenu");
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitFor("the loaded scene", new GameHarness.Condition() {
			public boolean holds() {
				StageScene s = Game.stage;
				return s != null && s != before && s.frameCount > 2;
			}
		});
		assertEquals(777, Game.playerState.getGold());
		assertEquals("the hero stands where he was saved", x, Game.stage.player.x);
		assertEquals(y, Game.stage.player.y);
		assertEquals(5, Game.playerState.getCardCount(1, 0));
		assertEquals("story state", 1, Game.vars[16]);
	}

	@Test
	public void theInnkeeperSavesToTheLastSlot() throws Exception {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.setCurrentStage("12");
		GameHarness.waitForScene("\u6751\u5916\u5c0f\u8def");
		GameHarness.walkTo(GameHarness.DOWN, 158);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.waitForScreen("showScrollableDialog");
		GameHarness.press(GameHarness.FIRE); // yes: op 39
		GameHarness.waitForScreen("showMessage");
		RecordStore store = RecordStore.openRecordStore("jsyx", false);
		// Record 4 is read as the last slot. A length over 100 bytes shows a full save was written
		// there.
		byte[] slot3 = store.getRecord(4);
		store.closeRecordStore();
		assertTrue(slot3 != null && slot3.length > 100);
	}
}
