/*
 * Shows a text field from the reader inside a scrolling view, where the field paints itself at the
 * view's own vertical offset posY. D-pad keys, letter keys, taps, drag distances and a fling
 * Scroller all change posY or switch the shown resource, and then request a redraw. onDraw re-lays
 * out the field when the width changes and keeps the same text at the top. Most paths clamp posY
 * to the range from 0 to fldHeightAll minus the view height.
 */
package org.fensalin.ChumashTargum;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Scroller;

public class MyView extends ScrollView {

	/**
	 * Step for one line, and also the overlap kept when paging.
	 */
	private static final int FONT_HEIGHT = 32;
	/**
	 * Named argument values for scroll() and scrollTo(boolean); several share the value true, so
	 * their meaning comes from which parameter they are passed to.
	 */
	public final static boolean scrollUp = true;
	public final static boolean scrollDown = false;
	public final static boolean scrollPage = true;
	public final static boolean scrollLine = false;
	public final static boolean scrollToTop = true;
	public final static boolean scrollToBottom = false;

	private JewishBook jewishBook;

	public int posY = 0;// map: position on screen Y -> logic text Y
	/**
	 * Acts only on ACTION_UP. Right sends -2 and left sends -1 to setResID, the same codes onKeyUp
	 * uses for N and P, and both reset posY. Other keys return false so they are passed on.
	 */
	private OnKeyListener keyListener = new OnKeyListener(){
		public boolean onKey(View v, int key_code, KeyEvent key) {
	        if (key.getAction() == KeyEvent.ACTION_UP) {
				switch (key_code) {
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					jewishBook.reader.setResID(-2);
					posY = 0;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					jewishBook.reader.setResID(-1);
					posY = 0;
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					scroll(scrollLine, scrollUp);
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					scroll(scrollLine, scrollDown);
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
					posY = 0;
					break;
				default:
					return false;
				}
				postInvalidate();
				return true;
			}
			return false;
		}
	};
	public MyView(JewishBook r) {
		super(r);
		jewishBook = r;
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);
		setOnKeyListener(keyListener);
        setBackgroundColor(0xFFFFFFFF);
		setClickable(true);
	}
