/*
 * Drives the equipment screen through real key presses: it first makes sure the profile holds at
 * least two items, then opens story mode (scene 70), the fighter choice (71) and the equipment
 * screen (74). There it equips, unequips, views and discards items by choosing option codes from
 * GameData.menuOptions with the choose helper. Last, it leaves to scene 71 and waits for
 * SaveThread, so that the saved fields can be compared with the profile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The equipment screen before a story fight: equip, unequip, details and discard. */
public class EquipmentTest extends GameTest {
	static final int EQUIP = 103, UNEQUIP = 104, DISCARD = 105, DETAILS = 108;

	@Test
	public void equipUnequipDetailsAndDiscard() throws Exception {
		toMenu();
		Player2 save = GameCanvas.profile;
		// The discard step reads items[1], so the loop keeps releasing the first task's reward
		// until a second item exists.
		while (save.getItems() == null || save.getItems().length < 2) {
			save.releaseUnit(save.getUnits()[0].getId()); // as a task's reward does
		}
		openMode(1, 70);
		press(FIRE);
		waitMenu(71);
		press(RIGHT, FIRE);
		waitMenu(74);
		int fighter = GameData.slotCharacters[GameCanvas.playerSlot];

		press(FIRE); // the first item's options
		assertEquals(EQUIP, GameData.menuOptions[0]);
		choose(EQUIP);
		if (flag("showSlotChoice")) { // kind 0 items go to one of two sub slots
			press(RIGHT, FIRE);
			assertEquals(1, save.getItems()[0].getValue());
		}
		assertEquals("worn by the fighter", fighter, save.getItems()[0].getWearer());
		press(FIRE);
		// Reference equality shows that the list offered for a worn item is the unequipOptions
		// array itself, with no equip or discard entry.
		assertTrue("a worn item can only come off", GameData.menuOptions == GameData.unequipOptions);
		choose(UNEQUIP);
		assertEquals(Player2.NO_SLOT, save.getItems()[0].getWearer());

		press(FIRE);
		choose(DETAILS);
		assertTrue(flag("showDetails"));
		press(SOFT_R, SOFT_R);
		assertFalse(flag("showDetails"));
		assertFalse("back closes the options", flag("showRequirements"));

		int items = save.getItems().length;
		int power = (int) get(save, "power");
		// The expected refund is the second item's count, which selling should add to power.
		int refund = save.getItems()[1].getCount();
		press(RIGHT, FIRE);
		choose(DISCARD);
		assertTrue("discarding asks first", flag("showUnlockDetail"));
		press(FIRE);
		assertEquals(items - 1, save.getItems().length);
		assertEquals("the item is sold", power + refund, (int) get(save, "power"));

		press(SOFT_R);
		waitMenu(71);
		waitForSaves();
		assertEquals("leaving saves the items", save.itemIds, GameData.saveFields[1]);
		assertEquals(String.valueOf(power + refund), GameData.saveFields[0]);
	}

	/** Moves the option cursor to an option and picks it. */
	private static void choose(int option) throws Exception {
		assertTrue("option list open", flag("showRequirements"));
		// If DOWN leaves menuDepth unchanged, the option is not on the list, and the assertion
		// stops the loop instead of spinning forever.
		while (GameData.menuOptions[gi("menuDepth")] != option) {
			int depth = gi("menuDepth");
			press(DOWN);
			assertTrue("option " + option + " offered", depth != gi("menuDepth"));
		}
		press(FIRE);
	}
}
