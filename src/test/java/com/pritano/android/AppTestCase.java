package com.pritano.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritano.android.base.Config;
import com.pritano.android.base.CupApplication;
import com.pritano.android.client.CupClient;
import com.pritano.android.client.LoginResponseHandler;
import com.pritano.android.client.ProtoResponseHandler.CaptchaResponseHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts a fresh stub server for each test and points the app (Config) and the upload stand-in at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Each frame an animation asks for moves the app's clock on by the frame delay (15 ms by
		// default); with 1 ms frames an animation carries it little further than its own length,
		// and the tests move it with idleFor. PullToRefresh is instrumented (robolectric.properties)
		// so that its smooth scroll is timed by this clock too: timed by the real one, it asked for
		// frames as fast as the machine ran and carried the clock seconds on (the banner's 5 s
		// auto-play fired before its test looked).
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		// A phone's windows start in touch mode, Robolectric's do not: a list there keeps a
		// keyboard selection and scrolls it into view, so which answer came first decided what a
		// list showed (a post's text scrolled off when its replies came before it).
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		server = StubServer.start();
		Config.DEFAULT_HOST = "127.0.0.1";
		Config.DEFAULT_PORT = server.port();
		System.setProperty("qiniu.upload.url", server.uploadUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The app's own client, as the Application built it. */
	public static CupClient client() {
		return ((CupApplication) RuntimeEnvironment.getApplication()).getClient();
	}

	/** Logs in through the app's client (captcha, then POST /auth/sessions) and waits for it. */
	public static void logIn(final String nick, final String password) {
		final boolean[] done = new boolean[1];
		client().getCaptcha(new CaptchaResponseHandler() {
			@Override
			protected void processCaptcha(Object captcha, final String token) {
				client().login(nick, password, "", token, new LoginResponseHandler() {
					@Override
					protected void loginSuccess() {
						done[0] = true;
					}

					@Override
					protected void loginFailure(int statusCode) {
						throw new AssertionError("login failed: " + statusCode);
					}
				});
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met in time");
	}

	/**
	 * Runs the main looper until the app's client has no request in flight, so every answer has
	 * reached its handler (Volley lets a request go once it is delivered; the filter only counts).
	 */
	public static void waitForRequests() {
		waitFor(() -> {
			final int[] inFlight = new int[1];
			client().getQueue().cancelAll(request -> {
				inFlight[0]++;
				return false;
			});
			return inFlight[0] == 0;
		});
	}

	/** Whether a shown TextView under root has exactly this text. */
	public static boolean showsText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
