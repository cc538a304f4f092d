/*
 * Checks the inventory rules by calling the first character and the party state directly, not
 * through menus. One fresh game runs through the equipment rules (slot filtering, use level, class
 * restriction, and the set bonus cleared on unequip), then bag stacking at 99, then selling and
 * the gold check. Earlier steps set up the counts that later asserts rely on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the character menu and the shops: equipment slots and levels, prices, bag limits. */
public class InventoryRulesTest {

	@Test
	public void slotsLevelsPricesAndBagLimits() throws Exception {
		GameHarness.startToTitle();
		GameHarness.newGame();
		PlayerCharacter hero = Game.characters[0];
		PlayerState party = Game.playerState;
		party.addCard(0, 1); // 木剑, a weapon
		party.addCard(2, 1); // 布衣, armour
		UnitData[] weapons = hero.getEquipableItems(0);
		assertEquals("only weapons for the weapon slot", 1, weapons.length);
		assertEquals(0, weapons[0].level);
		UnitData heavy = DataLoader.getEntry(0, 1);
		// Raising useLevel to 5 makes a hero at the starting level fail canUse, and that refusal
		// also fills lastMessage.
		heavy.useLevel = 5;
		assertFalse(hero.canUse(0, heavy));
		assertEquals("\u4f7f\u7528\u7ea7\u522b\u4e0d\u591f", hero.lastMessage);
		hero.equip(0, weapons[0]);
		assertNull("refused", hero.equip(0, heavy));
		assertEquals("the sword stays on and out of the bag", 0, hero.getEquippedItem(0).level);
		assertEquals(0, party.getCardCount(0, 0));
		// Index 5 of the private equipIds array is written by reflection to give a set bonus, so
		// unequip(0) can be shown to clear it.
		java.lang.reflect.Field slots = PlayerCharacter.class.getDeclaredField("equipIds");
		slots.setAccessible(true);
		((short[]) slots.get(hero))[5] = 3; // a set bonus
		hero.unequip(0);
		assertNull("no set left: no bonus", hero.getEquipment()[5]);
		assertTrue("破军秘籍, for level 0 and up", hero.canUse(1, DataLoader.getEntry(1, 3)));
		heavy.useLevel = 0;
		heavy.classRestriction = 2; // for hero type 1 only
		assertFalse(hero.canUse(0, heavy));

		// Adding 120 stops the stack at 99, so getStockValue allows 0 more. After removing 90, the
		// 9 left leave room for 90.
		party.addItem(0, 120);
		assertEquals("a bag slot holds 99", 99, party.getCardCount(1, 0));
		assertEquals("nothing more may be bought", 0, party.getStockValue(0, 1, false));
		party.removeItem(0, 90);
		assertEquals(90, party.getStockValue(0, 1, false));

		int gold = party.getGold();
		UnitData potion = DataLoader.getEntry(1, 0);
		// Selling 2 of the 9 potions leaves 7 and adds 20 gold, at 10 each.
		party.tradeItem(potion, true, 2);
		assertEquals("sold at the sell price, 10 each", gold + 20, party.getGold());
		assertEquals(7, party.getCardCount(1, 0));
		assertFalse("too little silver, and the silver offer refused", party.spendGold(party.getGold() + 1));
	}
}
