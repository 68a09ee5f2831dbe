import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu, reached when the phone pauses the MIDlet or takes the screen away. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends GameTest {

	@Test
	public void pauseByThePhoneResumesTheFight() throws Exception {
		TrainingTest.startTraining();
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		assertEquals("the fight pauses", 11, GameCanvas.frameStep);
		assertNull("music stops", GameCanvas.audioPlayer);
		resume();
		waitMenu(11);
		press(SOFT_R); // resume
		Thread.sleep(300);
		assertEquals("back in the fight", 10, GameCanvas.frameStep);
	}

	@Test
	public void pauseMenuAfterAnInterruption() throws Exception {
		TrainingTest.startTraining();
		Display.getDisplay(Main.instance).setCurrent(new Form("incoming call"));
		waitScene(11, 3000);
		assertTrue("the game waits for #", (Boolean) get(GameCanvas.class, "awaitingSoftKey"));
		MIDletBridge.getMIDletAccess(Main.instance).startApp();
		Thread.sleep(300);
		press(FIRE);
		assertTrue("only # resumes", (Boolean) get(GameCanvas.class, "awaitingSoftKey"));
		press(POUND);
		assertFalse((Boolean) get(GameCanvas.class, "awaitingSoftKey"));
		waitMenu(11);

		press(RIGHT, FIRE);
		waitMenu(88); // sound
		int volume = GameCanvas.menuIndex;
		press(DOWN);
		assertEquals(Math.max(0, volume - 1), GameCanvas.menuIndex);
		press(UP, SOFT_R);
		waitMenu(11);
		press(RIGHT, RIGHT, FIRE);
		waitMenu(89); // help
		press(RIGHT);
		assertEquals(1, gi("helpPage"));
		press(SOFT_R);
		waitMenu(11);
		press(SOFT_R); // resume
		Thread.sleep(300);
		assertEquals("back in the fight", 10, GameCanvas.frameStep);

		pauseAndResume();
		waitMenu(11);
		press(LEFT, FIRE); // the last entry: quit
		assertTrue("quitting asks first", flag("confirmExit"));
		press(SOFT_R);
		assertFalse(flag("confirmExit"));
		assertEquals(11, GameCanvas.frameStep);
		press(FIRE, FIRE);
		waitScene(81);
		waitMenu(MENU);
	}
}
