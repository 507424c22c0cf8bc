/*
 * Runs against the packaged assets: the main section's header, the decoding of every section and
 * of the contents, how a Tehillim day lesson and a holiday guide find their resources, and how
 * MyFont measures a run of letters.
 */
package org.fensalin.ChumashTargum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
	private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

	@Test
	public void mainSectionIsTheWeeklyPortionBook() {
		MyResources resources = new MyResources();
		// 0 means asset "0" was read; the top byte 0x0C is one of the date-driven types, so
		// useRandom is false.
		assertEquals(0, resources.init(assets));
		assertEquals(0x0C000009, MyResources.book_info_flag);
		assertEquals(61, resources.number_of_resources);
		assertTrue(MyResources.isDateDriven);
		assertTrue(!MyResources.useRandom);
	}

	@Test
	public void sectionsAndContentsDecode() {
		new MyResources().init(assets);
		UnCompress unCompress = new UnCompress();
		for (int n = 1; n <= 61; n++)
			assertNotNull("section " + n, unCompress.UnCompressStrFromResource(assets, n));
		// Only 61 sections exist, so resource 62 yields null.
		assertNull(unCompress.UnCompressStrFromResource(assets, 62));

		// section 2: its name, Noach, large bold with a paragraph end, in visual order
		byte[] noach = unCompress.UnCompressStrFromResource(assets, 2);
		// 0x8C is 0x80 paragraph end, 0x08 bold and 0x04 large; two text bytes follow, then the
		// run's 0 and the list's 0.
		assertArrayEquals(new byte[] { (byte) 0x8C, (byte) 0xE7, (byte) 0xF0, 0, 0 }, Arrays.copyOf(noach, 5));

		// the contents: the node of Bereshit, then section 1 under it
		byte[] toc = unCompress.UnCompressStrFromResource(assets, 0xFFFF);
		assertArrayEquals(new byte[] { 0x01, (byte) 0x80, (byte) 0x84, 0 }, Arrays.copyOf(toc, 4));
		assertArrayEquals(new byte[] { 0x01, 0x00, 0x01, 0x01 }, Arrays.copyOfRange(toc, 11, 15));

		// a Tehillim day lesson: day 1 is resources 1-9 in one list
		int length = 1;
		// length starts at 1 for the single closing 0, since StrLen leaves it out, as strcpy_3
		// does.
		for (int n = 1; n <= 9; n++)
			length += CustomField.StrLen(unCompress.UnCompressStrFromResource(assets, n), 0);
		assertEquals(length, new Tehillim().UnCompressStrFromResourceWithAd(assets, unCompress, Tehillim.LESSON_IS_DAY | 1).length);

		// a holiday guide keeps one resource in each file: resource 2 is the first string of file 2
		byte[] second = unCompress.UnCompressStrFromResource(assets, 31);
		// The static flag is changed only after section 31 has been read under the main section's
		// flag.
		MyResources.book_info_flag = 0x00020000;
		assertArrayEquals(second, unCompress.UnCompressStrFromResource(assets, 2));
	}

	@Test
	public void advanceStopsAtTheWidthAndAtAZero() {
		MyFont font = new MyFont(assets, 2);
		assertEquals(20, font.height);
		// All letters are the same, so each has the same width, and a 0 sits at index 4.
		char[] s = { 0xE0, 0xE0, 0xE0, 0xE0, 0, 0xE0 };
		font.hebGetAdvance(s, 0, 1, 1000);
		int one = font.advanceWidth;
		// A width of two and a half letters fits two, and their width is within a pixel of twice
		// one.
		font.hebGetAdvance(s, 0, s.length, one * 5 / 2);
		assertEquals(2, font.advanceLen);
		assertEquals(2 * one, font.advanceWidth, 1);
		// From index 1, the 0 at index 4 stops the count at 3 even though len reaches past it.
		font.hebGetAdvance(s, 1, s.length - 1, 1000);
		assertEquals(3, font.advanceLen);
	}
}
