/*
 * Builds a Reader sized to the display and a MyView, then, if the main section's field exists,
 * points the view at it and forwards gestures to the view. dispatchTouchEvent feeds the gesture
 * detector only while no Contents view is shown, and showReader clears contents to switch back.
 * The options menu swaps in a fresh Contents, and back returns from it to the reader. onPause
 * saves the view's posY through the reader.
 */
package org.fensalin.ChumashTargum;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

// the Activity that starts the reader: the reading view, its gestures, its place and the contents
public class JewishBook extends Activity {
	Reader reader;
	MyView view;
	private Contents contents;
	private GestureDetector gestures;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The Reader gets the full display size in pixels, not the size of the view.
		reader = new Reader(this, metrics.widthPixels, metrics.heightPixels);
		view = new MyView(this);
		// Returning here leaves gestures null, so dispatchTouchEvent skips the detector and the
		// menu stays hidden.
		if (reader.fldTop == null) {
			// the main section could not be read: MyView draws its error cross
			setContentView(view);
			return;
		}
		reader.adjustResource();
		view.fld = reader.fldTop;
		// The view starts at topOfScreenLine, the value drawField records as the posY it last drew
		// at.
		view.forcePosY = reader.fldTop.topOfScreenLine;
		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch halts any fling still running.
				view.stopFling();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				view.sendDistance(distanceX, distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				view.mScroller = new Scroller(JewishBook.this);
				// Vertical only, with the velocity negated so an upward swipe raises posY; the
				// range is 0 to fldHeightAll minus the view height, e.g. 1000 and 800 give 200,
				// and a shorter text gives 0.
				view.mScroller.fling(0, view.posY, 0, (int) -velocityY, 0, 0, 0,
						Math.max(0, reader.fldTop.fldHeightAll - view.getHeight()));
				view.invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return view.onSingleTapUp(e);
			}
		});
		showReader();
	}

	private void showReader() {
		// A null contents turns the gesture detector back on and tells onBackPressed that the
		// reader is shown.
		contents = null;
		setContentView(view);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// While Contents is shown, touches reach only that view through super.
		if (gestures != null && contents == null)
			gestures.onTouchEvent(e);
		return super.dispatchTouchEvent(e);
	}

	@Override
	protected void onPause() {
		super.onPause();
		reader.savePrefs(view.posY, 0);
	}

	@Override
	public void onBackPressed() {
		// Back from the contents returns to the reader instead of leaving the activity.
		if (contents != null)
			showReader();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Contents");
		// Returning false keeps the menu from showing when the main section failed to load.
		return reader.fldTop != null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A new Contents each time; its tree is built in onSizeChanged, once the view has a size.
		contents = new Contents();
		setContentView(contents);
		contents.requestFocus();
		return true;
	}

	// the table of contents, a TreeView of the reader
	private class Contents extends View {
		private TreeView tree;

		Contents() {
			super(JewishBook.this);
			setFocusableInTouchMode(true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Each byte of the contents resource is widened to a char 0-255, the same way
			// CustomField reads its text.
			byte[] toc = new UnCompress().UnCompressStrFromResource(getAssets(), 0xFFFF);
			char[] buf = new char[toc.length];
			for (int i = 0; i < toc.length; i++)
				buf[i] = (char) (toc[i] & 0xFF);
			tree = new TreeView(reader, w, h);
			tree.setTextStr(buf);
			tree.setActive(reader.getResID());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			tree.paint(canvas);
		}

		// a book opens or closes; a section is shown from its top
		private void choose() {
			// The book flag is read from the active line before select() is called.
			boolean book = (tree.tv1Lines[tree.lineActive].id & TreeView.TREE_VIEW1_ID_TREE) != 0;
			tree.select();
			if (book)
				invalidate();
			else {
				reader.adjustResource();
				showReader();
				view.scrollTo(MyView.scrollToTop);
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// tvScroll may return a line outside the tree; then the active line stays where it
				// was.
				int line = tree.tvScroll(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
				if (line >= 0 && line < tree.numberOfLineSt)
					tree.lineActive = line;
				tree.makeActiveVisible();
				invalidate();
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				choose();
				return true;
			}
			return super.onKeyUp(keyCode, event);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				int bottom = 0;
				// A line with flag 0 ends the list; bottom adds only lines whose lineVisibleID is
				// above topOfScreenLine, so with 22-pixel lines a touch at y 30 picks the second
				// such line.
				for (int i = 0; tree.tv1Lines[i].flag != 0; i++) {
					tv1LineType l = tree.tv1Lines[i];
					if (l.lineVisibleID > tree.topOfScreenLine && (bottom += l.pixelHeight) > e.getY()) {
						tree.lineActive = i;
						choose();
						break;
					}
				}
			}
			// Every touch is consumed, so the view keeps getting events up to ACTION_UP.
			return true;
		}
	}
}
