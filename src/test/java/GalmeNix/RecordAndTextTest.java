/*
 * Checks three helpers outside play: packing ints into the option record and reading them back,
 * wrapping help text to a pixel width, and reading and replacing a 64-colour palette.
 */
package GalmeNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RecordAndTextTest {

	@Test
	public void optionRecordIsLittleEndianAndReadsBackEveryByte() {
		Game g = new Game();
		byte[] record = new byte[12];
		// addIntToRecord writes the low byte first and returns the next offset. So 0x01020380
		// becomes 0x80, 3, 2, 1, and 4 is returned.
		assertEquals(4, g.addIntToRecord(0x01020380, record, 0));
		assertArrayEquals(new byte[] { (byte) 0x80, 3, 2, 1 }, Arrays.copyOf(record, 4));
		assertEquals(8, g.addIntToRecord(-2, record, 4));
		g.addIntToRecord(100, record, 8);
		// extractIntFromRecord reads from gameLoaderIndex onward and advances it. Resetting it to
		// 0 lets the three values come back in order.
		g.gameLoaderIndex = 0;
		assertEquals(0x01020380, g.extractIntFromRecord(record));
		assertEquals(-2, g.extractIntFromRecord(record));
		assertEquals(100, g.extractIntFromRecord(record));
	}

	@Test
	public void wideLinesBreakAfterASpaceOrFullStopAndKeepEveryCharacter() throws Exception {
		Host.start("memory"); // the host's fonts
		Serv s = new Serv();
		s.createFont(0, Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String[] whole = new String[20];
		// A limit of 10000 leaves lines unbroken, giving the count that the 100-pixel split must
		// exceed.
		s.initStrings("/help01.txt", -1, -1, whole, 0, 10000);
		int lines = s.lastNLineRead;
		String[] split = new String[100];
		s.initStrings("/help01.txt", -1, -1, split, 0, 100);
		assertTrue(s.lastNLineRead > lines);
		StringBuffer a = new StringBuffer(), b = new StringBuffer();
		for (int i = 0; i < lines; i++)
			a.append(whole[i]);
		for (int i = 0; i < s.lastNLineRead; i++) {
			assertTrue(split[i], s.textWidth(split[i].trim()) <= 100);
			b.append(split[i]);
		}
		// Joined together, the split lines equal the unsplit ones, so breaking drops no character.
		// A broken line keeps its trailing space.
		assertEquals(a.toString(), b.toString());
		assertTrue(split[2].startsWith("Four bubbles") && split[2].endsWith(" "));
		// a word wider than the limit gives one character
		assertEquals("P", s.subLimitSize("Parachute", 1));
	}

	@Test
	public void aPaletteOfSixtyFourColoursIsReadAndReplaced() throws Exception {
		Host.start("memory"); // the host's images
		Serv s = new Serv();
		byte[] pal = new byte[64 * 3];
		s.loadPalette("/palette64.png", pal);
		// entry i is (4i, 255 - 4i, i), and every pixel is entry 5
		assertArrayEquals(new byte[] { 20, (byte) 235, 5 }, Arrays.copyOfRange(pal, 15, 18));
		assertEquals(63, pal[191]); // the last of the 64 entries
		pal[15] = 0x12;
		pal[16] = 0x34;
		pal[17] = 0x56;
		Image img = s.loadBob("/palette64.png", pal, Serv.LOADBOB_MODIFYPAL);
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, 3, 3, 1, 1);
		// Loading with the changed table draws the pixel in the new colour. The mask drops the
		// alpha.
		assertEquals(0x123456, rgb[0] & 0xFFFFFF);
	}
}
