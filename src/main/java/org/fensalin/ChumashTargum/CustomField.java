package org.fensalin.ChumashTargum;

import android.graphics.Canvas;

import java.util.Arrays;

// the field that lays out, draws and links the text of a section:
// a list of runs, each a flag byte, for a link two id bytes, the text and a 0
public class CustomField {
	/**
	 * Large is tested before small, so a run with both bits is large. Small has no bold font.
	 */
	private static final int CUSTOM_FIELD_LINES_FONT_SMALL = 0x02;
	private static final int CUSTOM_FIELD_LINES_FONT_LARGE = 0x04;
	private static final int CUSTOM_FIELD_LINES_FONT_BOLD = 0x08;
	private static final int CUSTOM_FIELD_LINES_LINK = 0x40;
	private static final int CUSTOM_FIELD_LINES_END_OF_PARAGRAPH = 0x80;
	/**
	 * The id of the "<<" back line. It fits in the two id bytes of a link.
	 */
	static final int CUSTOM_FIELD_BACK_ID = 0x3FFF;

	private Reader reader;
	private boolean hebrew;
	private int fldX;
	private int fldY;
	private char[] text;
	private boolean showBack;
	/**
	 * Only lines[0, linesCount) are valid. Slots beyond keep old lines after a new layout.
	 */
	tv1LineType[] lines = new tv1LineType[0];

	MyFont font;
	byte[] buffer;
	int fldWidth;
	int fldHeightAll;
	int linesCount;
	int topOfScreenLine;
	boolean href_allow_back;

	public CustomField(Reader reader, int x, int y, int width, int bookInfoFlag) {
		this.reader = reader;
		// Bit 0 of the book flag selects Hebrew fonts and right-aligned lines.
		hebrew = (bookInfoFlag & 0x1) != 0;
		font = hebrew ? reader.fontHebDefault : reader.fontEngDefault;
		fldX = x;
		fldY = y;
		fldWidth = width;
	}

	public void setTextStr(byte[] str) {
		buffer = str;
		// Read once per text, so a later change to href_allow_back waits for the next setTextStr.
		showBack = href_allow_back;
		layout();
	}

	public void sizeChanged(int x, int y, int width) {
		fldX = x;
		fldY = y;
		fldWidth = width;
		// Wrapping depends on the width, so every size change lays the text out again.
		layout();
	}

