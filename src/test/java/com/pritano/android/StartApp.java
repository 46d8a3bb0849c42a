/*
 * Starts the stub server, points the app's Config host and port and the upload URL property at it,
 * builds MainActivity in Robolectric, then lets the main looper run for five seconds so the feed's
 * responses are handled. It then prints the visible texts of the decor view's tree and draws that
 * view into a bitmap saved as target/start.png. The server is stopped in the finally block, even
 * when drawing or writing throws.
 */
package com.pritano.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritano.android.base.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: runs the stub server with its shipped data and MainActivity in Robolectric, lets the
 * Latest feed load, prints the texts on screen and writes target/start.png. Run it with the README's
 * start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		// Set before the activity is built, so its first requests already go to the local server.
		Config.DEFAULT_HOST = "127.0.0.1";
		Config.DEFAULT_PORT = server.port();
		System.setProperty("qiniu.upload.url", server.uploadUrl());
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			View root = activity.getWindow().getDecorView();
			// This is a fixed five-second window, not a condition. Idling every 50 ms runs the
			// main-thread callbacks of responses that arrive on other threads, so the screen is
			// filled before it is read.
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			printTexts(root, "");
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screen written to " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view, String indent) {
		// A view that is not visible stops the walk for its whole subtree, so texts under a hidden
		// parent are not printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}
}
