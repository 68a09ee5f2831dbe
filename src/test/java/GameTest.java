import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Base of the tests: starts the real MIDlet once per JVM in MicroEmulator, headless, and drives it
 * the way a player does. The game keeps its state in statics, so every test class shares the one
 * running game; a test leaves it anywhere and the next one walks back to the main menu first.
 */
public abstract class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	static final int POUND = 35;
	/** The main menu and the mode select. */
	static final int MENU = 7, MODES = 67;

	@BeforeClass
	public static void startGame() throws Exception {
		if (Main.instance == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
					"org/microemu/device/large/device.xml", "Main" });
		}
		long end = System.currentTimeMillis() + 20000;
		while (Main.instance == null || get(Main.class, "canvas") == null) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet did not start");
			}
			Thread.sleep(50);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
	}

	/** Presses and releases each key in turn; the game reads keys once per 80 ms frame. */
	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			display().keyPressed(key);
			Thread.sleep(100);
			display().keyReleased(key);
			Thread.sleep(100);
		}
	}

	static void hold(int key, long millis) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(100);
	}

	/** Waits until the game shows the scene, failing after the timeout. */
	static void waitScene(int scene, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (GameCanvas.currentScene != scene) {
			if (System.currentTimeMillis() > end) {
				assertEquals("scene reached", scene, GameCanvas.currentScene);
			}
			Thread.sleep(20);
		}
	}

	static void waitScene(int scene) throws InterruptedException {
		waitScene(scene, 15000);
	}

	/** Waits for a menu scene whose panel has finished opening, so that it takes keys. */
	static void waitMenu(int scene) throws Exception {
		waitScene(scene);
		long end = System.currentTimeMillis() + 5000;
		// stateTicks restarts at 0 in setScene and counts finished frames of the scene.
		while (GameCanvas.stateTicks < 2 || flag("scrollOpening") || flag("scrollWidening") || flag("scrollClosing")) {
			if (System.currentTimeMillis() > end) {
				fail("scene " + scene + " never settled");
			}
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	/** Walks from wherever the game is back to the idle main menu with its panel open. */
	static void toMenu() throws Exception {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			int scene = GameCanvas.currentScene;
			if ((Boolean) get(GameCanvas.class, "awaitingPoundKey")) {
				press(POUND); // the screen after an interruption
			} else if (scene == MENU && !flag("confirmExit") && !Main.exitScreenShown) {
				waitMenu(MENU);
				return;
			} else if (scene == 0 || scene == 9 || scene == 81 || scene == 92 || scene == 93 || scene == 96
					|| scene == 99 || scene == 101 || scene == 61 || scene == 62 || scene == 65) {
				Thread.sleep(200); // loaders and animations that end by themselves
			} else if (scene == 100) {
				press(SOFT_L);
			} else if (scene == 10) {
				pauseAndResume();
			} else if (scene == 11) {
				waitMenu(11);
				while (gi("pauseCursor") != 3) { // the quit entry
					press(LEFT);
				}
				press(FIRE, FIRE);
			} else if (scene == 63 || scene == 76 || scene == 91 || scene == 94) {
				press(FIRE);
			} else if (scene == 7) {
				press(SOFT_R); // closes the exit prompt
			} else {
				press(SOFT_R); // back, or give up
				Thread.sleep(300);
			}
		}
		fail("no way back to the main menu from scene " + GameCanvas.currentScene);
	}

	/**
	 * The phone pauses the MIDlet and starts it again. Starting shows the screen anew, which hides
	 * the canvas once more; the game then waits for '#'.
	 */
	static void pauseAndResume() throws Exception {
		MIDletBridge.getMIDletAccess(Main.instance).pauseApp();
		resume();
	}

	static void resume() throws Exception {
		MIDletBridge.getMIDletAccess(Main.instance).startApp();
		long end = System.currentTimeMillis() + 3000;
		while (!(Boolean) get(GameCanvas.class, "awaitingPoundKey") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		press(POUND);
	}

	/** Goes from the main menu to a menu entry (index into GameData.sceneIds) and waits for it. */
	static void openMenuEntry(int index) throws Exception {
		toMenu();
		while (GameCanvas.currentScene == MENU && gi("mainMenuIndex") != index) {
			press(DOWN);
		}
		press(FIRE);
		waitMenu(GameData.sceneIds[index]);
	}

	/** Opens a game mode: 0 training (scene 80), 1 story (70), 2 challenge (8). */
	static void openMode(int option, int scene) throws Exception {
		openMenuEntry(0);
		for (int i = 0; i < option; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitMenu(scene);
	}

	/** Waits through the stage's loading and intro, pressing FIRE through its dialogue. */
	static boolean toFight() throws Exception {
		boolean dialogue = false;
		long end = System.currentTimeMillis() + 40000;
		while (GameCanvas.currentScene != 10 && System.currentTimeMillis() < end) {
			if (GameCanvas.currentScene == 63) {
				dialogue = true;
				press(FIRE);
			}
			Thread.sleep(50);
		}
		assertEquals("the fight starts", 10, GameCanvas.currentScene);
		return dialogue;
	}

	/** Hits the opponent, left at 1 health, by walking up to it and attacking. */
	static void knockOutOpponent() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.roundResult == -1 && System.currentTimeMillis() < end) {
			Actor.roundState[0] = Actor.roundState[2];
			Actor.roundState[1] = 1;
			hold(RIGHT, 250);
			press(FIRE, FIRE);
		}
		assertTrue("the opponent was knocked out", Actor.roundState[1] <= 0);
	}

	/** The opponent's blow lands on the player, left at 1 health. */
	static void knockOutPlayer() throws Exception {
		Actor.roundState[0] = 1;
		Method hit = Actor.class.getDeclaredMethod("takeHit", Actor.class, short[].class, short[].class);
		hit.setAccessible(true);
		hit.invoke(Actor.player, Actor.rival, new short[4], new short[4]);
		assertEquals(0, Actor.roundState[0]);
		assertEquals("the opponent wins the round", 1, GameCanvas.roundResult);
		assertTrue("the round is over", GameCanvas.roundOver);
		waitScene(65, 20000);
	}

	/** Lets the round clock run out with the given health on both sides. */
	static void endRoundByTime(int health, int opponentHealth) throws Exception {
		int marks = Actor.roundState[15] + Actor.roundState[16];
		Actor.roundState[0] = (short) health;
		Actor.roundState[1] = (short) opponentHealth;
		GameCanvas.countdownTimer = 1;
		long end = System.currentTimeMillis() + 3000;
		while (GameCanvas.roundResult == -1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		int winner = health == opponentHealth ? 2 : health > opponentHealth ? 0 : 1;
		assertEquals("more health wins, equal is a draw", winner, GameCanvas.roundResult);
		assertEquals("the winner gets a mark", marks + (winner == 2 ? 0 : 1), Actor.roundState[15] + Actor.roundState[16]);
		assertEquals(winner == 2, GameCanvas.roundDraw);
		assertTrue("the clock stops", GameCanvas.roundOver);
		waitScene(65, 20000); // round result
	}

	/** Waits for the game's save threads (Player2.refreshText starts one) to finish writing. */
	static void waitForSaves() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SaveThread) {
				thread.join(3000);
			}
		}
	}

	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas());
	}

	/** A private field of an object. */
	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static GameCanvas canvas() throws Exception {
		Field field = Main.class.getDeclaredField("canvas");
		field.setAccessible(true);
		return (GameCanvas) field.get(null);
	}

	/** A private int, short or byte static of GameCanvas. */
	static int gi(String name) throws Exception {
		return ((Number) get(GameCanvas.class, name)).intValue();
	}

	static boolean flag(String name) throws Exception {
		return (Boolean) get(GameCanvas.class, name);
	}

	static Object call(Class<?> type, String name, Object... args) throws Exception {
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
