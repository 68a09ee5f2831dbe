/*
 * Tests the rules underneath the menus directly, walking to the menu only where loadTable needs
 * the config strings that are loaded by then. It covers GameData's random range, parsing, box
 * overlap and top selection, Record's text form, task requirement checks and the unlock chain, the
 * key-code-to-mask table, and Actor2 reading counts above the byte range. The private helpers
 * build Unit rows and report unlock states.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on: GameData's helpers, Record, task requirements and unlocks, keys. */
public class RulesTest extends GameTest {

	@Test
	public void gameDataHelpers() throws Exception {
		boolean low = false, high = false;
		// Across 400 draws of four possible values, both ends should show up; the two flags record
		// whether 3 and 6 were seen.
		for (int i = 0; i < 400; i++) {
			int value = GameData.random(3, 6);
			assertTrue(value >= 3 && value <= 6);
			low |= value == 3;
			high |= value == 6;
		}
		assertTrue("both ends are drawn", low && high);
		assertEquals(0, GameData.parseShorts("").length);
		assertArrayEquals(new short[] { 1, -2, 300 }, GameData.parseShorts("1,-2,300"));

		toMenu(); // the config strings are loaded by then
		// Rows 239 and 240 are loaded, and table[1] must equal row 240 parsed directly, which
		// shows that the start offset is added.
		short[][] table = GameData.loadTable(239, 2);
		assertArrayEquals(GameData.parseShorts(GameCanvas.stringTable[240]), table[1]);

		short[] box = { 0, 0, 10, 10 };
		assertTrue(GameData.overlaps(box, new short[] { 9, 9, 20, 20 }));
		// The comparisons use >= and <=, so a box that starts exactly at the other's right edge
		// (10) does not overlap it.
		assertFalse("touching edges do not overlap", GameData.overlaps(box, new short[] { 10, 0, 20, 10 }));
		assertFalse(GameData.overlaps(box, new short[] { 0, 10, 10, 20 }));

		// Duplicates are kept: {7, 1, 9, 7} sorts to 9, 7, 7, 1, and the first three are returned.
		assertArrayEquals(new int[] { 9, 7, 7 }, GameData.selectTop(new int[] { 7, 1, 9, 7 }, 3));
		assertArrayEquals("fewer keys than places", new int[] { 2, 1 }, GameData.selectTop(new int[] { 1, 2 }, 10));
	}

	@Test
	public void recordText() {
		assertEquals("2026,12,17,18,30,500,3", new Record(new int[] { 2026, 12, 17, 18, 30, 500, 3 }).toText());
		assertEquals(500, new Record(GameData.parseInts("2026,12,17,18,30,500,3")).getScore());
		assertNull(new Record(null).toText());
	}

	@Test
	public void taskRequirementsAndUnlockChain() {
		// time used at most 60, health at least 30, combo at least 2, no fourth requirement
		Unit task = unit(1, -1, -1, 160, 230, 32, 0);
		// Values exactly at each limit pass; each case below moves one value one step past its
		// limit and fails.
		assertTrue(task.meetsReqs(new int[] { 60, 30, 2, 0 }));
		assertFalse("too slow", task.meetsReqs(new int[] { 61, 30, 2, 0 }));
		assertFalse("too hurt", task.meetsReqs(new int[] { 10, 29, 2, 0 }));
		assertFalse("combo too short", task.meetsReqs(new int[] { 10, 90, 1, 0 }));
		assertTrue("no requirement is always met", unit(2, -1, -1, 0, 0, 0, 0).meetsReqs(new int[] { 99, 0, 0, 0 }));

		Unit first = unit(1, -1, -1, 0, 0, 0, 0);
		Unit second = unit(2, 1, -1, 0, 0, 0, 0);
		Unit both = unit(3, 1, 2, 0, 0, 0, 0);
		Unit odd = unit(4, -1, 2, 0, 0, 0, 0);
		Vector<Unit> all = new Vector<Unit>();
		all.addElement(first);
		all.addElement(second);
		all.addElement(both);
		all.addElement(odd);
		// At first, only the task with no prerequisites is unlocked; odd, whose only prerequisite
		// is in the second place, never unlocks.
		assertEquals("[true, false, false, false]", unlocks(all));
		first.markCleared(true);
		assertEquals("[true, true, false, false]", unlocks(all));
		second.markCleared(true);
		assertEquals("a second prerequisite counts only with a first", "[true, true, true, false]", unlocks(all));
	}