	private MyFont fontOf(int flag) {
		boolean bold = (flag & CUSTOM_FIELD_LINES_FONT_BOLD) != 0;
		if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0)
			return hebrew ? (bold ? reader.fontHebLargeBold : reader.fontHebLarge)
					: (bold ? reader.fontEngLargeBold : reader.fontEngLarge);
		if ((flag & CUSTOM_FIELD_LINES_FONT_SMALL) != 0)
			return hebrew ? reader.fontHebSmall : reader.fontEngSmall;
		return hebrew ? (bold ? reader.fontHebBold : reader.fontHebDefault)
				: (bold ? reader.fontEngBold : reader.fontEngDefault);
	}

	private void addLine(int flag, int id, int offset, int len, int left, int width, int height) {
		if (linesCount == lines.length)
			lines = Arrays.copyOf(lines, linesCount * 2 + 16);
		tv1LineType l = lines[linesCount++] = new tv1LineType();
		l.flag = flag;
		l.id = id;
		l.offset = offset;
		l.len = len;
		l.left = left;
		l.pixelWidth = width;
		l.pixelHeight = height;
		// fldHeightAll stays the sum of pixelHeight over the valid lines, which scrolling relies
		// on.
		fldHeightAll += height;
	}

	private void layout() {
		linesCount = 0;
		fldHeightAll = 0;
		if (buffer == null)
			return;
		// the text as characters, with the "<<" of the back button after it
		int n = buffer.length;
		// n text bytes, then '<' at n and n + 1, with n + 2 left 0.
		text = new char[n + 3];
		for (int i = 0; i < n; i++)
			text[i] = (char) (buffer[i] & 0xFF);
		text[n] = text[n + 1] = '<';
		if (showBack) {
			font.hebGetAdvance(text, n, 2, fldWidth);
			// The back line comes first, at offset n, so no text offset below n ever maps to it.
			addLine(CUSTOM_FIELD_LINES_LINK, CUSTOM_FIELD_BACK_ID, n, 2, fldX, font.advanceWidth,
					font.height + 2 * font.ratio);
		}
		int i = 0;
		while (i < n && buffer[i] != 0) {
			int flag = buffer[i++] & 0xFF;
			int id = 0;
			if ((flag & CUSTOM_FIELD_LINES_LINK) != 0) {
				// Big-endian: bytes 0x01 0x02 give id 0x0102.
				id = ((buffer[i] & 0xFF) << 8) | (buffer[i + 1] & 0xFF);
				i += 2;
			}
			int begin = i;
			while (i < n && buffer[i] != 0)
				i++;
			MyFont f = fontOf(flag);
			int height = f.height + 2 * f.ratio;
			layoutRun(f, flag, id, begin, i, height);
			if ((flag & CUSTOM_FIELD_LINES_END_OF_PARAGRAPH) != 0)
				addLine(flag, 0, i, 0, fldX, 0, height);
			i++;
		}
	}

	// wraps the run text[begin, end) at spaces; Hebrew is stored in visual order,
	// so it is wrapped on a reversed copy and each line drawn from the stored bytes
	private void layoutRun(MyFont f, int flag, int id, int begin, int end, int height) {
		int len = end - begin;
		// The extra slot stays 0 and ends every scan of s.
		char[] s = new char[len + 1];
		for (int k = 0; k < len; k++)
			s[k] = text[hebrew ? end - 1 - k : begin + k];
		int pl = 0;
		while (true) {
			while (s[pl] == ' ')
				pl++;
			if (s[pl] == 0)
				break;
			f.hebGetAdvance(s, pl, len - pl, fldWidth);
			// At least one character per line, so a character wider than the field cannot stall
			// the loop.
			int adv = Math.max(f.advanceLen, 1);
			if (s[pl + adv] != 0 && s[pl + adv] != ' ') {
				// a word would be cut: break at the last space
				int k = adv - 1;
				while (k > 0 && s[pl + k] != ' ')
					k--;
				// A word with no space before it on the line is cut where it stops fitting.
				if (k > 0)
					adv = k;
			}
			f.hebGetAdvance(s, pl, adv, Integer.MAX_VALUE);
			int width = f.advanceWidth;
			// Example: run text[10, 20), pl 0, adv 4: Hebrew takes text[16, 20), English text[10,
			// 14).
			addLine(flag, id, hebrew ? end - pl - adv : begin + pl, adv,
					hebrew ? fldX + fldWidth - width : fldX, width, height);
			pl += adv;
		}
	}

	public void drawField(Canvas c, int posY, int height) {
		// Kept so CustomFldIsButton hit-tests against the last drawn scroll position.
		topOfScreenLine = posY;
		c.save();
		c.clipRect(fldX, fldY, fldX + fldWidth, fldY + height);
		int y = fldY - posY;
		for (int i = 0; i < linesCount && y < fldY + height; i++) {
			tv1LineType l = lines[i];
			if (y + l.pixelHeight > fldY && l.len > 0) {
				MyFont f = fontOf(l.flag);
				if (l.id != 0) {
					// The paint is shared, so the colour is set again for every line.
					f.setColor(0xFFDDE6FF);
					c.drawRect(l.left, y, l.left + l.pixelWidth, y + l.pixelHeight, f);
					f.setColor(0xFF0000FF);
				} else
					f.setColor(0xFF000000);
				f.drawTextHeb(l.left, y + f.ratio, text, l.offset, l.len, c);
			}
			y += l.pixelHeight;
		}
		c.restore();
	}

	// the id of the link drawn at (x, y) of the view, 0 where there is none
	public int CustomFldIsButton(int x, int y) {
		int top = fldY - topOfScreenLine;
		for (int i = 0; i < linesCount; i++) {
			tv1LineType l = lines[i];
			if (y >= top && y < top + l.pixelHeight && x >= l.left && x < l.left + l.pixelWidth)
				return l.id;
			top += l.pixelHeight;
		}
		return 0;
	}

	// the byte offset of the line at a pixel position of the text
	public int CustomFldPosToOffset(int pos) {
		int top = 0;
		for (int i = 0; i < linesCount; i++) {
			tv1LineType l = lines[i];
			top += l.pixelHeight;
			if (pos < top)
				return (hebrew && l.len > 0) ? l.offset + l.len - 1 : l.offset;
		}
		return 0;
	}

	// the pixel position of the line that holds a byte offset
	public int CustomFldOffsetToPos(int offset) {
		int top = 0;
		for (int i = 0; i < linesCount; i++) {
			tv1LineType l = lines[i];
			// A 0-length line still matches its own offset, the closing 0 of its run.
			if (offset >= l.offset && offset < l.offset + Math.max(l.len, 1))
				return top;
			top += l.pixelHeight;
		}
		return 0;
	}

	// the length of the runs from ofs to the end of the list, without its closing 0
	public static int StrLen(byte[] s, int ofs) {
		int i = ofs;
		while (i < s.length && s[i] != 0) {
			if ((s[i++] & CUSTOM_FIELD_LINES_LINK) != 0)
				i += 2;
			while (i < s.length && s[i] != 0)
				i++;
			i++;
		}
		return Math.min(i, s.length) - ofs;
	}

	// copies the runs of src to dst at ofs; returns the offset after them
	public static int copy(byte[] dst, int ofs, byte[] src) {
		int len = StrLen(src, 0);
		// dst must have room. The list's final 0 is not copied; a fresh zeroed array supplies it.
		System.arraycopy(src, 0, dst, ofs, len);
		return ofs + len;
	}

	// the runs of a, b and c as one list
	public static byte[] strcpy_3(byte[] a, byte[] b, byte[] c) {
		// Example: runs of 3, 5 and 3 bytes plus the closing 0 give 12.
		byte[] s = new byte[StrLen(a, 0) + StrLen(b, 0) + StrLen(c, 0) + 1];
		copy(s, copy(s, copy(s, 0, a), b), c);
		return s;
	}
}
