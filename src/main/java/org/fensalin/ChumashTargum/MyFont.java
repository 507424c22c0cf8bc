package org.fensalin.ChumashTargum;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;

// a font of the book: asset "font"+id holds its pixel height, ratio and bold
public class MyFont extends Paint {
	public int height;
	public int ratio;
	public int advanceWidth;
	public int advanceLen;

	public MyFont(AssetManager assets, int id) {
		byte[] b = util.readFile(assets, "font" + id);
		// A missing or short asset leaves height and ratio at 0 and the paint at its defaults.
		if (b == null || b.length < 3)
			return;
		height = b[0] & 0xFF;
		ratio = b[1] & 0xFF;
		setFakeBoldText(b[2] != 0);
		setTextSize(height);
		setAntiAlias(true);
	}

	// the text bytes 0xE0-0xFA are the Hebrew letters
	private static char glyph(char c) {
		return (c >= 0xE0 && c <= 0xFA) ? (char) (c - 0xE0 + 0x05D0) : c;
	}

	// how many characters from ofs fit into maxWidth, and their width
	public void hebGetAdvance(char[] s, int ofs, int len, int maxWidth) {
		float width = 0;
		int n = 0;
		for (; n < len && s[ofs + n] != 0; n++) {
			float w = measureText(String.valueOf(glyph(s[ofs + n])));
			// A character that exactly reaches maxWidth still fits.
			if (width + w > maxWidth)
				break;
			width += w;
		}
		advanceLen = n;
		advanceWidth = (int) Math.ceil(width);
	}

	// draws the characters left to right, y being the top of the line
	public void drawTextHeb(int x, int y, char[] s, int ofs, int len, Canvas c) {
		float left = x;
		float baseline = y + height - descent();
		// Drawing glyph by glyph keeps the widths hebGetAdvance measured and the stored visual
		// order.
		for (int i = ofs; i < ofs + len; i++) {
			String g = String.valueOf(glyph(s[i]));
			c.drawText(g, left, baseline, this);
			left += measureText(g);
		}
	}
}
