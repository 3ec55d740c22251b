package GalmeNix;

import static org.junit.Assert.assertEquals;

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
		assertEquals("Go", h.message(1));
		assertEquals("Pick", h.message(5));
	}
}