// Private to Draw
	private void onDrawError(Canvas canvas) {
		final Paint paint = new Paint();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(0xFFFFFF00);
        canvas.drawPaint(paint);
        paint.setColor(0xFFFF0000);
        canvas.drawLine( 0,      0,     width, height, paint);
        canvas.drawLine(width,   0,     0,     height, paint);
	}
	CustomField fld;
	@Override
	public void onDraw(Canvas canvas) {
		if (fld == null) {
			onDrawError(canvas);
			return;
		}
	    // After a width change, keeps the text offset at posY, lays the field out at the new
	    // width, and maps that offset back to a position so the same text stays at the top.
	    if ((fld.linesCount <= 0) && (fld.buffer != null)) {
	    	if (getWidth() != fld.fldWidth) {
	    		int offs = fld.CustomFldPosToOffset(posY);
	    		fld.sizeChanged( 0, 0, getWidth());
	    		posY = fld.CustomFldOffsetToPos(offs);
				int max = jewishBook.reader.fldTop.fldHeightAll - this.getHeight();
				if (posY > max) posY = max;
	    	}
	    }
		// A non-negative forcePosY overrides posY for one draw and then is reset to -1. As an int
		// field it starts at 0, so the first draw sets posY to 0.
		if ( forcePosY >= 0) {
			posY = forcePosY;
			forcePosY = -1;
		}
		fld.drawField(canvas, posY, getHeight());
	}
	public int forcePosY;

	/**
	 * The bottom position is fldHeightAll minus the height. For example, 500 minus 800 gives -300,
	 * which becomes 0 when the content is shorter than the view.
	 */
	public void scrollTo(boolean fromTop) {
		if (fromTop) {
			posY = 0;
		} else {
			posY = jewishBook.reader.fldTop.fldHeightAll - getHeight();
		}
		if (posY < 0) {
			posY = 0;
		}
		postInvalidate();
	}

	/**
	 * A page is the height minus one line, so a height of 800 moves 768. The max is clamped before
	 * 0, so short content ends at 0.
	 */
	public void scroll(boolean scrollPage, boolean scrollUp) {
		if ( scrollPage) {
			int y = this.getHeight() - FONT_HEIGHT;
			if ( scrollUp) posY -= y;
			else posY += y;
		} else {
			if ( scrollUp) posY -= FONT_HEIGHT;
			else posY += FONT_HEIGHT;
		}
		int max = jewishBook.reader.fldTop.fldHeightAll - this.getHeight();
		if (posY > max) posY = max;
		if (posY < 0) posY = 0;
		postInvalidate();
	}

    /**
     * ENTER uses the date-driven day if that mode is set, and otherwise a random resource.
     * Unhandled keys go to super.
     */
    @Override
	public boolean onKeyUp(int key_code, KeyEvent key) {
		switch (key_code) {
		case KeyEvent.KEYCODE_ENTER:
			if (MyResources.isDateDriven) {
				jewishBook.reader.InitDay(0);
				jewishBook.reader.adjustResource();
				scrollTo(scrollToTop);
			} else
			if (MyResources.useRandom) {
				jewishBook.reader.randomResID();
				scrollTo(scrollToTop);
			}
			return true;
		case KeyEvent.KEYCODE_P:
			jewishBook.reader.setResID(-1);
			scrollTo(scrollToTop);
			return true;
		case KeyEvent.KEYCODE_N:
			jewishBook.reader.setResID(-2);
			scrollTo(scrollToTop);
			return true;
		case KeyEvent.KEYCODE_SPACE:
			if (key.isShiftPressed()) scroll(scrollPage, scrollUp);
			else scroll(scrollPage, scrollDown);
			return true;
		case KeyEvent.KEYCODE_T:
			scrollTo(scrollToTop);
			return true;
		case KeyEvent.KEYCODE_B:
			scrollTo(scrollToBottom);
			return true;
	    case KeyEvent.KEYCODE_H:
			if (MyResources.isDateDriven) {
				jewishBook.reader.InitDay(0);
				jewishBook.reader.adjustResource();
				scrollTo(scrollToTop);
			}
	    	return true;
	    case KeyEvent.KEYCODE_R:
			if (MyResources.useRandom) {
				jewishBook.reader.randomResID();
				scrollTo(scrollToTop);
			}
	    	return true;
		}
		return super.onKeyUp(key_code, key); 
	}

	/**
	 * Only the Y distance is used; a positive value moves further down the text.
	 */
	public void sendDistance(float distanceX, float distanceY) {
		posY += (int) distanceY;
		int max = jewishBook.reader.fldTop.fldHeightAll - this.getHeight();
		if (posY > max) posY = max;
		if (posY < 0) posY = 0;
		postInvalidate();
	}
	public Scroller mScroller;
	@Override
	public void computeScroll() {
		if (mScroller != null) {
			boolean more = mScroller.computeScrollOffset();
			scrollTo(0, mScroller.getCurrY());
			if (more) {
				invalidate(); // Keep on drawing until the animation has finished.
			} else mScroller = null;
		}
		else super.computeScroll();
	}

	@Override
	public void scrollTo(int x, int y){
		super.scrollTo(x, y);
		int maxY = this.jewishBook.reader.fldTop.fldHeightAll - this.getHeight();
		if (y > maxY) y = maxY;
		if ( y < 0) y = 0;
		this.posY = y;
	}
	/**
	 * Set when a fling is cut short, so that the next tap only clears it.
	 */
	private boolean stoppedFling = false;
	public void stopFling() {
		if ( mScroller != null) {
			mScroller = null;
			stoppedFling  = true;
		}
	}

	/**
	 * Tap coordinates are made relative to the visible rectangle. A result of 0 pages up or down
	 * depending on which half of the view the raw Y falls in. A non-button tap records posY before
	 * the new resource opens, so the back button can restore it.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
    	if ((mScroller == null) && (!stoppedFling)){
			Rect rect = new Rect();
			this.getGlobalVisibleRect(rect);
    		int actionResId = jewishBook.reader.fldTop.CustomFldIsButton(
    				(int)e.getX() - rect.left,
    				(int)e.getY() - rect.top);
    		switch (actionResId) {
    		case 0:
    			if (e.getRawY() < rect.centerY() ) scroll(scrollPage, scrollUp);
    			else scroll(scrollPage, scrollDown);
    			break;
    		case CustomField.CUSTOM_FIELD_BACK_ID:
    			if (jewishBook.reader.backResID <= 0) {
    				return false;
    			}
    			posY = jewishBook.reader.restoreBackResID();
    			break;
    		default:
    			jewishBook.reader.saveBackResID(posY);
    			jewishBook.reader.setResID(actionResId);
    			posY = 0;
    			break;
			}
    		postInvalidate();
    	} else {
    		mScroller = null;
    		stoppedFling = false;
    		return true;
    	}
    	return false;
	}
}
