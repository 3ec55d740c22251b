/*
 * Drives the menus of the running game by key presses: the sound prompt, wrapping in the main
 * menu, the sound and volume screens, help and credits, and options saved to the record store
 * across two starts. Keys 2, 8, 4 and 6 act as up, down, left and right, 5 selects, and the soft
 * keys go back or end.
 */
package GalmeNix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

	private static final int UP = Canvas.KEY_NUM2;
	private static final int DOWN = Canvas.KEY_NUM8;
	private static final int LEFT = Canvas.KEY_NUM4;
	private static final int RIGHT = Canvas.KEY_NUM6;

	private int item(Host h) throws Exception {
		return ((Integer) h.game("currentMenuItem")).intValue();
	}

	/**
	 * From the main menu's first item, one step down and 5 open the sound menu, state 7.
	 */
	private static Host toSoundMenu() throws Exception {
		Host h = Host.toMenu();
		h.press(DOWN);
		h.fire();
		h.waitState(7);
		return h;
	}

	@Test
	public void soundPromptTurnsSoundOnAndOffAndRightSoftKeyEnds() throws Exception {
		Host h = Host.toLanguage();
		h.fire();
		h.waitState(5);
		h.press(RIGHT);
		assertTrue(h.canv.lGam.lSnd.soundOn);
		h.press(LEFT);
		assertFalse(h.canv.lGam.lSnd.soundOn);
		h.press(Host.RIGHT_SOFT);
		h.waitEnded();
	}

	@Test
	public void mainMenuWrapsAndOpensEachItem() throws Exception {
		Host h = Host.toMenu();
		assertEquals(0, item(h));
		// Up from the first of five items wraps to the last, and down wraps back to the first.
		h.press(UP);
		assertEquals(4, item(h));
		h.press(DOWN);
		assertEquals(0, item(h));
		h.press(DOWN);
		h.fire();
		h.waitState(7);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		h.press(DOWN);
		h.press(DOWN);
		assertEquals(2, item(h));
		h.fire();
		h.waitState(9);
		h.fire();
		h.waitState(6);
		h.press(DOWN);
		assertEquals(3, item(h));
		h.fire();
		h.waitState(9);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		// Two steps down from item 3 pass the last item and wrap to 0.
		h.press(DOWN);
		h.press(DOWN);
		assertEquals(0, item(h));
		h.fire();
		h.waitState(14);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		h.press(UP);
		h.press(Host.LEFT_SOFT);
		h.waitEnded();
	}

	@Test
	public void soundMenuSetsSoundAndTypeAndOpensTheVolume() throws Exception {
		Host h = toSoundMenu();
		Sound snd = h.canv.lGam.lSnd;
		h.press(DOWN);
		h.fire();
		// The first 5 turns sound on with type 0 and stays in the sound menu. A second 5 opens the
		// volume, state 8.
		assertTrue(snd.soundOn);
		assertEquals(0, h.game("soundType"));
		h.fire();
		h.waitState(8);
		h.press(Host.RIGHT_SOFT);
		h.waitState(7);
		h.press(UP);
		assertEquals(2, item(h));
		h.fire();
		// Picking item 2 switches to type 1 without leaving the menu.
		assertEquals(1, h.game("soundType"));
		assertEquals(7, h.state());
		h.fire();
		h.waitState(8);
		h.press(Host.RIGHT_SOFT);
		h.waitState(7);
		h.fire();
		assertFalse(snd.soundOn);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
	}

	@Test
	public void volumeStepsByTenWithinBoundsAndFiveWraps() throws Exception {
		Host h = toSoundMenu();
		Sound snd = h.canv.lGam.lSnd;
		h.press(DOWN);
		h.fire();
		h.fire();
		h.waitState(8);
		assertEquals(50, snd.soundVol);
		h.press(RIGHT);
		assertEquals(60, snd.soundVol);
		for (int i = 0; i < 5; i++)
			h.press(RIGHT);
		// The volume opened at 50, and five more steps from 60 stop at 100 rather than going past
		// it.
		assertEquals(100, snd.soundVol);
		h.fire();
		// At 100, 5 wraps to 0 and then adds 10 again. 4 stops at 0.
		assertEquals(0, snd.soundVol);
		h.fire();
		assertEquals(10, snd.soundVol);
		h.press(LEFT);
		h.press(LEFT);
		assertEquals(0, snd.soundVol);
		h.press(Host.RIGHT_SOFT);
		h.waitState(7);
	}

	@Test
	public void savedOptionsComeBackAtTheNextStart() throws Exception {
		// A fresh home folder leaves the file record store with no earlier record.
		System.setProperty("user.home", Files.createTempDirectory("galmenix").toString());
		Host h = Host.start("file");
		h.waitState(4);
		h.fire();
		h.waitState(5);
		h.press(RIGHT);
		h.fire();
		h.waitState(6);
		h.press(DOWN);
		h.fire();
		h.waitState(7);
		h.press(UP);
		h.fire();
		h.fire();
		h.waitState(8);
		// 4 lowers the volume from 50 to 40 before leaving.
		h.press(LEFT);
		h.press(Host.RIGHT_SOFT);
		h.waitState(7);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
		// leaving the sound menu again saves over the same record
		while (item(h) != 1)
			h.press(DOWN);
		h.fire();
		h.waitState(7);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);

		h = Host.start("file");
		h.waitState(4);
		Sound snd = h.canv.lGam.lSnd;
		// At the language wheel the saved options are not yet applied. By the sound prompt, sound
		// is back on, with type 1 and volume 40.
		assertFalse(snd.soundOn);
		h.fire();
		h.waitState(5);
		assertTrue(snd.soundOn);
		assertEquals(1, h.game("soundType"));
		assertEquals(40, snd.soundVol);
		RecordStore store = RecordStore.openRecordStore("galmenix", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void helpScrollsByItselfAndCreditsCarryTheVersion() throws Exception {
		Host h = Host.toMenu();
		h.press(DOWN);
		h.press(DOWN);
		h.fire();
		h.waitState(9);
		String[] lines = (String[]) h.game("locString");
		assertEquals("How to play", lines[0]);
		// The help text wraps into more than 8 lines.
		assertTrue(h.canv.lGam.lSer.lastNLineRead > 8);
		int first = ((Integer) h.game("firstLine")).intValue();
		// Left alone for 3 s, the first shown line advances. Holding 2 scrolls back, and holding 8
		// moves on by more than one line.
		Thread.sleep(3000);
		int later = ((Integer) h.game("firstLine")).intValue();
		assertTrue(later > first);
		h.hold(UP, 3000);
		int back = ((Integer) h.game("firstLine")).intValue();
		assertTrue(back < later);
		h.hold(DOWN, 3000);
		assertTrue(((Integer) h.game("firstLine")).intValue() > back + 1);
		h.fire();
		h.waitState(6);
		h.press(DOWN);
		h.fire();
		h.waitState(9);
		// Item 3 opens the credits, whose third line carries the version.
		assertEquals("Version 1.0.0", ((String[]) h.game("locString"))[2]);
		h.press(Host.RIGHT_SOFT);
		h.waitState(6);
	}
}
