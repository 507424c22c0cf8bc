/*
 * Lays out and draws a scrollable, collapsible outline of text entries read from a packed char
 * buffer. setTextStr walks the buffer's records and word-wraps each string to the view width using
 * the font's advance measurement. It fills tv1Lines with one entry per screen line and ends the
 * array with a line whose flag is 0. Whether a line is shown lives in its flag bits, so
 * markVisibleID must run after any change to keep lineVisibleID in step for scrolling. select,
 * tvScroll, setActive and makeIDVisible change which line is active or shown, and paint draws from
 * topOfScreenLine with the active entry highlighted.
 */
package org.fensalin.ChumashTargum;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class TreeView extends Canvas {
	/**
	 * Offsets inside one buffer record: id low and high chars, a flag char, an indent count, then
	 * a zero-terminated string. The next record starts right after that terminator, and a flag
	 * char of 0 ends the list.
	 */
	private static final int tv1Str_idHi = 0x01;
	private static final int tv1Str_idLo = 0x00;
	private static final int tv1Str_flag = 0x02;
	private static final int tv1Str_indent = 0x03;
	private static final int tv1Str_str = 0x04;

	/**
	 * The low flag bits pick the font; layout and drawing switch fonts only when these bits
	 * change.
	 */
	private static final char CUSTOM_FIELD_LINES_FONT_MASK = 0x1F; 
	private static final char CUSTOM_FIELD_LINES_FONT_REGULAR = 0x01; 
	private static final int CUSTOM_FIELD_LINES_FONT_TINY = 2; 
	private static final char CUSTOM_FIELD_LINES_FONT_SMALL = 0x02; 
	private static final char CUSTOM_FIELD_LINES_FONT_LARGE = 0x04;
	
	private static final int CUSTOM_FIELD_SET_FONT_COLOR = 0x0100;
	private static final int CUSTOM_FIELD_SET_FONT_FORCE_BLUE = 0x0200;
	
	private static final int FLAG_TREE_VIEW_HEBREW_SUPPORT		= 0x0008;

	private static final int CUSTOM_FLD_ERR_NO_HANDLE = -1;
	private static final int CUSTOM_FLD_ERR_INVALID_MEMORY = -4;
	private static final int CUSTOM_FLD_ERR_NO_MEMORY = -2;
	private static final int CUSTOM_FLD_OK_NO_HANDLE = 2;

	/**
	 * These bits share the flag char with the font bits: the first marks a tree node as expanded,
	 * the second marks a line as shown.
	 */
	private static final int TREE_VIEW1_FLAG_TREE_IS_VISIBLE = 0x0040;
	private static final int TREE_VIEW1_LINES_IS_VISIBLE = 0x0080;

	private static final int TREEVIEW_DEFAULT_NUMBER_OF_LINES = 128;

	/**
	 * An id with this bit set is a tree node that expands or collapses on select; the low 14 bits
	 * are the id that is matched or passed on.
	 */
	static final int TREE_VIEW1_ID_TREE = 0x8000;
	private static final int TREE_VIEW1_ID_MASK = 0x3fff;


	private int linesAllocated;

	/**
	 * Number of lines that carry the shown bit, kept in step by setTextStr, makeVisible and
	 * expandContractTree.
	 */
	public int linesCount;
	public int lineActive;
	/**
	 * Active index saved by setActive; drawField highlights its entry in cyan when it differs from
	 * the active one.
	 */
	private int lineActiveFld;
	/**
	 * Total number of laid-out lines; the terminating zero-flag slot sits at this index.
	 */
	public int numberOfLineSt;
	public int linesVisible;
	/**
	 * Number of shown lines scrolled above the view, so the line whose lineVisibleID is
	 * topOfScreenLine + 1 is drawn first.
	 */
	public int topOfScreenLine;
	/**
	 * topOfScreenLine value that puts the last shown line at the bottom of the view, set by
	 * getBottomLine.
	 */
	public int lineNumberOfBottom;
	/**
	 * Index of the last line examined by the latest drawField; makeActiveVisible uses it to decide
	 * whether to scroll down.
	 */
	public int lastVisibleLine;
	
	private char[] buffer;
	tv1LineType[] tv1Lines;

	MyFont font;

	Reader mainScreen;
	int tvX;
	int tvY;
	int tvWidth;
	int tvHeight;

	public TreeView(Reader mainScreen, int width, int height) {
		this.mainScreen = mainScreen;
		this.tvX = 0;
		this.tvY = 0;
		this.tvWidth = width;
		this.tvHeight = height - tvY;

	}
	
	
	public void select() {
		int lineID = tv1Lines[this.lineActive].id;

		if ((lineID & TREE_VIEW1_ID_TREE) == TREE_VIEW1_ID_TREE) {
			this.expandContractTree(this.lineActive);
		} else {
			// Plain entries pass their id without the tree bit to the reader; a line with id
			// 0x8005 is toggled instead.
			mainScreen.selectRes(lineID & TREE_VIEW1_ID_MASK);
		}
	}
	
	public void makeTopOfScreenLineActive() {
		int i;
		int target;
		target = this.topOfScreenLine + 1;
		for (i = 0; i < this.numberOfLineSt; i++) {
			if (tv1Lines[i].lineVisibleID == target) {
				break;
			}
		}
		// If no line carries that number, the active line stays unchanged.
		if (i < this.numberOfLineSt) {
			this.lineActive = i;
		}
	}


	public void makeActiveVisible() {
		// Active line above the view: scroll up so it becomes the first drawn line.
		if (tv1Lines[lineActive].lineVisibleID <= this.topOfScreenLine) {
			this.topOfScreenLine = tv1Lines[lineActive].lineVisibleID - 1;
		} else if (lineActive > 0 && lineActive >= lastVisibleLine) {
			int target;
			int i;
			// j ends as the count of consecutive lines in the active entry, which is how far the
			// view scrolls to reveal all of it.
			int j = 1;

			while (tv1Lines[lineActive].id == tv1Lines[lineActive + j].id) {
				++j;
			}

			target = this.topOfScreenLine + 1;
			for (i = 0; i < this.numberOfLineSt; i++) {
				if (tv1Lines[i].lineVisibleID == target) {
					break;
				}
			}
			// Move to the last wrapped line of the entry now at the top, so that whole entry
			// scrolls off.
			while ((i < this.numberOfLineSt - 1) && (tv1Lines[i].id == tv1Lines[i+1].id)) {
				++i;
			}
			if (i < this.numberOfLineSt) {
				while ((i < this.numberOfLineSt) && (j-- > 0)) {
					++i;
				}
				// Hidden lines have lineVisibleID 0 and cannot serve as the top line.
				while ((i < this.numberOfLineSt) && (tv1Lines[i].lineVisibleID == 0)) {
					++i;
				} 
				if (i < this.numberOfLineSt) {
					this.topOfScreenLine = tv1Lines[i].lineVisibleID - 1;						
				} 
			}
		}
	}

	public int tvScroll (int nDirection) {
		int nID;
		int lineToTake = this.lineActive;

		nID = tv1Lines[lineToTake].id;
		if (nDirection == 0) {
			nID = 0;
			if (((tv1Lines[lineToTake].flag) & TREE_VIEW1_LINES_IS_VISIBLE) == 0) {
				nDirection = lineToTake <= 0 ? 1 : -1;
			}
		}
		// nStep keeps the starting sign, because nDirection is counted down to 0 below.
		int nStep = nDirection > 0 ? 1 : -1;

		// pass same id
		while ((lineToTake >= 0) && (lineToTake < this.numberOfLineSt) &&
				(tv1Lines[lineToTake].id == nID)) {
			lineToTake += nDirection > 0 ? 1 : -1;
		}

		// go to next lineVisibleID
		while ((nDirection != 0) && (lineToTake >= 0) && (lineToTake < this.numberOfLineSt)) {
			while ((lineToTake >= 0) && (lineToTake < this.numberOfLineSt) &&
					(((tv1Lines[lineToTake].flag) & TREE_VIEW1_LINES_IS_VISIBLE) == 0)) {
				lineToTake += nDirection > 0 ? 1 : -1;
			}
			nDirection -= nDirection > 0 ? 1 : -1;
		}

		// when going backwards, move to the first line of the same id
		if (nStep < 0) {
			while ((lineToTake > 0) && (tv1Lines[lineToTake].id == tv1Lines[lineToTake -1].id)) {
				lineToTake--;
			}
		}
		return lineToTake;
	}
	
	protected void paint(Canvas canvas) {
		Paint p = new Paint();
		
		p.setColor(Color.WHITE);
		canvas.drawRect(0, 0, tvWidth, tvHeight, p);
		
		p.setColor(Color.BLACK);
		drawField(canvas);
	}

	public void setActive(int id) {
		if (this.tv1Lines != null) {
			// makeIDVisible returns -1 when the id is 0, is not found, or there is no text.
			this.lineActive = makeIDVisible(id, true);

			if (this.lineActive < 0) {
				this.lineActive = 0;
				this.lineActive = tvScroll(0); 
			}
			// Renumber after makeIDVisible may have changed flags, then scroll so the active line
			// is on screen.
			markVisibleID();
			makeActiveVisible();
			this.lineActiveFld = this.lineActive;
		}		
	}


	/**
	 * @param canvas	when not null, the font color is set too
	 * @param flag	CUSTOM_FIELD_LINES....... and CUSTOM_FIELD_SET_FONT_....... bits
	 */
	private void setFont(Canvas canvas, int flag) {
		if (this.mainScreen != null) {
			int c;
			// Hebrew fonts get no colour here; only the English branch sets one, blue by default
			// for large lines.
			if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT) {
				if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0) {
					font = mainScreen.fontHebLargeBold;
				} else {
					font = mainScreen.fontHebNormal;
				}
			} else {
				c = Color.BLACK;
				if ((flag & CUSTOM_FIELD_LINES_FONT_LARGE) != 0) {
					font = mainScreen.fontEngLargeBold;
					c = Color.BLUE;
				} else {
					font = mainScreen.fontEngNormal;
				}
				if (canvas != null) {
					// blue only when both the color and the force-blue bits are set
					if ((flag & (CUSTOM_FIELD_SET_FONT_COLOR | CUSTOM_FIELD_SET_FONT_FORCE_BLUE))
							== (CUSTOM_FIELD_SET_FONT_COLOR | CUSTOM_FIELD_SET_FONT_FORCE_BLUE)) {
						c = Color.BLUE;
					} 
					font.setColor(c);
				}
			}
		}
	}
	
	private int reallocateLines() {
		// Grows capacity by 128 lines, keeps the existing line objects and fills each new slot
		// with a fresh object, so later code never meets a null entry.
		tv1LineType[] temp = new tv1LineType[this.linesAllocated + TREEVIEW_DEFAULT_NUMBER_OF_LINES];

		int i = 0;
		if (this.tv1Lines != null) {
			for (i = 0; i < this.linesAllocated; i++) {
				temp[i] = this.tv1Lines[i];
			}
		}
		this.tv1Lines = temp;

		this.linesAllocated += TREEVIEW_DEFAULT_NUMBER_OF_LINES;
		for (; i < this.linesAllocated; i++) {
			this.tv1Lines[i] = new tv1LineType();
		}
		return 0;
	}

	public int setTextStr (char[] buf) {

		int wStrL;
		int wStrL2;
	
		int bufPos;
		int nLineHeight;

		int pl;
		int restLen;
		int advWidth;
		int advLen;

		int nLine;
		int nLineID;

		int nFlags = 0;

		this.buffer = buf;
		this.linesCount = 0;

		this.lineNumberOfBottom = 0;
		if (this.buffer == null) {
			// A null buffer clears the counts but leaves tv1Lines as it was.
			return CUSTOM_FLD_OK_NO_HANDLE;
		}
		
		if ((this.buffer[tv1Str_flag] != 0) && (this.buffer[tv1Str_str] == 0)) {
		}
	
		if ((this.tv1Lines == null) || (this.linesAllocated == 0)) {
			if (this.reallocateLines() != 0) {
				return CUSTOM_FLD_ERR_NO_MEMORY;
			}
		}

		bufPos = 0;
		nFlags = CUSTOM_FIELD_LINES_FONT_REGULAR; // regular font is the default
		nLine = 0;

		setFont(null, nFlags);
		// Line height adds padding of twice the font ratio; height 16 and ratio 2 give 20 pixels.
		nLineHeight = (font.height + 2 * font.ratio);

		int nLastFlag = CUSTOM_FIELD_LINES_FONT_REGULAR;
		while (this.buffer[bufPos + tv1Str_flag] != 0) {

			int strBegin;
			int strLen;

			if ((this.buffer[bufPos + tv1Str_flag] & CUSTOM_FIELD_LINES_FONT_MASK) != (nLastFlag & CUSTOM_FIELD_LINES_FONT_MASK)) {
				setFont(null, this.buffer[bufPos + tv1Str_flag] & 0xff);
				nLineHeight = font.height + 2 * font.ratio;
			}

			nFlags = this.buffer[bufPos+tv1Str_flag] & 0xff;

			// Indent is 13 pixels per level, so 2 gives 26; an indent as wide as the view drops to
			// 0.
			wStrL = (this.buffer[bufPos + tv1Str_indent] & 0xff) * 13;
			if (wStrL >= tvWidth) {
				wStrL = 0;
			}

			char[] nStr = this.buffer;
			strBegin = bufPos + tv1Str_str;
			strLen = 0;
			while (this.buffer[strBegin + strLen] != 0) {
				++strLen;
			}
											 
			if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT) {
				// Hebrew text is laid out on a reversed copy of the string
				nStr = new char[strLen + 1];
				nStr[strLen] = 0;
				// Reverse copy: the string's last char lands at index 0, and the layout loop below
				// works on this reversed text.
				for (int jj = strBegin, kk = strLen - 1; this.buffer[jj] != '\0'; ++jj, --kk) {
					nStr[kk] = this.buffer[jj];
				}
				pl = 0;
			} else {
				pl = strBegin;
			}
			restLen = strLen;
			
			// Each pass emits one screen line, starting after any leading spaces.
			while (nStr[pl] != 0) {
				while (nStr[pl] == ' ') {
					++pl;
					--restLen;
				}
				
				if (nStr[pl] == 0) {
					break;
				}
				
				if (nLine >= this.linesAllocated) {
					int err = this.reallocateLines();
					if (err != 0) {
						return err;
					}
				}

				wStrL2 = tvWidth - wStrL;
				// Measures how many chars of the rest fit in the width left after the indent; the
				// results are read from font.advanceLen and font.advanceWidth.
				font.hebGetAdvance(nStr, pl, restLen, wStrL2);
				advWidth = font.advanceWidth;
				advLen = font.advanceLen;

				// break the line at the last space when a word would be cut
				if ((nStr[pl + advLen] != 0) && (nStr[pl + advLen] != ' ')) { 
					// len briefly holds the full fitting length so it can be restored if no space
					// is found.
					tv1Lines[nLine].len = advLen;
					--advLen;

					while ((advLen > 0) && (nStr[pl + advLen] != ' ')) {
						--advLen;
					}

					// No space in the fitted part, so keep the hard cut inside the word.
					if (advLen <= 0) {
						advLen = tv1Lines[nLine].len;
					} else {
						if ((nStr[pl + advLen] != 0) && (nStr[pl + advLen] != ' ')) {
							++advLen;
						}

						// Re-measure only the chars up to the space to get the shortened line's
						// pixel width.
						font.hebGetAdvance(nStr, pl, advLen, advWidth);
						advWidth = font.advanceWidth;
						advLen = font.advanceLen;
					}
				}

				if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT) {
					// Turns the position in the reversed copy back into a buffer offset. With
					// strLen 10, strBegin 4, pl 0 and advLen 6 the offset is 8, so buffer chars 8
					// to 13, the string's last six, are drawn.
					tv1Lines[nLine].offset = strLen - advLen + strBegin - pl;
				} else {
					tv1Lines[nLine].offset = pl; 
				}
				
				tv1Lines[nLine].len = advLen;

				tv1Lines[nLine].pixelWidth = advWidth;
				tv1Lines[nLine].pixelHeight = nLineHeight;
				// High char times 256 plus low char; 0x80 and 0x05 give 0x8005, a tree node with
				// id 5.
				nLineID = (this.buffer[bufPos + tv1Str_idHi] & 0xff) * 256 + (this.buffer[bufPos + tv1Str_idLo] & 0xff);
				tv1Lines[nLine].id = nLineID;

				if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT) {
					// Right-align: width 240, indent 26 and text width 100 give left 114.
					tv1Lines[nLine].left = tvX + (tvWidth - wStrL) - advWidth;
				} else {
					tv1Lines[nLine].left = tvX + wStrL;
				}
				tv1Lines[nLine].flag = nFlags;
				
				if ((nFlags & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE) {
					this.linesCount++;
				}
				pl += advLen;
				restLen -= advLen;
				
				++nLine;
			}
			// In Hebrew mode pl indexes the reversed copy, so it moves to the string's terminator
			// in the buffer. In both modes the increment then lands on the next record.
			if ((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT) {
				pl = bufPos + tv1Str_str + strLen;
			}
			pl++;
			bufPos = pl;
			
			nLastFlag = nFlags;
		}

		// keep room for the terminating line
		if (nLine >= this.linesAllocated) {
			this.reallocateLines();
		}
		// This zero flag is the sentinel that markVisibleID, makeIDVisible, expandContractTree and
		// drawField stop on.
		tv1Lines[nLine].flag = 0;
		this.numberOfLineSt = nLine;
		markVisibleID();
		getBottomLine();
		return 0;
	}


	/**
	 * Walks back from the last line and counts the shown lines that fit in the view height; hidden
	 * lines neither count nor use height. With ten shown lines of 20 pixels and a 90-pixel view,
	 * four fit, so lineNumberOfBottom becomes 6. Returns -1 without changes when nothing is laid
	 * out or shown.
	 */
	private int getBottomLine () {
		int i;
		int nHeight;
		int linesIncrement = 0;
		
		if ((this.tv1Lines == null) || 
			(this.linesCount == 0) || 
			(this.numberOfLineSt == 0)) {
			return -1;
		}
	
		nHeight = this.tvHeight;
		i = this.numberOfLineSt - 1;

		while ((i >= 0) && (nHeight >= tv1Lines[i].pixelHeight)) {
			if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == 0) {
				--linesIncrement;
			} else {
				nHeight -= tv1Lines[i].pixelHeight;
			}
			--i;
			linesIncrement++;
		}
		if (nHeight < 0) {
			--linesIncrement;
		}
		
		this.lineNumberOfBottom = this.linesCount - linesIncrement;
		return this.lineNumberOfBottom;
	}


	private void drawBullet (Canvas canvas, int i, int y) {
	}

	private void markVisibleID() {
		int i = 0;
		int id = 1;
		
		while (this.tv1Lines[i].flag != 0) {
			if ((this.tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE) {
				this.tv1Lines[i].lineVisibleID = id++;
			} else {
				this.tv1Lines[i].lineVisibleID = 0;
			}
			++i;
		}
	}
	
	/**
	 * Sets the shown bit on the run of consecutive lines sharing line i's id, walking in steps of
	 * j (1 forward, -1 back). Each newly shown line raises linesCount, and a newly shown tree node
	 * is marked collapsed.
	 */
	private void makeVisible(int i, int j) {
		int id;

		id = this.tv1Lines[i].id;
		while ((i >= 0) && (this.tv1Lines[i].flag != 0) && (id == this.tv1Lines[i].id)) {

			if ((this.tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) != TREE_VIEW1_LINES_IS_VISIBLE) {
				this.tv1Lines[i].flag |= TREE_VIEW1_LINES_IS_VISIBLE;

				this.linesCount++;
				if ((this.tv1Lines[i].id & TREE_VIEW1_ID_TREE) == TREE_VIEW1_ID_TREE) {
					this.tv1Lines[i].flag &= ~TREE_VIEW1_FLAG_TREE_IS_VISIBLE;
				}
			}
			i += j;
		}
	}
	
	/**
	 * Distance from the edge where reading starts. In Hebrew mode it is the gap between the view's
	 * right edge and the line's right end: tvX 0, width 240, left 114 and width 100 give 26,
	 * matching the indent. Otherwise it is the left coordinate.
	 */
	private int LOGICAL_LEFT(int i) {
		return((MyResources.book_info_flag & FLAG_TREE_VIEW_HEBREW_SUPPORT) == FLAG_TREE_VIEW_HEBREW_SUPPORT ? 	
				(this.tvX + this.tvWidth) - (tv1Lines[i].left + tv1Lines[i].pixelWidth) :		
				tv1Lines[i].left);
	}

	
	/**
	 * Finds the first non-tree line whose masked id matches and returns at once if it is already
	 * shown. Otherwise it shows that line's run, the run after it, and each earlier run with a
	 * smaller logical left, which forms the chain of enclosing nodes. Returns the line index or
	 * -1.
	 */
	public int makeIDVisible (int id, boolean setTopMostVisible) {

		//	* move all before (fathers) to visible 
		//	* move last (children) of tree or line to visible

		int i;
		int j;

		int nLeft;
	
		if ((buffer == null) ||  (tv1Lines == null) || (id == 0)) {
			return -1;
		}

		for (i = 0; tv1Lines[i].flag != 0; i++) {
			if (((tv1Lines[i].id & TREE_VIEW1_ID_MASK) == id) &&
				((tv1Lines[i].id & TREE_VIEW1_ID_TREE) != TREE_VIEW1_ID_TREE)) {
				break;
			}
		}

		if (tv1Lines[i].flag == 0) {
			return -1;
		}

		if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE) {
			if (setTopMostVisible) {
				this.topOfScreenLine = i;
			}
			return i;
		}
		makeVisible (i, 1);
	
		// make last item of tree or line visible 
		for (j = i + 1; tv1Lines[j].id == tv1Lines[i].id; j++);
		makeVisible (j, 1);

		// make all before visible

		nLeft = LOGICAL_LEFT(i);
		// Walking back, each line less indented than the last one found is the next enclosing
		// level, such as lefts 26 then 13 above a line at 39.
		for (j = i; j >= 0; j--) {
			int jLeft = LOGICAL_LEFT(j);
			if (jLeft < nLeft) {
				makeVisible (j, -1);
				nLeft = jLeft;
			}
		}
		return i;
	}


	/**
	 * Toggles the expanded bit of tree node i, then hides or shows the lines below it that are
	 * indented at least as far as its following line. Returns the negated masked id.
	 */
	private int expandContractTree(int i) {
		int j = 0;
		int nBefore;
		int nID;
		int nLeft;

		boolean isVisible;
		
		nLeft =  LOGICAL_LEFT(i +1);

		nBefore = this.linesCount;
		nID = tv1Lines[i].id & TREE_VIEW1_ID_MASK;
		isVisible = ((tv1Lines[i].flag) & TREE_VIEW1_FLAG_TREE_IS_VISIBLE) == TREE_VIEW1_FLAG_TREE_IS_VISIBLE;

		tv1Lines[i].flag ^= TREE_VIEW1_FLAG_TREE_IS_VISIBLE;

		for (j = i + 1; ((tv1Lines[j].flag != 0) && (LOGICAL_LEFT(j) >= nLeft)); j++) {

			// If the node's own text wraps, its continuation lines share its id and left edge, so
			// nLeft moves on to the line after them, the child level.
			if (((tv1Lines[j].id & TREE_VIEW1_ID_MASK) == nID) && (LOGICAL_LEFT(j) == nLeft)) {
				nLeft = LOGICAL_LEFT(j + 1);
			}

			// Collapsing hides every deeper line, while expanding shows only lines at exactly the
			// child level, so nested nodes stay as they were.
			if (isVisible /*hide it*/) {
				if ((tv1Lines[j].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE) {
					this.linesCount--;
					tv1Lines[j].flag &= ~TREE_VIEW1_LINES_IS_VISIBLE;
				}
			} else {	// show all between
				if ((nLeft == LOGICAL_LEFT(j)) && ((tv1Lines[j].flag & TREE_VIEW1_LINES_IS_VISIBLE) == 0)) {
					tv1Lines[j].flag |= TREE_VIEW1_LINES_IS_VISIBLE;
					this.linesCount++;
				}
			}
		}

		if (nBefore != this.linesCount) {
			getBottomLine();
		}

		markVisibleID();
		return -nID;
	}


	private int drawField(Canvas canvas) {
		int y;
		Paint p = new Paint();
		int nFlag = 0;
		
		int nForceFlag = 0;
		int j;
		int i;

		int nHeight;
		
		if ((buffer == null) ||  (tv1Lines == null)) {
			return -1;
		}
 
		linesVisible = 0;

		nHeight = tvHeight;
		
		// A top position beyond the shown count is clamped to the last full page.
		if (topOfScreenLine > linesCount) {
			topOfScreenLine = lineNumberOfBottom;
		}

		i = 0;
		j = 0;
		// Skip lines until topOfScreenLine shown lines have been passed.
		while ((tv1Lines[i].flag != 0) && (j < topOfScreenLine)) {
			if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) == TREE_VIEW1_LINES_IS_VISIBLE) {
				j++;
			}
			i++;
		}

		if (j > topOfScreenLine) {
			y = tvY + tv1Lines[i - 1].pixelHeight;
			nHeight -= tv1Lines[i - 1].pixelHeight;
		} else {
			y = tvY;
		}

		nFlag  = tv1Lines[i].flag;
		setFont(canvas, nFlag| CUSTOM_FIELD_SET_FONT_COLOR);

		// Draw shown lines while the next line still fits in the remaining height.
		while ((tv1Lines[i].flag != 0) && (nHeight >= tv1Lines[i].pixelHeight)){
			if ((tv1Lines[i].flag & TREE_VIEW1_LINES_IS_VISIBLE) != 0) {

				if ((tv1Lines[i].flag & CUSTOM_FIELD_LINES_FONT_MASK) != 
					(nFlag & CUSTOM_FIELD_LINES_FONT_MASK)) {
					setFont(canvas, tv1Lines[i].flag | CUSTOM_FIELD_SET_FONT_COLOR);
				}

				nFlag = tv1Lines[i].flag;

				// Bullet drawing runs once per entry, at its first line.
				if (tv1Lines[i].id != nForceFlag) {
					drawBullet(canvas, i, y);
					nForceFlag = tv1Lines[i].id;
				}

				// Each wrapped line of the active entry gets a yellow background; the entry saved
				// in lineActiveFld gets cyan when it is not the active one.
				if (((lineActive >= 0) && (tv1Lines[i].id == tv1Lines[lineActive].id)) || 
					((lineActiveFld >= 0) && (tv1Lines[i].id == tv1Lines[lineActiveFld].id))) {

					if((lineActive >= 0) && (tv1Lines[i].id == tv1Lines[lineActive].id)) {
						p.setColor(Color.YELLOW);
					} else {
						p.setColor(Color.CYAN);
					}

					canvas.drawRect(tv1Lines[i].left - 2, y, tv1Lines[i].left + tv1Lines[i].pixelWidth + 2, y + tv1Lines[i].pixelHeight, p);

					p.setColor(Color.BLUE);
				} else {
					p.setColor(Color.BLACK);
				}
				
				font.drawTextHeb(tv1Lines[i].left, y, this.buffer, tv1Lines[i].offset, tv1Lines[i].len, canvas);
			
				nHeight -= tv1Lines[i].pixelHeight;
				y += tv1Lines[i].pixelHeight;
				linesVisible++;
			}
			++i;
		}
		lastVisibleLine = i - 1;

		return 0;
	}
}
