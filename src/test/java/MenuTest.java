/*
 * Checks the boot and each main menu entry through key presses: the splash and sound prompt, the
 * wrapping of the main menu cursor, volume limits, help and about scrolling, the order of the
 * rankings, the exit prompt and the mode select. Each test starts from toMenu or openMenuEntry and
 * ends back at scene 7, so the next test finds the shared game at the idle main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of the boot and the main menu. */
public class MenuTest extends GameTest {

	@Test
	public void startsThroughSplashAndSoundPromptToMainMenu() throws Exception {
		if (GameCanvas.currentScene == 0) { // only the first test to run sees the splash
			waitScene(100, 20000);
			assertTrue("splash images released", ((Object[]) get(GameCanvas.class, "bgImages"))[0] == null);
			press(FIRE); // the prompt only takes the soft keys
			Thread.sleep(300);
			assertEquals(100, GameCanvas.currentScene);
			press(SOFT_L);
			waitScene(96, 3000);
			assertTrue("yes turns the sound on", GameCanvas.soundEnabled);
			assertEquals(2, GameCanvas.volumeLevel);
		}
		waitScene(MENU, 30000);
		assertNotNull("the save is loaded on the way", GameCanvas.profile);
		assertNotNull(GameCanvas.profile.getUnits());
		toMenu();
		int first = gi("mainMenuIndex");
		press(UP);
		// UP wraps through the sceneIds length; with 7 entries and first at 0, (0 + 7 - 1) % 7
		// gives 6, the exit entry.
		assertEquals((first + GameData.sceneIds.length - 1) % GameData.sceneIds.length, gi("mainMenuIndex"));
		press(DOWN);
		assertEquals(first, gi("mainMenuIndex"));
	}

	@Test
	public void soundOnOffAndVolume() throws Exception {
		openMenuEntry(1);
		int volume = GameCanvas.volumeLevel;
		press(DOWN);
		// Math.max keeps the expected value at 0 when the volume already started at 0.
		assertEquals(Math.max(0, volume - 1), GameCanvas.volumeLevel);
		while (GameCanvas.volumeLevel > 0) {
			press(DOWN);
		}
		press(DOWN);
		assertEquals("volume stops at 0", 0, GameCanvas.volumeLevel);
		assertTrue("volume 0 keeps the sound setting", GameCanvas.soundEnabled);
		// Setting the flag directly lets the next UP show that raising the volume from 0 turns the
		// sound back on, at level 1.
		GameCanvas.soundEnabled = false; // as after "no" at the boot prompt
		press(UP);
		assertTrue("up turns the sound on", GameCanvas.soundEnabled);
		assertEquals(1, GameCanvas.volumeLevel);
		// Seven presses from level 1 would reach 8 without a limit, so the check below shows that
		// the volume is capped at 7.
		for (int i = 0; i < 7; i++) {
			press(UP);
		}
		assertEquals("volume stops at the last node", 7, GameCanvas.volumeLevel);
		// The starting volume is restored so that later tests hear the same setting.
		while (GameCanvas.volumeLevel > volume) {
			press(DOWN);
		}
		press(SOFT_R);
		waitMenu(MENU);
	}

	@Test
	public void helpPagesTurnAndScroll() throws Exception {
		openMenuEntry(2);
		assertEquals(0, gi("helpPage"));
		press(DOWN);
		assertEquals("page 0 is longer than the frame", 15, gi("textScroll"));
		press(UP, LEFT);
		assertEquals(0, gi("textScroll"));
		assertEquals("no page before the first", 0, gi("helpPage"));
		press(RIGHT);
		assertEquals(1, gi("helpPage"));
		// Two more RIGHT presses from page 1 stop at page 2, which shows there is no fourth page.
		press(RIGHT, RIGHT);
		assertEquals("three pages", 2, gi("helpPage"));
		press(LEFT);
		assertEquals(1, gi("helpPage"));
		press(SOFT_R);
		waitMenu(MENU);
	}

	@Test
	public void aboutScrolls() throws Exception {
		openMenuEntry(4);
		press(DOWN, DOWN);
		// Each DOWN scrolls by 15, so two give 30; the three UP presses that follow show that
		// scrolling stops at 0 rather than going below it.
		assertEquals(30, gi("textScroll"));
		press(UP, UP, UP);
		assertEquals(0, gi("textScroll"));
		press(SOFT_R);
		waitMenu(MENU);
	}

	@Test
	public void rankingsListStoredScoresBestFirst() throws Exception {
		toMenu();
		GameCanvas.profile.addScore(300, 1); // as a story run that ends does
		GameCanvas.profile.addScore(700, 2);
		GameCanvas.profile.addScore(0, 2); // never recorded
		openMenuEntry(3);
		java.util.Vector records = GameCanvas.profile.getRecords();
		assertTrue(records.size() >= 2);
		int previous = Integer.MAX_VALUE;
		boolean found = false;
		// Scores must come in non-increasing order and be above zero; the 700 added above must be
		// among them.
		for (Object record : records) {
			int value = ((Record) record).getScore();
			assertTrue("best first", value <= previous);
			assertTrue("zero is not a score", value > 0);
			found |= value == 700;
			previous = value;
		}
		assertTrue(found);
		press(SOFT_R);
		waitMenu(MENU);
	}

	@Test
	public void exitAsksFirst() throws Exception {
		toMenu();
		assertEquals("menu music", 1, gi("currentTrack"));
		press(SOFT_R);
		assertTrue("back opens the exit prompt", flag("confirmExit"));
		press(SOFT_R);
		assertFalse("no closes it", flag("confirmExit"));
		assertEquals(MENU, GameCanvas.currentScene);
		// UP wraps the cursor, so this reaches the entry whose scene id is 800, the exit entry.
		while (GameData.sceneIds[gi("mainMenuIndex")] != 800) {
			press(UP);
		}
		press(FIRE);
		assertTrue("the exit entry opens the prompt", flag("confirmExit"));
		press(FIRE);
		try {
			assertTrue("yes shows the last screen before quitting", Main.exitScreenShown);
			assertFalse(flag("confirmExit"));
			assertEquals("music stops", -1, gi("currentTrack"));
		} finally {
			Main.exitScreenShown = false; // any key would now quit the MIDlet, and the JVM with it
			press(DOWN);
		}
	}

	@Test
	public void modeSelectLeadsToEachMode() throws Exception {
		openMenuEntry(0);
		int[] modes = { 80, 70, 8 }; // training, story, challenge
		for (int i = 0; i < modes.length; i++) {
			while (gi("optionIndex") != i) {
				press(RIGHT);
			}
			press(FIRE);
			waitMenu(modes[i]);
			// Backing out of a mode returns to the mode select, where optionIndex starts again at
			// 0, as the assertion after the loop checks.
			press(SOFT_R);
			waitMenu(MODES);
		}
		assertEquals("the list starts at training", 0, gi("optionIndex"));
		press(LEFT);
		assertEquals("left wraps to the last mode", 2, gi("optionIndex"));
		press(SOFT_R);
		waitMenu(MENU);
	}
}
