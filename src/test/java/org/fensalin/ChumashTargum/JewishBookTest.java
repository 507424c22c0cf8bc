/*
 * Drives the real activity end to end: keys and touches go through the activity as the system
 * would send them, and after each step the looper is idled and the whole window drawn. It covers
 * the opening section, next and previous, scrolling by keys, drags, taps and flings, links and the
 * way back, returning to this week, the contents, and keeping the place across a restart.
 */
package org.fensalin.ChumashTargum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// the jobs, each tried from the start as a user runs them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JewishBookTest {
	private ActivityController<JewishBook> controller;
	private JewishBook book;

	private void start() {
		controller = Robolectric.buildActivity(JewishBook.class).setup();
		book = controller.get();
		draw();
	}

	// one frame of the window, as the screen shows it
	private void draw() {
		// Posted work such as layout and redraw requests runs before the frame is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View window = book.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void key(int code, int meta) {
		// Both halves are sent because Contents acts on key up.
		book.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		book.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		draw();
	}

	private void key(int code) {
		key(code, 0);
	}

	// a touch at the view's (x, y), moved by dy over the given time
	private void touch(View v, float x, float y, float dy, long millis) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Events go to the activity, so view coordinates are moved into the window.
		float wx = x + at[0], wy = y + at[1];
		book.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wx, wy, 0));
		// Four moves spaced evenly in time and distance make a drag; with dy 0 there are none and
		// the touch is a tap.
		for (int i = 1; i <= 4 && dy != 0; i++)
			book.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 5, MotionEvent.ACTION_MOVE, wx, wy + dy * i / 4, 0));
		book.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, wx, wy + dy, 0));
		draw();
	}

	private int section() {
		return book.reader.getResID();
	}

	private void goTo(int n) {
		// At most 61 steps with P or N towards n, so a section that cannot be reached does not
		// loop forever.
		for (int i = 0; i < 61 && section() != n; i++)
			key(section() > n ? KeyEvent.KEYCODE_P : KeyEvent.KEYCODE_N);
	}

	private void assertShows(int n) {
		assertEquals(n, section());
		// The shown field must hold exactly the decompressed bytes of section n.
		assertArrayEquals(new UnCompress().UnCompressStrFromResource(book.getAssets(), n), book.view.fld.buffer);
	}

	private int thisWeek() {
		hc today = new hc();
		today.setDate();
		// The same private method, by reflection, for today's date.
		return ReflectionHelpers.callInstanceMethod(book.reader, "todays_lesson_parsha",
				ClassParameter.from(int.class, today.greg2abs()));
	}

	@Test
	public void opensOnThisWeeksPortion() {
		start();
		assertTrue(book.view.isShown());
		assertShows(thisWeek());
	}

	@Test
	public void nextAndPreviousStopAtTheEnds() {
		start();
		goTo(1);
		// P at section 1 stays there; N and DPAD_RIGHT both go forward.
		key(KeyEvent.KEYCODE_P);
		assertShows(1);
		key(KeyEvent.KEYCODE_N);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertShows(3);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertShows(2);
		goTo(61);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertShows(61);
	}

	@Test
	public void scrollingStaysWithinTheText() {
		start();
		goTo(1);
		MyView view = book.view;
		int height = view.getHeight();
		// max is the largest posY, the text height less the view height.
		int max = view.fld.fldHeightAll - height;
		assertTrue(max > 40);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// One DPAD_DOWN scrolls 32 pixels; two ups stop at 0 instead of going negative.
		assertEquals(32, view.posY);
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(0, view.posY);
		key(KeyEvent.KEYCODE_SPACE);
		// SPACE pages by the view height less 32, but never past max; shift-SPACE pages back.
		assertEquals(Math.min(height - 32, max), view.posY);
		key(KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON);
		assertEquals(0, view.posY);
		key(KeyEvent.KEYCODE_B);
		assertEquals(max, view.posY);
		key(KeyEvent.KEYCODE_T);
		assertEquals(0, view.posY);
		// Dragging up 60 pixels over 2 seconds is too slow to fling, so posY moves exactly 60;
		// dragging down 200 stops at 0.
		touch(view, 100, 300, -60, 2000);
		assertEquals(60, view.posY);
		touch(view, 100, 300, 200, 2000);
		assertEquals(0, view.posY);
		// A tap in the lower part of the view pages down like SPACE.
		touch(view, 100, height * 3 / 4, 0, 10);
		assertEquals(Math.min(height - 32, max), view.posY);
		key(KeyEvent.KEYCODE_T);
		// 40 pixels in 30 ms is a fling; idling 5 seconds lets it finish, and it stops at max.
		touch(view, 100, height - 10, -40, 30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		draw();
		assertEquals(max, view.posY);
	}

	@Test
	public void linkOpensItsSectionWithAWayBack() {
		start();
		goTo(55);
		MyView view = book.view;
		// Links are right-aligned, so the right edge is scanned down for the link to section 22.
		int x = view.getWidth() - 2, y = 0;
		while (y < view.getHeight() && view.fld.CustomFldIsButton(x, y) != 22)
			y++;
		touch(view, x, y, 0, 10);
		assertShows(22);
		// The linked section shows the back button at the top left; tapping it returns to 55 at
		// the top, without a back button.
		assertEquals(0x3FFF, view.fld.CustomFldIsButton(2, 2));
		touch(view, 2, 2, 0, 10);
		assertShows(55);
		assertEquals(0, view.posY);
		assertNotEquals(0x3FFF, view.fld.CustomFldIsButton(2, 2));
	}

	@Test
	public void enterAndHComeBackToThisWeek() {
		start();
		int today = section();
		// Any section other than today's, so returning can be seen.
		goTo(today == 1 ? 2 : 1);
		key(KeyEvent.KEYCODE_ENTER);
		assertShows(today);
		goTo(today == 1 ? 2 : 1);
		key(KeyEvent.KEYCODE_H);
		assertShows(today);
	}

	@Test
	public void contentsOpenABookAndPickASection() {
		start();
		goTo(1);
		// Item 0 is the only menu item, Contents, which takes focus.
		shadowOf(book).clickMenuItem(0);
		draw();
		View contents = ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(contents.hasFocus());
		// section 1 is active, at the top: its line is marked up to 2 pixels beyond its text
		Bitmap bitmap = Bitmap.createBitmap(contents.getWidth(), contents.getHeight(), Bitmap.Config.ARGB_8888);
		contents.draw(new Canvas(bitmap));
		assertEquals(Color.YELLOW, bitmap.getPixel(contents.getWidth() - 12, 1));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(book.view.isShown());

		shadowOf(book).clickMenuItem(0);
		draw();
		// DPAD_UP moves from section 1 to the Bereshit line above it, and ENTER opens that book.
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_ENTER);
		// Bereshit is open: section 3 is the third line below it
		touch(((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0), 100, 28 + 22 * 2 + 11, 0, 10);
		assertTrue(book.view.isShown());
		assertShows(3);
		assertEquals(0, book.view.posY);

		// in a Tehillim book the last chapter is a chapter, not a day lesson
		MyResources.book_info_flag = 0x08000009;
		book.reader.selectRes(61);
		assertEquals(61, book.reader.getResID());
	}

	@Test
	public void pauseKeepsTheSectionAndThePlace() {
		start();
		goTo(1);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// onPause saves posY; the new activity restores two DPAD_DOWN steps, 2 × 32 = 64.
		controller.pause().stop().destroy();
		start();
		assertShows(1);
		assertEquals(64, book.view.posY);
	}
}
