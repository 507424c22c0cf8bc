package org.fensalin.ChumashTargum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The start: Robolectric plays the host that creates JewishBook. Sends the keys named in the
// property "keys", draws the screen into target/screen.png and prints the section shown.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		JewishBook book = Robolectric.buildActivity(JewishBook.class).setup().get();
		View window = book.getWindow().getDecorView();
		// the first frame, shown before any key
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
			// An empty or unset property still splits into one empty string, which is skipped.
			if (key.isEmpty())
				continue;
			// Each key is the suffix of a KeyEvent constant, so "DPAD_DOWN" becomes
			// KEYCODE_DPAD_DOWN. An unknown name throws NoSuchFieldException and fails the test.
			int code = KeyEvent.class.getField("KEYCODE_" + key).getInt(null);
			// Down and up together make one full press.
			book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			book.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		View screen = ((ViewGroup) book.findViewById(android.R.id.content)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("section " + book.reader.getResID());
	}
}
