import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How a round ends: the clock runs out on equal health, or a hit knocks a fighter out. */
public class RoundTest extends GameTest {

	@Test
	public void drawOnTimeThenKnockedOut() throws Exception {
		openMode(1, 70);
		press(FIRE);
		waitMenu(71);
		press(FIRE);
		toFight();
		Actor.m_data[0] = Actor.m_data[1] = 50;
		GameCanvas.countdownTimer = 1;
		waitScene(65, 5000);
		assertEquals("equal health is a draw", 2, GameCanvas.cursorPos);
		assertEquals("nobody gets a mark", 0, Actor.m_data[15] + Actor.m_data[16]);
		assertEquals(0, GameCanvas.countdownTimer);

		toFight(); // the draw is replayed
		assertEquals(-1, GameCanvas.cursorPos);
		Actor.m_data[0] = 1;
		java.lang.reflect.Method hit = Actor.class.getDeclaredMethod("takeHit", Actor.class, short[].class, short[].class);
		hit.setAccessible(true);
		hit.invoke(Actor.player, Actor.fairy, new short[4], new short[4]); // the opponent's blow lands
		assertEquals(0, Actor.m_data[0]);
		assertEquals("the opponent wins the round", 1, GameCanvas.cursorPos);
		assertEquals(1, Actor.m_data[16]);
		assertTrue("the round is over", GameCanvas.dirty);
		waitScene(65, 20000);
	}
}
