/*
 * Starts the app with a local FeedServer, dismisses the notice and lets the main looper run until
 * loading ends. It then draws the window and the news view's own frames on top into a PNG under
 * target. The server is stopped in finally, whether or not drawing succeeds.
 */
package com.tordator.samsung.en;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tordator.samsung.en.components.NewsBarView;

import java.io.FileOutputStream;

import newsfeed.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -q test -Dtest=Launch): runs the app in Robolectric against the
 * feed stand-in, presses the notice's button, waits for the bars and their images and draws the
 * main screen into target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		FeedServer feed = new FeedServer();
		try {
			ElNacionalApp app = Robolectric.buildActivity(ElNacionalApp.class).setup().get();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_salir).performClick();
			View loading = app.findViewById(R.id.loading_layout);
			// Runs between 150 and 500 rounds of idling plus a 20 ms sleep, roughly 3 to 10
			// seconds. It never stops before 150 rounds, and it stops at 500 even if the loading
			// layout never hides.
			for (int i = 0; i < 500 && (loading.getVisibility() == View.VISIBLE || i < 150); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View window = app.getWindow().getDecorView();
			Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			window.draw(canvas);
			NewsBarView news = (NewsBarView) ((ViewGroup) app.findViewById(R.id.newscontainer)).getChildAt(0);
			int[] at = new int[2];
			news.getLocationInWindow(at);
			// Moving the origin to the news view's place in the window and clipping to its size
			// makes doDraw paint the bars where the view sits, not at the bitmap's corner.
			canvas.translate(at[0], at[1]);
			canvas.clipRect(0, 0, news.getWidth(), news.getHeight());
			// Story images fade in over 17 frames.
			for (int frame = 0; frame < 17; frame++) {
				news.doDraw(0, canvas);
			}
			String path = "target/main-screen.png";
			try (FileOutputStream out = new FileOutputStream(path)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Main screen drawn into " + path);
		} finally {
			feed.stop();
		}
	}
}
