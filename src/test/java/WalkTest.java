import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the arrow keys walk the hero, the attribute layer blocks him, the camera and the partners follow. */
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
		assertEquals("stopped by the wall", 192 - hero.hitBox[0], hero.x);
		GameHarness.hold(GameHarness.UP, 300);
		assertTrue(hero.y < 200);
	}

	@Test
	public void aJoinedPartnerFollowsTheLeader() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		Game.playerState.activateUnit(1);
		Game.stage.rebindPartners();
		Sprite partner = Game.stage.partners[1];
		GameHarness.hold(GameHarness.RIGHT, 1500);
		Sprite hero = Game.stage.player;
		assertTrue(partner.visible);
		assertTrue("partner walked after the leader", partner.x > 240 && partner.x < hero.x);
	}
}
