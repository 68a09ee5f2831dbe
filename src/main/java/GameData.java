import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Shared helpers, fixed menu tables and the saved game. The save is one record in the record
 * store "save": the saveFields strings, then the rankings strings, each written with writeUTF.
 */
public final class GameData {
	private static Random rnd = new Random();
	/**
	 * One row per scene group, copied by setScene into GameCanvas's layout fields. Columns 4-7 are the panel
	 * x, y, width and height, columns 8-11 the list (or frame) x, y, width and height; columns 0-3
	 * are not read. Where a menu draws its option box centred on the panel point, x and y are that
	 * centre.
	 */
	static int[][] sceneLayouts = {
			{ 0, 0, 0, 0, 23, 130, 195, 43, 32, 176, 176, 100 }, // 74 equipment: dialog, item frame
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 75
			{ 0, 0, 0, 0, 120, 160, 200, 200, 0, 0, 0, 0 }, // 18, 88 volume
			{ 0, 0, 0, 0, 40, 60, 160, 40, 0, 0, 0, 0 }, // 73, 86 three boxes
			{ 0, 0, 0, 0, 20, 30, 200, 260, 33, 50, 174, 170 }, // 8, 59 lists
			{ 0, 0, 0, 0, 15, 30, 210, 226, 25, 48, 190, 164 }, // 68, and the task detail popup
			{ 0, 0, 0, 0, 120, 160, 0, 0, 0, 0, 0, 0 }, // 7 main menu
			{ 0, 0, 0, 0, 120, 160, 200, 200, 0, 0, 0, 0 }, // 13, 71
			{ 0, 0, 0, 0, 20, 40, 200, 260, 32, 70, 176, 180 }, // 6, 22, 89 text pages
			{ 0, 0, 0, 0, 20, 130, 200, 60, 0, 0, 0, 0 }, // 54-60, 79, and the small prompts
			{ 0, 0, 0, 0, 120, 160, 200, 200, 0, 0, 0, 0 }, // 11, 67, 77, 78
			{ 0, 0, 0, 0, 30, 60, 180, 40, 0, 0, 0, 0 }, // 83 versus record
			{ 0, 0, 0, 0, 20, 50, 200, 220, 25, 60, 190, 200 }, // 94 task reward
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, // 91
			{ 0, 0, 0, 0, 20, 50, 200, 220, 0, 0, 0, 0 } // 97 rankings
	};
	/**
	 * Main menu entries, one row of /mainmenustr.img each: start, sound, help, rankings, about,
	 * more games, exit (800).
	 */
	static int[] sceneIds = { 67, 18, 22, 97, 6, 10000, 800 };
	/**
	 * Character shown at each selection position.
	 */
	static byte[] slotCharacters = { 0, 1, 2, 3, 4, 5 };
	/**
	 * Option codes are also glyphTexts indices: 103 equip, 104 unequip, 105 discard, 106 close,
	 * 108 details.
	 */
	static byte[] menuOptions;
	static byte[] equipOptions = { 103, 108, 105, 106 };
	static byte[] itemOptions = { 108, 105, 106 };
	static byte[] unequipOptions = { 104, 106 };
	static int pageCount;
	/**
	 * Character selection positions, x and y, two rows of three.
	 */
	static int[][] slotPositions = { { 45, 100 }, { 120, 100 }, { 195, 100 }, { 45, 170 }, { 120, 170 }, { 195, 170 } };
	// Source rectangles x, y, width, height in their sheets.
	static int[][] itemRects = new int[20][];
	static int[][] iconRects = new int[9][];
	static int[][] markerRects = new int[4][];
	static int[][] badgeRects = new int[6][];
	static Object activeDialog;
	/**
	 * 0 power, 1 item ids, 2 item wearers, 3 item values, 4 cleared task ids, 5 wins, 6 losses.
	 */
	static String[] saveFields = { "100", "", "", "", "", "0", "0" };
	/**
	 * "-1" for an empty place, otherwise Record.toText().
	 */
	static String[] rankings = { "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1", "-1" };

