/*
 * Builds run lists by hand in the format CustomField reads and checks its layout: Hebrew wrapped
 * into right-aligned lines, links and the back button found where they are drawn, offsets and
 * pixel positions mapping to the same line, and lists joined into one.
 */
package org.fensalin.ChumashTargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFieldTest {
	/**
	 * Bytes in the 0xE0-0xFA range, which MyFont draws as Hebrew letters, in words split by single
	 * spaces, ending in a space.
	 */
	private static final String WORDS = "\u00e0\u00e1\u00e2 \u00e3\u00e4 \u00e5\u00e6\u00e7\u00e8 \u00e9 \u00eb\u00ec\u00ee\u00f0 ";
	private Reader reader;

	@Before
	public void start() {
		reader = Robolectric.buildActivity(JewishBook.class).setup().get().reader;
	}

	// a run: flag, for a link its id, the text bytes, 0
	private static void run(ByteArrayOutputStream out, int flag, int id, String text) {
		out.write(flag);
		// 0x40 is the link flag; the id goes high byte first, as layout reads it.
		if ((flag & 0x40) != 0) {
			out.write(id >> 8);
			out.write(id & 0xFF);
		}
		// ISO-8859-1 turns each char into exactly one byte of the same value.
		out.writeBytes(text.getBytes(StandardCharsets.ISO_8859_1));
		out.write(0);
	}

	private static byte[] runs(int flag, int id, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(out, flag, id, text);
		return out.toByteArray();
	}

	@Test
	public void hebrewWrapsIntoRightAlignedLines() {
		// bookInfoFlag 1 sets Hebrew; the field is 150 pixels wide at x 0.
		CustomField fld = new CustomField(reader, 0, 0, 150, 1);
		fld.setTextStr(runs(0x01, 0, WORDS.trim()));
		int oneLine = fld.fldHeightAll;
		fld.setTextStr(runs(0x01, 0, (WORDS + WORDS + WORDS).trim()));
		assertTrue(fld.linesCount > 3);
		assertTrue(fld.fldHeightAll > oneLine);
		// every line ends at the right edge, and the lines read back the words in order
		StringBuilder read = new StringBuilder();
		int height = 0;
		for (int i = 0; i < fld.linesCount; i++) {
			tv1LineType line = fld.lines[i];
			// Hebrew lines are placed at fldX + fldWidth - width, so with fldX 0 each ends at 150.
			assertEquals(150, line.left + line.pixelWidth);
			assertTrue(line.left >= 0);
			height += line.pixelHeight;
			// Each line's bytes are in visual order; reversed they read logically, and the spaces
			// dropped at breaks are put back as one space.
			String visual = new String(fld.buffer, line.offset, line.len, StandardCharsets.ISO_8859_1);
			read.append(i > 0 ? " " : "").append(new StringBuilder(visual).reverse());
		}
		assertEquals(height, fld.fldHeightAll);
		// The stored text is visual, so the expected words are the whole text reversed and
		// trimmed.
		assertEquals(new StringBuilder(WORDS + WORDS + WORDS).reverse().toString().trim(), read.toString());
	}

	@Test
	public void linksAndTheBackButtonAreFoundWhereDrawn() {
		CustomField fld = new CustomField(reader, 0, 0, 300, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(out, 0x01, 0, "\u00e0\u00e1");
		run(out, 0x41, 0x0102, "\u00e2\u00e3");
		// Set before setTextStr, which copies it into showBack for the layout.
		fld.href_allow_back = true;
		fld.setTextStr(out.toByteArray());
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// Drawing at posY 0 records the scroll position that CustomFldIsButton measures from.
		fld.drawField(new Canvas(bitmap), 0, 200);
		// lines of 22 pixels: "<<" at the left, the text, then the link at the right
		assertEquals(0x3FFF, fld.CustomFldIsButton(2, 10));
		assertEquals(0, fld.CustomFldIsButton(2, 30));
		assertEquals(0, fld.CustomFldIsButton(298, 30));
		assertEquals(0x0102, fld.CustomFldIsButton(298, 50));
		assertEquals(0, fld.CustomFldIsButton(2, 50));
		// The link's background rectangle reaches the right edge; nothing is drawn at x 2 on its
		// line.
		assertNotEquals(0, bitmap.getPixel(299, 44));
		assertEquals(0, bitmap.getPixel(2, 50));
		// Drawn 22 pixels down, every line moves up 22, so the link now covers y 30.
		fld.drawField(new Canvas(bitmap), 22, 200);
		assertEquals(0x0102, fld.CustomFldIsButton(298, 30));
		assertEquals(0, fld.CustomFldIsButton(298, 50));
	}

	@Test
	public void offsetAndPositionMapToTheSameLine() {
		CustomField fld = new CustomField(reader, 0, 0, 150, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x81 adds a zero-length paragraph-end line after the run; 0x02 is the small font.
		run(out, 0x81, 0, WORDS + WORDS);
		run(out, 0x02, 0, WORDS);
		fld.setTextStr(out.toByteArray());
		int top = 0;
		for (int i = 0; i < fld.linesCount; i++) {
			// Both the first and the last pixel of each line map to an offset and back to that
			// line's top.
			assertEquals(top, fld.CustomFldOffsetToPos(fld.CustomFldPosToOffset(top)));
			assertEquals(top, fld.CustomFldOffsetToPos(fld.CustomFldPosToOffset(top + fld.lines[i].pixelHeight - 1)));
			top += fld.lines[i].pixelHeight;
		}
	}

	@Test
	public void textsJoinIntoOneList() {
		byte[] a = runs(0x01, 0, "a");
		byte[] link = runs(0x41, 0x0007, "b");
		byte[] c = runs(0x02, 0, "c");
		// Flag, two id bytes, one letter and the closing 0 make 5.
		assertEquals(5, CustomField.StrLen(link, 0));
		assertEquals(0, CustomField.StrLen(new byte[0], 0));
		byte[] joined = CustomField.strcpy_3(a, link, c);
		// 3 + 5 + 3 bytes of runs plus the list's final 0.
		assertEquals(12, joined.length);
		assertEquals(11, CustomField.StrLen(joined, 0));
		byte[] withEmpty = new byte[12];
		// Copying an empty list adds nothing, so joined lands at 0 and ends at 11.
		assertEquals(11, CustomField.copy(withEmpty, CustomField.copy(withEmpty, 0, new byte[0]), joined));
		// Flag 0 is English; each one-letter run fits on one line, and the second line is the
		// link.
		CustomField fld = new CustomField(reader, 0, 0, 300, 0);
		fld.setTextStr(joined);
		assertEquals(3, fld.linesCount);
		assertEquals(7, fld.lines[1].id);
	}
}
