import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Training: a fight against the own fighter, without damage or clock, led by tips. Then the pause
 * menu in that fight, reached when the phone pauses the MIDlet or takes the screen away.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrainingTest extends GameTest {

	@Test
	public void fightTrainingTipsFollowTheMoves() throws Exception {
		startTraining();
		assertTrue("training flag", GameCanvas.hasFlag(1));
		assertTrue("no damage, no clock", GameCanvas.hasFlag(2));
		assertEquals("the opponent is the own fighter", GameCanvas.charIndexA, GameCanvas.charIndexB);
		assertEquals(0, GameCanvas.tipIndex);
		assertFalse(GameCanvas.tipHidden);

		hold(RIGHT, 600); // tip 1: walk
		assertEquals(1, GameCanvas.tipIndex);
		Thread.sleep(1500); // the next tip slides in
		display().keyPressed(RIGHT); // tip 2: dash, a double tap
		Thread.sleep(60);
		display().keyReleased(RIGHT);
		Thread.sleep(60);
		hold(RIGHT, 150);
		assertEquals(2, GameCanvas.tipIndex);
		Thread.sleep(1500);
		press(FIRE); // tip 3: attack
		Thread.sleep(300);
		assertEquals(3, GameCanvas.tipIndex);

		assertEquals("the clock stands", Actor.roundTime, GameCanvas.countdownTimer);
		assertEquals(Actor.roundState[2], Actor.roundState[0]);
		assertEquals(Actor.roundState[3], Actor.roundState[1]);
		assertEquals(10, GameCanvas.currentScene);
	}

	static void startTraining() throws Exception {
		openMode(0, 80);
		press(FIRE);
		waitScene(9);
		waitScene(10, 20000);
	}

	/** Goes on in the training fight that the test before left, or starts one. */
	static void inTraining() throws Exception {
		if (GameCanvas.currentScene != 10 || !GameCanvas.hasFlag(1)) {
			startTraining();
		}
	}

	@Test
	public void pauseByThePhoneResumesTheFight() throws Exception {
		inTraining();
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		assertEquals("the fight pauses", 11, GameCanvas.currentScene);
		assertEquals("music stops", -1, gi("currentTrack"));
		resume();
		waitMenu(11);
		press(SOFT_R); // resume
		Thread.sleep(300);
		assertEquals("back in the fight", 10, GameCanvas.currentScene);
	}

	@Test
	public void pauseMenuAfterAnInterruption() throws Exception {
		inTraining();
		Display.getDisplay(Main.instance).setCurrent(new Form("incoming call"));
		waitScene(11, 3000);
		assertTrue("the game waits for #", (Boolean) get(GameCanvas.class, "awaitingPoundKey"));
		MIDletBridge.getMIDletAccess(Main.instance).startApp();
		Thread.sleep(300);
		press(FIRE);
		assertTrue("only # resumes", (Boolean) get(GameCanvas.class, "awaitingPoundKey"));
		press(POUND);
		assertFalse((Boolean) get(GameCanvas.class, "awaitingPoundKey"));
		waitMenu(11);

		press(RIGHT, FIRE);
		waitMenu(88); // sound
		int volume = GameCanvas.volumeLevel;
		press(DOWN);
		assertEquals(Math.max(0, volume - 1), GameCanvas.volumeLevel);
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
		assertEquals("back in the fight", 10, GameCanvas.currentScene);

		pauseAndResume();
		waitMenu(11);
		press(LEFT, FIRE); // the last entry: quit
		assertTrue("quitting asks first", flag("confirmExit"));
		press(SOFT_R);
		assertFalse(flag("confirmExit"));
		assertEquals(11, GameCanvas.currentScene);
		press(FIRE, FIRE);
		waitScene(81);
		waitMenu(MENU);
	}

}
