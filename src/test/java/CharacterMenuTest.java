/*
 * Works through the character menu after a new game: it equips and unequips a weapon on the
 * equipment screen, then uses a heal item, opens a gift pack and sells equipment from the
 * inventory, and opens the quest log. Each test adds what it needs straight to playerState, then
 * checks gold, stats and card counts against what the menu did.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The character menu (right soft key): stats, equipment, inventory, quest log. */
public class CharacterMenuTest {

	/**
	 * RIGHT_SOFT both opens the menu and backs out of a screen, so it is named BACK here.
	 */
	private static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, RIGHT = GameHarness.RIGHT,
			FIRE = GameHarness.FIRE, BACK = GameHarness.RIGHT_SOFT;

	/** Opens entry n (0 状态, 1 装备, 2 行囊, 3 任务) of the character menu. */
	private static void open(int entry) {
		GameHarness.press(BACK);
		GameHarness.waitForScreen("showStatusMenu");
		// Starting from entry 0, n DOWN presses reach entry n.
		for (int i = 0; i < entry; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
	}

	@Test
	public void statsAndEquipOrUnequipAWeapon() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		open(0);
		GameHarness.waitForScreen("showHeroInfo");
		GameHarness.press(BACK);
		PlayerCharacter hero = Game.characters[0];
		Game.playerState.addCard(0, 1);
		// low and high hold attack and defense before equipping; the sword must add 5 and 10 to
		// them.
		int low = hero.attack, high = hero.defense;
		// After BACK the menu is still open, so one DOWN reaches 装备.
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showEquipment");
		GameHarness.press(FIRE); // the weapon slot
		GameHarness.press(FIRE); // the sword
		GameHarness.waitForScreen("showChoiceList");
		GameHarness.press(FIRE); // 装备
		// The pause lets the game thread apply the choice before the stats are read.
		GameHarness.sleep(300);
		assertEquals("木剑 +5~10", low + 5, hero.attack);
		assertEquals(high + 10, hero.defense);
		assertEquals("out of the bag", 0, Game.playerState.getCardCount(0, 0));
		// Two FIRE presses reopen the weapon slot, which now holds the sword, to reach 卸下.
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showChoiceList");
		GameHarness.press(FIRE); // 卸下
		GameHarness.sleep(300);
		assertEquals(low, hero.attack);
		assertEquals("back in the bag", 1, Game.playerState.getCardCount(0, 0));
	}

	@Test
	public void inventoryUsesAHealItemOpensAGiftAndSells() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		PlayerCharacter hero = Game.characters[0];
		// An hp of 50 lets the heal show as 150.
		hero.hp = 50;
		Game.playerState.addItem(0, 1);
		Game.playerState.addItem(4, 1);
		Game.playerState.addCard(0, 1);
		int gold = Game.playerState.getGold();
		open(2);
		GameHarness.waitForScreen("showInventory");
		// 药品: 回气丹, 金创药
		GameHarness.press(DOWN);
		// FIRE opens the 药品 tab, and RIGHT moves from 回气丹 to 金创药.
		GameHarness.press(FIRE);
		GameHarness.press(RIGHT);
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showChoiceList");
		GameHarness.press(FIRE); // 使用
		GameHarness.waitForScreen("chooseHero");
		GameHarness.press(FIRE);
		// Using the item shows the growth screen, which FIRE closes.
		GameHarness.waitForScreen("showGrowth");
		GameHarness.press(FIRE);
		GameHarness.sleep(300);
		assertEquals(150, hero.hp);
		assertEquals(0, Game.playerState.getCardCount(1, 0));
		// 礼包
		GameHarness.press(BACK);
		GameHarness.press(DOWN);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showChoiceList");
		GameHarness.press(FIRE); // 使用
		// The pack can show several screens; FIRE is pressed up to 20 times while openPack runs.
		for (int i = 0; i < 20 && GameHarness.showing("openPack"); i++) {
			GameHarness.press(FIRE);
		}
		assertEquals(gold + 300, Game.playerState.getGold());
		assertEquals("two 金创药", 2, Game.playerState.getCardCount(1, 0));
		assertEquals("a 青锋剑", 1, Game.playerState.getCardCount(0, 1));
		assertEquals("the pack is used up", 0, Game.playerState.getCardCount(1, 4));
		// 装备: sell the 木剑 for half its price
		GameHarness.press(BACK);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showChoiceList");
		// DOWN moves from 使用 to 出售 in the choice list.
		GameHarness.press(DOWN);
		GameHarness.press(FIRE); // 出售
		GameHarness.waitForScreen("tradeItem");
		GameHarness.press(FIRE);
		GameHarness.sleep(300);
		// 50 more silver means the 木剑 sold for half of 100.
		assertEquals(gold + 300 + 50, Game.playerState.getGold());
		assertEquals(0, Game.playerState.getCardCount(0, 0));
	}

	@Test
	public void questLogListsTheElderQuest() {
		GameHarness.startToTitle();
		GameHarness.newGame();
		// The reward gives the quest log an entry; FIRE on it opens its detail.
		Game.stage.grantReward(5, 0);
		open(3);
		GameHarness.waitForScreen("showQuests");
		GameHarness.press(FIRE);
		GameHarness.waitForScreen("showQuestDetail");
	}
}
