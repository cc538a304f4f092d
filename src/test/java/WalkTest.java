/*
 * Drives the hero with held arrow keys and checks his position, the camera and a following
 * partner. A standalone test draws a pattern layer onto a blank screen image and checks its corner
 * pixel.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The arrow keys walk the hero, the attribute layer blocks him, the camera and the partners follow. */
public class WalkTest {

	@Test
	public void arrowKeysWalkTheHeroAndTheCameraFollows() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Sprite hero = Game.stage.player;
		int camera = Game.stage.cameraX;
		GameHarness.hold(GameHarness.RIGHT, 1000);
		assertTrue("walked right", hero.x > 260);
		assertTrue("camera followed", Game.stage.cameraX > camera);
		// the wall block at cells 8..11 x 10..12 (x 128..191) stops him
		GameHarness.walkTo(GameHarness.LEFT, 240);
		GameHarness.hold(GameHarness.LEFT, 2500);
		// Blocked at the wall's right edge, x 192, so his hit box's left edge meets it: with
		// hitBox[0] of 8 he stops at x 184.
		assertEquals("stopped by the wall", 192 - hero.hitBox[0], hero.x);
		GameHarness.hold(GameHarness.UP, 300);
		assertTrue(hero.y < 200);
	}

	@Test
	public void aPatternLayerTilesEveryColumn() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		MapLayer pattern = new MapLayer(Game.stage.map);
		pattern.data = new short[] { 3, 100 }; // repeated across and down, at full scale
		// A new mutable image is white, so each drawn tile shows white on the black fill.
		pattern.image = Image.createImage(10, 10);
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		pattern.drawPattern(g, 0, 0);
		int[] pixel = new int[1];
		// The pixel at (235, 315) lies in the last 10-pixel column (230 to 239) and the last row
		// (310 to 319), so white there means the tiling reached the screen's edge.
		screen.getRGB(pixel, 0, 1, 235, 315, 1, 1);
		assertEquals("the last column's last row", 0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void aJoinedPartnerFollowsTheLeader() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.playerState.activateUnit(1);
		// Rebinding makes the stage pick up the unit just activated as its partner sprite.
		Game.stage.rebindPartners();
		Sprite partner = Game.stage.partners[1];
		GameHarness.hold(GameHarness.RIGHT, 1500);
		Sprite hero = Game.stage.player;
		assertTrue(partner.visible);
		// Past 240 shows he moved, and staying below the hero's x shows he trails behind.
		assertTrue("partner walked after the leader", partner.x > 240 && partner.x < hero.x);
	}
}