	@Test
	public void keyTable() throws Exception {
		// Each pair is a key code and its expected mask; several codes share a mask (-6, -21 and
		// 21 all give 65536), and the unknown code 99 gives 0.
		int[][] pairs = { { -1, 1 }, { 1, 1 }, { -2, 2 }, { 6, 2 }, { -3, 4 }, { 2, 4 }, { -4, 8 }, { 5, 8 },
				{ 42, 16384 }, { 35, 32768 }, { -6, 65536 }, { -21, 65536 }, { 21, 65536 }, { -7, 131072 },
				{ -22, 131072 }, { 22, 131072 }, { -5, 1048576 }, { 20, 1048576 }, { 99, 0 } };
		for (int[] pair : pairs) {
			assertEquals("key " + pair[0], pair[1], call(GameCanvas.class, "keyCodeToMask", pair[0]));
		}
		for (int digit = 0; digit <= 9; digit++) {
			// Digit keys map to consecutive bits: '0' (48) gives 16 and '9' (57) gives 16 << 9,
			// that is 8192.
			assertEquals("digit " + digit, 16 << digit, call(GameCanvas.class, "keyCodeToMask", 48 + digit));
		}
	}

	@Test
	public void spriteCountsAboveByteRange() throws Exception {
		// One sequence of 200 frames whose motion is entry 255 of 256 (the count byte 255 means 256).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.write(new byte[8]); // no pairs, frames or parts
		out.writeShort(1);
		out.writeByte(200);
		out.write(new byte[400]);
		// The sequence's motion index is 255, and the next byte, the motion count, is 255 as well.
		out.writeByte(255);
		out.writeByte(255);
		// Entries 0 to 254 take 8 bytes each and are left as zeros, so only entry 255 carries a
		// value.
		out.write(new byte[255 * 8]);
		out.writeShort(7); // entry 255: velX 7
		out.write(new byte[6]);
		Actor2 sprite = new Actor2();
		sprite.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(400, sprite.sequences[0].length);
		// 1024 is 256 motion entries of four values each, which shows the count byte 255 was read
		// as 256.
		assertEquals(1024, sprite.motions.length);
		Actor actor = new Actor();
		actor.animData = sprite;
		actor.setSequence(0, true);
		assertEquals("the sequence takes entry 255's motion", 7, get(actor, "velX"));
	}

	/** A task row with no reward slots: id, prerequisites and four requirement codes. */
	private static Unit unit(int id, int prereq, int prereq2, int... reqs) {
		// Row layout: id at 1, the two prerequisites at 3 and 4, -1 in 6 to 8 for the empty reward
		// slots, and the four requirement codes at 10 to 13.
		return new Unit(new short[] { 1, (short) id, 0, (short) prereq, (short) prereq2, 0, -1, -1, -1, 0,
				(short) reqs[0], (short) reqs[1], (short) reqs[2], (short) reqs[3] });
	}

	private static String unlocks(Vector<Unit> units) {
		boolean[] unlocked = new boolean[units.size()];
		for (int i = 0; i < unlocked.length; i++) {
			// Each unit is checked against the whole vector, so the result reflects every
			// markCleared call made so far.
			units.elementAt(i).updateUnlocked(units);
			unlocked[i] = units.elementAt(i).isUnlocked();
		}
		return java.util.Arrays.toString(unlocked);
	}
}
