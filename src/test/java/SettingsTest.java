/*
 * Opens 游戏设置 from the system menu and checks three things. Volume changes musicVolume at once.
 * Confirming writes all three settings to GameUi.settings and to the first three bytes of record 1
 * in jsyx. Leaving with the right soft key after a change keeps the stored values.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Volume (live), translucency and vibration; confirmed settings go to the global record. */
public class SettingsTest {

	@Test
	public void settingsChangeLiveAndAreKept() throws Exception {
		GameHarness.startToTitle();
		GameHarness.newGame();
		GameHarness.systemMenu(5); // 游戏设置
		GameHarness.waitForScreen("showSettings");
		GameHarness.tap(GameHarness.RIGHT); // volume 3 -> 4
		GameHarness.sleep(200);
		// Volume 4 maps to music volume 64, four times 16.
		assertEquals("volume changes at once", 64, GameUtils.musicVolume);
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.RIGHT); // translucency
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.RIGHT); // vibration
		GameHarness.press(GameHarness.FIRE);
		GameHarness.sleep(300);
		assertArrayEquals(new int[] { 4, 1, 1 }, GameUi.settings);
		RecordStore store = RecordStore.openRecordStore("jsyx", false);
		byte[] global = store.getRecord(1);
		store.closeRecordStore();
		assertArrayEquals(new byte[] { 4, 1, 1 }, new byte[] { global[0], global[1], global[2] });
		GameHarness.press(GameHarness.FIRE); // the system menu is still on 游戏设置
		GameHarness.waitForScreen("showSettings");
		GameHarness.tap(GameHarness.LEFT);
		GameHarness.press(GameHarness.RIGHT_SOFT); // back: not kept
		GameHarness.sleep(300);
		assertEquals(4, GameUi.settings[0]);
		assertEquals(64, GameUtils.musicVolume);
	}
}
