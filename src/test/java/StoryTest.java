/*
 * Plays story mode end to end through the GameCanvas statics: pick a fighter, check the opponent
 * order, and win stage one by knockout and then on time. It then loses stage two and gives up at
 * the retry prompt, which must rank the tallied score. Each step presses keys and then polls for
 * the expected scene or menu, so the order of the steps matters. A wrong clock rate is recorded
 * without stopping the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.hamcrest.CoreMatchers.is;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ErrorCollector;

/** Story mode from the character pick through two stages and a lost match given up. */
public class StoryTest extends GameTest {
	/**
	 * Collects the clock check so a failure there is reported at the end instead of aborting the
	 * story.
	 */
	@Rule
	public ErrorCollector errors = new ErrorCollector();

	@Test
	public void storyPickFightTallyNextStageAndGiveUp() throws Exception {
		openMode(1, 70);
		// The cursor starts on the last place, so one step down lands on slot 4.
		press(DOWN); // from the last place to the one before
		int picked = GameCanvas.playerSlot;
		assertEquals(4, picked);
		press(FIRE); // the pick blinks, then the opponent roulette runs
		waitMenu(71);
		assertEquals(GameData.slotCharacters[picked], GameCanvas.charIndexA);
		// opponentOrder is private, so it is read by reflection; six distinct levels mean no
		// opponent repeats.
		int[] levels = (int[]) get(GameCanvas.class, "opponentOrder");
		assertEquals("the roulette's pick comes first", GameCanvas.charIndexB, levels[0]);
		java.util.Set<Integer> order = new java.util.HashSet<Integer>();
		for (int level : levels) {
			order.add(level);
		}
		assertEquals("six different opponents", 6, order.size());

		press(FIRE); // start the fight
		waitScene(9);
		assertTrue("story flag", GameCanvas.hasFlag(4));
		assertEquals(0, GameCanvas.stageIndex);
		assertTrue("a dialogue opens the stage", toFight());
		assertEquals("full health", Actor.roundState[2], Actor.roundState[0]);
		// Both counters are snapshotted so a second later the clock drop can be compared to the
		// frames run. For example, 12 frames passes with a drop from 10 to 14.
		int timer = GameCanvas.countdownTimer, frames = GameCanvas.stateTicks;
		Thread.sleep(1000);
		// Checked at the end, so that a wrong clock does not hide the rest of the story.
		int drop = timer - GameCanvas.countdownTimer;
		frames = GameCanvas.stateTicks - frames;
		errors.checkThat("the round clock drops 1 a frame (12 a second shown): " + drop + " in " + frames + " frames",
				Math.abs(drop - frames) <= 2, is(true));

		knockOutOpponent();
		assertEquals("the player won the round", 0, GameCanvas.roundResult);
		// roundState[15] counts the player's round wins and roundState[16] the opponent's, judging
		// by these asserts.
		assertEquals(1, Actor.roundState[15]);
		waitScene(65, 20000);
		assertFalse("no dialogue in round 2", toFight());
		assertEquals("health refilled", Actor.roundState[2], Actor.roundState[1]);

		// Expected to give the player the round on time, making a second win and ending the stage.
		endRoundByTime(60, 20);
		assertEquals(2, Actor.roundState[15]);
		waitScene(76, 20000); // stage tally
		int score = gi("score");
		assertTrue("the tally adds the bonuses", score > 0);
		press(FIRE);
		waitScene(9);
		assertEquals("next stage", 1, GameCanvas.stageIndex);
		assertEquals(levels[1], GameCanvas.charIndexB);

		toFight();
		knockOutPlayer();
		assertEquals(1, Actor.roundState[16]);
		toFight();
		endRoundByTime(20, 60);
		waitScene(66, 20000);
		// Polls every 50 ms for up to 20 seconds, since the retry prompt appears some time after
		// scene 66.
		long end = System.currentTimeMillis() + 20000;
		while (!GameCanvas.showRetry && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("a lost match offers to continue", GameCanvas.showRetry);
		press(SOFT_R); // give up
		waitScene(81);
		waitMenu(MENU);
		boolean recorded = false;
		for (Object record : GameCanvas.profile.getRecords()) {
			recorded |= ((Record) record).getScore() == score;
		}
		assertTrue("giving up ranks the story score", recorded);
	}
}
