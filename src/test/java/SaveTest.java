/*
 * Checks that a profile saved to the record store comes back intact in a new Player2, and checks
 * Player2's rules for equipping and discarding items. Each test first changes GameCanvas.profile
 * through calls that save it and then waits for those saves. It then resets the GameData statics
 * to defaults and builds a new Player2 that reads the store. The second test deletes the store,
 * and its finally block writes the earlier state back for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving and loading the profile, and Player2's item rules. */
public class SaveTest extends GameTest {
	/**
	 * Defaults a restarted game would hold; the fresh profile is expected to report 100 power,
	 * matching the first field.
	 */
	static final String[] NEW_FIELDS = { "100", "", "", "", "", "0", "0" };
	/**
	 * Ten ranking entries, each -1, so a 450 found after loadRankings can only come from the
	 * store.
	 */
	static final String[] NEW_RANKS = { "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1" };

	@Test
	public void progressSurvivesARestart() throws Exception {
		toMenu();
		Player2 save = GameCanvas.profile;
		save.releaseUnit(save.getUnits()[0].getId()); // a task's reward saves the profile
		save.addScore(450, 2); // a story score saves the rankings
		// Writes must finish before the statics are reset, or the new Player2 could read a
		// half-saved store.
		waitForSaves();

		// A restarted game starts from the defaults and reads the record store.
		GameData.saveFields = NEW_FIELDS.clone();
		GameData.rankings = NEW_RANKS.clone();
		Player2 loaded = new Player2();
		assertTrue("the save is read", loaded.load());
		assertTrue(loaded.loadRankings());
		// Power has no getter, so it is read by reflection.
		assertEquals(get(save, "power"), get(loaded, "power"));
		assertEquals(save.getItems().length, loaded.getItems().length);
		for (int i = 0; i < save.getItems().length; i++) {
			assertEquals(save.getItems()[i].getGroupId(), loaded.getItems()[i].getGroupId());
			assertEquals(save.getItems()[i].getWearer(), loaded.getItems()[i].getWearer());
		}
		for (int i = 0; i < save.getUnits().length; i++) {
			assertEquals("task " + i + " done", save.getUnits()[i].isCleared(), loaded.getUnits()[i].isCleared());
			assertEquals("task " + i + " open", save.getUnits()[i].isUnlocked(), loaded.getUnits()[i].isUnlocked());
		}
		boolean ranked = false;
		for (Object record : loaded.getRecords()) {
			ranked |= ((Record) record).getScore() == 450;
		}
		assertTrue("the score is ranked again", ranked);
	}

	@Test
	public void itemRulesAndAnEmptyStore() throws Exception {
		toMenu();
		Player2 save = GameCanvas.profile;
		// getItems can be null before the first reward, hence the null check before counting to
		// two.
		while (save.getItems() == null || save.getItems().length < 2) {
			save.releaseUnit(save.getUnits()[0].getId()); // the first task pays the same item each time
		}
		UnitSlot a = save.getItems()[0], b = save.getItems()[1];
		assertEquals(a.getKind(), b.getKind());
		save.unequipItem(0);
		save.unequipItem(1);
		// Both items are put on wearer 2; the second of the same kind must push the first back to
		// NO_SLOT in wearer and mode.
		save.equipItem(2, a.getKind(), 0, (byte) 1);
		assertEquals(2, a.getWearer());
		save.equipItem(2, b.getKind(), 1, (byte) 1);
		assertEquals("one item of a kind per place", Player2.NO_SLOT, a.getWearer());
		assertEquals(Player2.NO_SLOT, a.getMode());
		assertEquals(2, b.getWearer());
		save.unequipItem(1);
		assertEquals(Player2.NO_SLOT, b.getWearer());
		assertEquals(-1, b.getValue());
		int power = (int) get(save, "power");
		int items = save.getItems().length;
		save.removeItem(0);
		assertEquals(items - 1, save.getItems().length);
		// Item a sat at index 0, so removing index 0 must add its count to power.
		assertEquals("a discarded item is refunded", power + a.getCount(), (int) get(save, "power"));

		waitForSaves();
		String[] fields = GameData.saveFields, ranks = GameData.rankings;
		// With the store gone, load returns false and the profile keeps the defaults set just
		// above.
		RecordStore.deleteRecordStore("save");
		try {
			GameData.saveFields = NEW_FIELDS.clone();
			Player2 fresh = new Player2();
			assertFalse("nothing stored", fresh.load());
			assertEquals(100, (int) get(fresh, "power"));
			assertEquals(0, fresh.getItems().length);
			assertTrue("the first task is open", fresh.getUnits()[0].isUnlocked());
			assertFalse(fresh.getUnits()[1].isUnlocked());
		} finally {
			// Restoring and saving puts the earlier profile back in the store for the tests that
			// follow.
			GameData.saveFields = fields;
			GameData.rankings = ranks;
			GameData.saveData();
		}
	}
}
