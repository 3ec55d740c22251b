/*
 * Checks scoring, ranking and scenery rules by calling the game's own methods through reflection,
 * with no host running. Each case sets fields on a fresh Game, runs one method and reads the
 * fields back, starting from the four-bubble set that bubbles() builds.
 */
package GalmeNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules under play, on a game with its own Serv and no screen. */
public class GameRulesTest {

	private final Game game = new Game();

	public GameRulesTest() {
		game.lSer = new Serv();
	}

	private void set(String name, Object value) throws Exception {
		Host.field(name).set(game, value);
	}

	private Object get(String name) throws Exception {
		return Host.field(name).get(game);
	}

	private void call(String name, int arg) throws Exception {
		// A negative arg selects the no-argument overload. getDeclaredMethod finds private methods
		// too, and setAccessible lets them be invoked.
		Method m = arg < 0 ? Game.class.getDeclaredMethod(name) : Game.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		if (arg < 0)
			m.invoke(game);
		else
			m.invoke(game, Integer.valueOf(arg));
	}

	private Bubble[] bubbles(short chosen) throws Exception {
		Bubble[] b = new Bubble[4];
		for (int i = 0; i < 4; i++) {
			b[i] = new Bubble();
			b[i].life = 32;
		}
		set("bubble", b);
		set("nChosenBubble", Short.valueOf(chosen));
		set("listOrder", new int[4]);
		return b;
	}

	/** Lands bubble 1 at the speed (in thousands) after others landed first, and returns it. */
	private Bubble land(int speed, short parachute, int landedBefore) throws Exception {
		Bubble b = bubbles((short) 1)[1];
		set("vMax", Integer.valueOf(382));
		set("orderGrounded", Integer.valueOf(landedBefore));
		b.yVelocity = speed * 1000;
		b.modeParachute = parachute;
		// Bubble 1 is both the one judged here and the chosen one.
		call("checkBubbleHealth", 1);
		return b;
	}

	@Test
	public void landingCostsLifeByItsShareOfTheTopSpeed() throws Exception {
		// With a top speed of 382, 230 and 229 sit just above and just below 60% of it and cost 12
		// and 10. 191 is exactly half and costs 8, and the rest fall just under 40, 30 and 20
		// percent, costing 6, 4 and 2.
		int[] speeds = { 230, 229, 191, 152, 114, 76 };
		int[] lost = { 12, 10, 8, 6, 4, 2 };
		for (int i = 0; i < speeds.length; i++)
			assertEquals("speed " + speeds[i], 32 - lost[i], land(speeds[i], (short) 2, 0).life);
		// Second to land earns 7 points, and since money is (points + 2) / 3 * 20, that gives 9 /
		// 3 * 20 = 60.
		Bubble second = land(10, (short) 2, 1);
		assertEquals(7, second.points);
		assertEquals(60, second.money);
		// Fourth to land with no parachute loses all 32 life but still scores last place's 1
		// point.
		Bubble crashed = land(10, (short) 0, 3);
		assertEquals(0, crashed.life);
		assertTrue(crashed.isDead);
		assertEquals(1, crashed.points);
		assertEquals(Boolean.TRUE, get("gameOver"));
	}

	@Test
	public void theChosenBubbleWinsATieWhereverItStands() throws Exception {
		// In the first case the chosen bubble 2 ties with bubble 0 before it, and in the second
		// the chosen bubble 1 ties with bubble 2 after it. Both times the chosen bubble ranks
		// first among the tied.
		int[][] points = { { 4, 10, 4, 7 }, { 7, 4, 4, 10 } };
		short[] chosen = { 2, 1 };
		int[][] order = { { 1, 3, 2, 0 }, { 3, 0, 1, 2 } };
		for (int c = 0; c < points.length; c++) {
			Bubble[] b = bubbles(chosen[c]);
			for (int i = 0; i < 4; i++)
				b[i].points = points[c][i];
			call("getListOrder", -1);
			assertArrayEquals(order[c], (int[]) get("listOrder"));
		}
	}

	@Test
	public void seasonsTurnEveryTwoLevelsInACycleOfEight() throws Exception {
		for (int level = 1; level <= 16; level++) {
			set("gameLevel", Integer.valueOf(level));
			call("checkBackgroundImage", -1);
			// Levels 1 and 2 give 1, levels 3 and 4 give 2, levels 5 and 6 give 3, levels 7 and 8
			// give 4, and level 9 starts again at 1.
			assertEquals("level " + level, (level - 1) % 8 / 2 + 1, get("backgound_flag"));
		}
	}
}
