/*
 * Checks start-up: the intro and splash lead to the language wheel, and turning the wheel picks
 * another language whose messages are then loaded.
 */
package GalmeNix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheLanguageWheelThroughIntroAndSplash() throws Exception {
		Host h = Host.start("memory");
		h.waitState(2);
		h.waitState(3);
		h.waitState(4);
		assertEquals(2, h.canv.lGam.lSer.numOfLang);
		Thread.sleep(300);
		// With two languages, the wheel settles on the first.
		assertEquals(1, h.canv.lGam.lSer.currLang);
	}

	@Test
	public void turningTheWheelChoosesTheSecondLanguage() throws Exception {
		Host h = Host.toLanguage();
		h.press(Canvas.KEY_NUM6);
		long end = System.currentTimeMillis() + 15000;
		while (h.canv.lGam.lSer.currLang != 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(2, h.canv.lGam.lSer.currLang);
		h.fire();
		h.waitState(5);
		// The messages now come from the second language.
		assertEquals("Go", h.message(1));
		assertEquals("Pick", h.message(5));
		// the last line, with no line break after it
		assertEquals("to go on", h.message(34));
	}

	@Test
	public void withFourLanguagesATurnMovesTheWheelByOneFlag() throws Exception {
		File dir = new File(StartTest.class.getResource("/menu02.txt").toURI()).getParentFile();
		File[] more = { new File(dir, "menu03.txt"), new File(dir, "menu04.txt") };
		try {
			// Copying the second language file into two more beside it on the class path gives
			// four languages.
			for (int i = 0; i < more.length; i++)
				Files.copy(new File(dir, "menu02.txt").toPath(), more[i].toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			Host h = Host.toLanguage();
			assertEquals(4, h.canv.lGam.lSer.numOfLang);
			h.press(Canvas.KEY_NUM6);
			long end = System.currentTimeMillis() + 15000;
			while (((Integer) h.game("incr")).intValue() != 0 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertEquals(0, h.game("incr"));
			// Once incr is back to 0, one turn with 6 from language 1 has landed on 4, wrapping
			// downward, a direction two languages cannot show.
			assertEquals(4, h.canv.lGam.lSer.currLang);
		} finally {
			// The copies are removed so that later starts again find two languages.
			for (int i = 0; i < more.length; i++)
				more[i].delete();
		}
	}
}
