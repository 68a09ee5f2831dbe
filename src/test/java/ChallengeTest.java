import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Challenge tasks: locked prerequisites, the detail, a fight, then failure or the reward. */
public class ChallengeTest extends GameTest {

	@Test
	public void taskFailsThenPaysItsReward() throws Exception {
		toMenu();
		Player2 save = GameCanvas.profile;
		Unit first = save.getUnits()[0];
		Unit second = save.getUnits()[1];
		if (first.isCleared()) { // done by an earlier test: go on with a new profile
			GameData.saveFields = SaveTest.NEW_FIELDS.clone();
			GameData.saveData();
			GameCanvas.profile = save = new Player2();
			save.load();
			first = save.getUnits()[0];
			second = save.getUnits()[1];
		}
		assertEquals("the second task needs the first", first.getId(), second.getRequireId());
		assertFalse(second.isUnlocked());
		openMode(2, 8);
		press(DOWN, FIRE);
		assertTrue("a locked task shows what it needs", flag("showRequirements"));
		press(SOFT_R);
		assertFalse(flag("showRequirements"));
		assertEquals(8, GameCanvas.currentScene);

		startFirstTask();
		endRoundByTime(50, 50);
		waitScene(95, 20000); // a draw fails the task
		press(FIRE);
		waitMenu(8);
		assertFalse(first.isCleared());

		int items = save.getItems() == null ? 0 : save.getItems().length;
		int power = (int) get(save, "power");
		startFirstTask();
		knockOutOpponent();
		waitScene(94, 30000); // reward
		press(FIRE);
		waitMenu(8);
		assertTrue("the task is done", first.isCleared());
		assertEquals("its reward item is added", items + 1, save.getItems().length);
		assertEquals("its money is added", power + first.getCost(), (int) get(save, "power"));
		assertTrue("the next task opens", save.getUnits()[1].isUnlocked());
	}

	/** From the task list: opens the first task, accepts it and starts the fight. */
	private static void startFirstTask() throws Exception {
		while (gi("cursorRow") > 0) {
			press(UP);
		}
		press(FIRE);
		assertTrue("the detail opens", flag("showUnlockDetail"));
		press(FIRE);
		waitMenu(69);
		assertTrue("challenge flag", GameCanvas.hasFlag(512));
		assertFalse(GameCanvas.hasFlag(4));
		press(FIRE);
		waitMenu(13);
		press(FIRE);
		waitScene(9);
		assertFalse("no dialogue outside story", toFight());
	}
}
