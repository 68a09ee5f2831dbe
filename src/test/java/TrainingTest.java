import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Training: a fight against the own fighter, without damage or clock, led by tips. */
public class TrainingTest extends GameTest {

	@Test
	public void trainingTipsFollowThePlayersMoves() throws Exception {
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
		assertEquals(Actor.m_data[2], Actor.m_data[0]);
		assertEquals(Actor.m_data[3], Actor.m_data[1]);
		assertEquals(10, GameCanvas.frameStep);
	}

	static void startTraining() throws Exception {
		openMode(0, 80);
		press(FIRE);
		waitScene(9);
		waitScene(10, 20000);
	}
}
