/*
 * Plays whole games through the headless host. Each test starts a fresh MIDlet, presses keys on
 * the canvas, waits for program states or boolean game flags, and reads or sets game fields by
 * reflection. The helpers chain shared routes: a won launch, a lost third try and a quit through
 * game over. assertFreed then checks that no game image is left loaded. Timings are wall-clock, so
 * every wait has a generous timeout.
 */
package GalmeNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest {

	/** Image slots that a game fills: go, obstacles, bubbles, hearts, parachutes, scenery, explosion. */
	private static final int[] GAME_SLOTS = { 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 30, 31,
			32, 33, 34, 35, 36, 37, 38, 39, 40, 60 };

	private static int integer(Object o) {
		return ((Number) o).intValue();
	}

	/** Waits for go, jumps at once and opens the parachute late enough to land first. */
	private static void launchToWin(Host h) throws Exception {
		h.waitGame("isReadyOver", true, 15000);
		Bubble me = h.chosen();
		h.canv.keyPressed(Canvas.KEY_NUM5);
		// Holds 5 until the chosen bubble is seen falling, for at most two seconds, so the jump
		// time is taken from when the fall began.
		long end = System.currentTimeMillis() + 2000;
		while (!me.startFalling && System.currentTimeMillis() < end)
			Thread.sleep(5);
		long jumped = System.currentTimeMillis();
		h.canv.keyReleased(Canvas.KEY_NUM5);
		// Sleeps what is left of 2950 ms, counted from the jump rather than from the release,
		// before opening the parachute.
		Thread.sleep(2950 - (System.currentTimeMillis() - jumped));
		h.fire();
		h.waitGame("isLaunchOver", true, 30000);
	}

	/** From play, the last of three tries lost by a false start: on through the results. */
	private static void loseTheThirdTry(Host h) throws Exception {
		// A count of 2 makes this the third try. Pressing 5 after the level banner is gone but
		// before go is a false start.
		h.setGame("nTries", Integer.valueOf(2));
		h.waitGame("isLevelShown", false, 5000);
		h.fire();
		h.waitGame("isLaunchOver", true, 40000);
		h.fire();
		h.waitState(11);
		h.fire();
	}

	/** From play: the game menu, Quit, game over, and 5 back to the main menu. */
	private static void quitThroughGameOver(Host h) throws Exception {
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		h.press(Canvas.KEY_NUM2);
		h.fire();
		h.waitState(16);
		h.fire();
		h.waitState(6);
	}

	private static void assertFreed(Host h) {
		for (int i = 0; i < GAME_SLOTS.length; i++)
			assertNull("slot " + GAME_SLOTS[i], h.canv.lGam.lSer.bob[GAME_SLOTS[i]]);
	}

	@Test
	public void bubbleChoiceLoadsFourBubblesAndStartsPlay() throws Exception {
		Host h = Host.toMenu();
		h.fire();
		// The bubble choice loads slots 10-13 and 20-23.
		h.waitState(14);
		Serv s = h.canv.lGam.lSer;
		for (int i = 0; i < 4; i++) {
			assertNotNull(s.bob[10 + i]);
			assertNotNull(s.bob[20 + i]);
		}
		// 2 from the first bubble wraps up to 3, and two presses of 8 go 3, 0, 1.
		h.press(Canvas.KEY_NUM2);
		assertEquals(3, h.game("currentBubbleSelect"));
		h.press(Canvas.KEY_NUM8);
		h.press(Canvas.KEY_NUM8);
		assertEquals(1, h.game("currentBubbleSelect"));
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		assertNull(s.bob[10]);
		h.fire();
		h.waitState(14);
		h.press(Canvas.KEY_NUM8);
		h.fire();
		h.waitState(10);
		assertEquals(Short.valueOf((short) 2), h.game("nChosenBubble"));
		int[] scenery = { 5, 6, 14, 15, 30, 31, 38, 39, 40, 60 };
		for (int i = 0; i < scenery.length; i++)
			assertNotNull("slot " + scenery[i], s.bob[scenery[i]]);
	}

	@Test
	public void aLaunchGivesPlacesLifeAndMoney() throws Exception {
		Host h = Host.toPlay();
		assertTrue(((Boolean) h.game("isLevelShown")).booleanValue());
		h.waitGame("isLevelShown", false, 5000);
		assertFalse(((Boolean) h.game("isReadyOver")).booleanValue());
		Bubble me = h.chosen();
		launchToWin(h);
		assertTrue(me.modeParachute > 0 || me.parachuteFrame > 7);
		int[] points = new int[4];
		for (int i = 0; i < 4; i++) {
			Bubble b = h.bubbles()[i];
			assertTrue(b.isGrounded);
			// Every landing costs between 2 and 12 of the 32 life.
			assertTrue(b.life >= 32 - 12 && b.life <= 32 - 2);
			points[i] = b.points;
		}
		Arrays.sort(points);
		// The four places score 10, 7, 4 and 1, each given once.
		assertEquals("[1, 4, 7, 10]", Arrays.toString(points));
		// For example, a winner's 10 points give (10 + 2) / 3 * 20 = 80.
		assertEquals((me.points + 2) / 3 * 20, me.money);
		h.fire();
		h.waitState(11);
	}

	@Test
	public void aFalseStartLeavesTheChosenBubbleOnTheLedge() throws Exception {
		// the smallest screen, where all bubbles start at height 0
		Host h = Host.toPlay("--resizableDevice", "128", "128");
		assertEquals(128, h.canv.lGam.lSer.maxX);
		h.waitGame("isLevelShown", false, 5000);
		h.fire();
		// 5 pressed before go marks a false start. After that, later presses neither start the
		// chosen bubble's fall nor open its parachute.
		assertTrue(((Boolean) h.game("falseStart")).booleanValue());
		h.waitGame("isReadyOver", true, 15000);
		Bubble me = h.chosen();
		h.fire();
		h.fire();
		assertFalse(me.startFalling);
		assertEquals(0, me.modeParachute);
		h.waitGame("isLaunchOver", true, 40000);
		assertEquals(0, me.points);
		for (int i = 0; i < 4; i++)
			assertTrue(h.bubbles()[i] == me || h.bubbles()[i].isGrounded);
	}

	@Test
	public void gameMenuContinuesWithoutThePauseAndQuitsToGameOver() throws Exception {
		Host h = Host.toPlay();
		h.waitGame("isLevelShown", false, 5000);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		assertEquals(3, h.game("currentMenuIndex"));
		long paused = System.currentTimeMillis();
		Thread.sleep(1500);
		h.fire();
		h.waitState(10);
		// The time spent in the menu is added to timePause. It is at least the 1.5 s slept and at
		// most the wall time since the menu opened.
		long pause = ((Long) h.game("timePause")).longValue();
		assertTrue(pause >= 1500 && pause <= System.currentTimeMillis() - paused);
		assertFalse(((Boolean) h.game("isReadyOver")).booleanValue());
		quitThroughGameOver(h);
		assertEquals(0, h.game("currentMenuIndex"));
		assertFreed(h);
	}

	@Test
	public void resultsRankByPointsThenThreeTriesWonGoUpALevel() throws Exception {
		Host h = Host.toPlay();
		launchToWin(h);
		h.fire();
		h.waitState(11);
		int[] order = (int[]) h.game("listOrder");
		// The chosen bubble won, so it heads the list, and points strictly fall down the list.
		assertEquals(integer(h.game("nChosenBubble")), order[0]);
		for (int i = 1; i < 4; i++)
			assertTrue(h.bubbles()[order[i - 1]].points > h.bubbles()[order[i]].points);
		h.fire();
		h.waitState(10);
		// A won try goes back to play with one try counted and the level unchanged.
		assertEquals(1, h.game("nTries"));
		assertEquals(1, h.game("gameLevel"));

		// With two tries already behind it, the next win completes three and leads to state 13 on
		// level 2, with the count reset.
		h.setGame("nTries", Integer.valueOf(2));
		launchToWin(h);
		h.fire();
		h.waitState(11);
		h.fire();
		h.waitState(13);
		assertEquals(2, h.game("gameLevel"));
		assertEquals(0, h.game("nTries"));
	}

	@Test
	public void firstAidSellsLifeAndTheNextLevelBringsItsSeason() throws Exception {
		Host h = Host.toPlay();
		h.waitGame("isLevelShown", false, 5000);
		h.setGame("gameLevel", Integer.valueOf(3));
		loseTheThirdTry(h);
		h.waitState(13);
		assertEquals(3, h.game("gameLevel"));
		Bubble me = h.chosen();
		me.money = 40;
		me.life = 30;
		// With 40 money, first aid buys nothing. With 120, it fills life to 32 and takes 50.
		h.press(Host.RIGHT_SOFT);
		assertEquals(30, me.life);
		me.money = 120;
		h.press(Host.RIGHT_SOFT);
		assertEquals(32, me.life);
		assertEquals(70, me.money);
		h.press(Host.LEFT_SOFT);
		h.waitState(10);
		Serv s = h.canv.lGam.lSer;
		// Going on to play at level 3 loads slots 32, 33 and 7 and frees 30 and 6.
		assertNotNull(s.bob[32]);
		assertNotNull(s.bob[33]);
		assertNotNull(s.bob[7]);
		assertNull(s.bob[30]);
		assertNull(s.bob[6]);

		quitThroughGameOver(h);
		assertFreed(h);
	}

	@Test
	public void pastLevelFortyTheGameIsWon() throws Exception {
		Host h = Host.toPlay();
		h.waitGame("isLevelShown", false, 5000);
		// Level 41 with a lost third try leads to state 17, the won ending.
		h.setGame("gameLevel", Integer.valueOf(41));
		loseTheThirdTry(h);
		h.waitState(17);
		h.fire();
		h.waitState(6);
		assertFreed(h);
	}

	@Test
	public void hidingTheCanvasPausesPlayAndFiveResumes() throws Exception {
		Host h = Host.toPlay();
		h.waitGame("isLevelShown", false, 5000);
		long spans = 0;
		for (int i = 0; i < 2; i++) {
			long hidden = System.currentTimeMillis();
			// Showing another screen pauses play into state 0. The game stays there after the
			// canvas returns, until 5 is pressed.
			h.midlet.display.setCurrent(new Form("call"));
			h.waitState(0);
			Thread.sleep(1000);
			h.midlet.display.setCurrent(h.canv);
			Thread.sleep(300);
			assertEquals(0, h.state());
			h.fire();
			h.waitState(10);
			spans += System.currentTimeMillis() - hidden;
		}
		long pause = ((Long) h.game("timePause")).longValue();
		// Two hidden spans of at least 1 s each add up in timePause.
		assertTrue(pause >= 2000 && pause <= spans);
	}
}