	static {
		// Each sheet holds its pieces one under the other. An icon's second look sits to its right.
		for (int i = 0; i < itemRects.length; ++i) {
			itemRects[i] = new int[] { 0, i * 24, 96, 24 };
		}
		for (int i = 0; i < iconRects.length; ++i) {
			iconRects[i] = new int[] { 0, i * 24, 71, 24 };
		}
		for (int i = 0; i < markerRects.length; ++i) {
			markerRects[i] = new int[] { 0, i * 16, 32, 16 };
		}
		for (int i = 0; i < badgeRects.length; ++i) {
			badgeRects[i] = new int[] { 0, i * 24, 96, 24 };
		}
	}

	/**
	 * A random int from min to max, both included.
	 */
	static int random(int min, int max) {
		return min + rnd.nextInt(max - min + 1);
	}

	/**
	 * "1,-2,3" gives {1,-2,3}; "" gives an empty array.
	 */
	static short[] parseShorts(String text) {
		int[] values = parseInts(text);
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; ++i) {
			result[i] = (short) values[i];
		}
		return result;
	}

	static int[] parseInts(String text) {
		Vector parts = new Vector();
		if (text.length() > 0) {
			int start = 0;
			int comma;
			while ((comma = text.indexOf(',', start)) >= 0) {
				parts.addElement(text.substring(start, comma));
				start = comma + 1;
			}
			parts.addElement(text.substring(start));
		}
		int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = Integer.parseInt((String) parts.elementAt(i));
		}
		return result;
	}

	/**
	 * rows config strings from start on, each parsed by parseShorts.
	 */
	static short[][] loadTable(int start, int rows) {
		short[][] table = new short[rows][];
		for (int i = 0; i < rows; ++i) {
			table[i] = parseShorts(GameCanvas.stringTable[start + i]);
		}
		return table;
	}

	/**
	 * Moves a left, top, right, bottom box in place.
	 */
	static short[] translate(short[] box, int dx, int dy) {
		box[0] += dx;
		box[1] += dy;
		box[2] += dx;
		box[3] += dy;
		return box;
	}

	/**
	 * Whether two left, top, right, bottom boxes overlap.
	 */
	static boolean overlaps(short[] a, short[] b) {
		return !(a[0] >= b[2] || a[1] >= b[3] || a[2] <= b[0] || a[3] <= b[1]);
	}

	/**
	 * The n largest keys, largest first; fewer when there are fewer keys.
	 */
	static int[] selectTop(int[] keys, int n) {
		int[] sorted = new int[keys.length];
		System.arraycopy(keys, 0, sorted, 0, keys.length);
		for (int i = 0; i < sorted.length; ++i) {
			for (int j = 0; j < sorted.length - i - 1; ++j) {
				if (sorted[j] < sorted[j + 1]) {
					int temp = sorted[j];
					sorted[j] = sorted[j + 1];
					sorted[j + 1] = temp;
				}
			}
		}
		int[] top = new int[Math.min(n, sorted.length)];
		System.arraycopy(sorted, 0, top, 0, top.length);
		return top;
	}

	static void handleArgs(String[] args) {
	}

	/**
	 * Reads the stored saveFields and rankings. Returns null, leaving both as they were, when
	 * nothing is stored.
	 */
	static String[] readSaveData() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			String[] fields = new String[saveFields.length];
			String[] ranks = new String[rankings.length];
			for (int i = 0; i < fields.length; ++i) {
				fields[i] = in.readUTF();
			}
			for (int i = 0; i < ranks.length; ++i) {
				ranks[i] = in.readUTF();
			}
			store.closeRecordStore();
			saveFields = fields;
			rankings = ranks;
			return saveFields;
		} catch (Exception e) {
			return null;
		}
	}

	static void saveData() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < saveFields.length; ++i) {
				out.writeUTF(saveFields[i]);
			}
			for (int i = 0; i < rankings.length; ++i) {
				out.writeUTF(rankings[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whether any ranking place holds a score.
	 */
	static boolean hasRankingData() {
		for (int i = 0; i < rankings.length; ++i) {
			if (!"-1".equals(rankings[i])) {
				return true;
			}
		}
		return false;
	}
}
