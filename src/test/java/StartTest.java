import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts, loads font, tables and settings, and shows the title menu with its music. */
public class StartTest {

	@Test
	public void startsToTheTitleMenu() {
		GameHarness.startToTitle();
		GameHarness.waitForScreen("showMainMenu");
		assertSame(Game.canvas, javax.microedition.lcdui.Display.getDisplay(GameMIDlet.instance).getCurrent());
		assertTrue("skill table loaded", DataLoader.entryCount2 > 97);
		assertEquals("title music", 1, GameUtils.currentSound);
		assertEquals("volume from the settings", GameUi.settings[0] * 16, GameUtils.musicVolume);
		int[] before = GameHarness.screen();
		GameHarness.press(GameHarness.DOWN);
		assertFalse("the selection moves", java.util.Arrays.equals(before, GameHarness.screen()));
		// a letter the glyph font lacks is drawn blank
		Game.canvas.drawGlyphText(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), "\u00e9", 0, 0, 0);
		GameUtils.playSound(9, true); // no such track: silence
		assertNull(GameUtils.player);
	}
}
