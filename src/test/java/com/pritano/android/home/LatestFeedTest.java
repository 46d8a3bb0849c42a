/*
 * Robolectric tests of the home screen's Latest feed against the stub server in the inherited
 * server field. They cover cards built from the server's posts, paging by a pull up, reloading by
 * a pull down, the offline banner and the back-to-top button. The public static helpers drive the
 * UI the way a finger would: they scroll in half-list steps, pull with touch events and idle the
 * main looper between steps. Other helpers talk to the stub over HTTP directly, so a test can seed
 * posts or read state outside the app. The other home tests import these helpers statically.
 */
package com.pritano.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import stubserver.StubServer;

/** Latest feed and back to top; the helpers here serve the other home tests too. */
public class LatestFeedTest extends AppTestCase {

	@Test
	public void cardsShowTheServersPosts() throws Exception {
		MainActivity activity = startMain();
		ListView list = feed(activity, R.id.plv_newest_post);
		View card = card(list, "流明 Lumen 的新款，颜色很正。");
		// The time comes from the stub's own answer for the post rather than a fixed value, and is
		// formatted with the pattern the card is expected to use in the default locale.
		long time = latestPost(server, "流明 Lumen 的新款，颜色很正。").getLong("timestamp");
		assertTrue(showsText(card, "alice"));
		ImageView avatar = (ImageView) card.findViewById(R.id.post_header_avatar);
		// The avatar arrives later than the card, so the wait ends once its drawable is no longer
		// made from the default_avatar resource.
		waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_avatar);
		assertTrue(showsText(card, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time))));
		assertEquals(View.VISIBLE, card.findViewById(R.id.post_header_brand).getVisibility());
		GridView photos = (GridView) card.findViewById(R.id.post_feed_photos);
		assertEquals(3, photos.getNumColumns());
		assertEquals(3, photos.getAdapter().getCount()); // two photos and one blank cell
		assertEquals("1", text(card, R.id.post_feed_like_count));
		assertEquals(R.drawable.post_favour_n,
				shadowOf(((ImageView) card.findViewById(R.id.post_feed_like_icon)).getDrawable()).getCreatedFromResId());
		assertEquals("0", text(card, R.id.post_feed_reply_count));
		// A post with no brand hides the brand view and gives an empty photo grid.
		View plain = card(list, "第一次晒单，没有品牌的小店货。");
		assertTrue(showsText(plain, "carol"));
		assertEquals(View.GONE, plain.findViewById(R.id.post_header_brand).getVisibility());
		assertEquals(0, ((GridView) plain.findViewById(R.id.post_feed_photos)).getAdapter().getCount());
	}

	@Test
	public void pullUpLoadsOlderPagesAndPullDownReloads() throws Exception {
		// Twenty-one posts from bob on top of the seed make the feed longer than one page, so the
		// first page ends at "Post number 2" with no no-more footer.
		String bob = session(server, "bob", "bob12345");
		for (int i = 1; i <= 21; i++) {
			call(server, "POST", "/api/posts", bob, new JSONObject().put("desc", "Post number " + i));
		}
		final MainActivity activity = startMain();
		final PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.plv_newest_post);
		final ListView list = ptr.getRefreshableView();
		final String noMore = activity.getString(R.string.no_more_item);
		waitFor(() -> showsText(list, "Post number 21"));
		scrollToEnd(list, true);
		assertTrue(showsText(list, "Post number 2") && !showsText(list, noMore));

		// A pull up from the end loads older pages. The wait scrolls again on each poll because
		// new rows land below the visible ones, until the oldest seed post and the no-more text
		// both show.
		pull(ptr, false);
		waitFor(() -> {
			scrollToEnd(list, true);
			return showsText(list, "新买的 Aster 跑鞋，很轻。") && showsText(list, noMore);
		});

		// With one more post on the stub, the reloaded first page ends one row later, at "Post
		// number 3" instead of "Post number 2". The absent footer shows that the older pages
		// loaded before were dropped.
		call(server, "POST", "/api/posts", bob, new JSONObject().put("desc", "A fresh one"));
		pull(ptr, true);
		waitFor(() -> {
			scrollToEnd(list, false);
			return showsText(list, "A fresh one");
		});
		scrollToEnd(list, true);
		assertTrue(showsText(list, "Post number 3") && !showsText(list, noMore));
	}

	@Test
	public void offlineShowsTheBannerAndTheEmptyImageThenReloads() throws Exception {
		server.stop(); // the first load fails
		MainActivity activity = startMain();
		final ListView list = feed(activity, R.id.plv_newest_post);
		final View banner = activity.findViewById(R.id.rl_network_error);
		// With the stub stopped, the first load ends in the empty image, and only then is the
		// network reported lost.
		waitFor(() -> list.findViewById(R.id.iv_simple_image) != null);
		// setNetwork idles the looper after its broadcast, so the banner can be checked right
		// away.
		setNetwork(false);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// The restarted stub's port is written into Config.DEFAULT_PORT before the network
		// returns, so the reload the app makes on reconnect reaches it.
		server = StubServer.start();
		Config.DEFAULT_PORT = server.port();
		setNetwork(true);
		assertEquals(View.GONE, banner.getVisibility());
		waitFor(() -> showsText(list, "Which Aster model should I pick next?"));
	}

	@Test
	public void backToTopShowsPastRowTenAndReturnsToTheTop() throws Exception {
		// Ten extra posts make the list long enough to scroll past position ten.
		String bob = session(server, "bob", "bob12345");
		for (int i = 1; i <= 10; i++) {
			call(server, "POST", "/api/posts", bob, new JSONObject().put("desc", "Post number " + i));
		}
		MainActivity activity = startMain();
		ListView list = feed(activity, R.id.plv_newest_post);
		View button = activity.findViewById(R.id.iv_backtotop_in_newestpost);
		waitFor(() -> showsText(list, "Post number 10"));
		assertEquals(View.GONE, button.getVisibility());
		scrollToEnd(list, true);
		assertTrue(list.getFirstVisiblePosition() > 10);
		assertEquals(View.VISIBLE, button.getVisibility());

		// The return to the top is given two seconds of main looper time to finish before the
		// position and the button are read.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals(View.GONE, button.getVisibility());
	}

	// ------------------------------------------------------------------ helpers for the home tests

	/** MainActivity started as the launcher starts it, once its Latest feed has loaded. */
	public static MainActivity startMain() {
		// setup() takes the activity through create, start and resume and makes it visible. The
		// wait accepts either a feed with more than three rows or the empty image, so it also
		// returns when the first load fails.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> {
			ListView list = feed(activity, R.id.plv_newest_post);
			return list != null && list.getAdapter() != null && list.getCount() > 3
					|| activity.findViewById(R.id.iv_simple_image) != null;
		});
		return activity;
	}

	/** The list inside one of the home feeds (R.id.plv_newest_post or plv_recommend_post). */
	public static ListView feed(android.app.Activity activity, int id) {
		// Answers null while the fragment holding the feed has no view yet, which lets startMain
		// poll it.
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(id);
		return ptr == null ? null : ptr.getRefreshableView();
	}

	/** The card showing this text, scrolled into view from the top of the list. */
	public static View card(ListView list, String text) {
		// Starts from the top and scrolls half a list height per step. Only children holding
		// post_feed_content are matched, so header views with the same text are skipped. It gives
		// up after 100 steps or at the end. The view returned stays valid only until the list
		// scrolls again, because ListView reuses its row views.
		scrollToEnd(list, false);
		for (int i = 0; i < 100; i++) {
			for (int c = 0; c < list.getChildCount(); c++) {
				View child = list.getChildAt(c);
				if (child.findViewById(R.id.post_feed_content) != null && showsText(child, text)) {
					return child;
				}
			}
			int last = list.getLastVisiblePosition();
			list.scrollListBy(list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The end is reached when a scroll left the last visible position unchanged and that
			// position is the adapter's last.
			if (last == list.getLastVisiblePosition() && last == list.getCount() - 1) {
				break;
			}
		}
		throw new AssertionError("no card shows " + text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Scrolls the list the way a finger does, to its end (or its top), until it stops. */
	public static void scrollToEnd(ListView list, boolean end) {
		// Each step moves half a list height and idles 20 ms so the list can lay out. It stops
		// when neither the first visible position nor the first child's top moved, or when the
		// list has no children, and it stops after at most 100 steps.
		for (int i = 0; i < 100; i++) {
			int first = list.getFirstVisiblePosition();
			int top = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
			list.scrollListBy(end ? list.getHeight() / 2 : -list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (list.getChildCount() == 0 || first == list.getFirstVisiblePosition() && top == list.getChildAt(0).getTop()) {
				return;
			}
		}
	}

	/** A finger's pull: down from the list's top, or up from its end, then lets go. */
	public static void pull(final PullToRefreshListView ptr, boolean down) {
		// Waits out any refresh already running, so the assertion below sees the refresh this pull
		// starts.
		waitFor(() -> !ptr.isRefreshing());
		// A pull down needs the list at its top and a pull up needs it at its end, hence the flag
		// is inverted.
		scrollToEnd(ptr.getRefreshableView(), !down);
		long start = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		float y = ptr.getHeight() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
		// Forty moves of 10 px each, 10 ms apart, carry the finger 400 px from the centre. The
		// release lands at the same 400 px offset, 500 ms after the down.
		for (int i = 1; i <= 40; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x,
					y + (down ? 10 : -10) * i, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(start, start + 500, MotionEvent.ACTION_UP, x,
				y + (down ? 400 : -400), 0));
		assertTrue("the pull starts a refresh", ptr.isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The device's network goes (or comes back), and the system says so. */
	public static void setNetwork(boolean connected) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info is what the connectivity manager reports with no network. The
		// broadcast with the connectivity change action lets registered receivers react, and the
		// idle delivers it before returning.
		shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The post with this text as GET /api/activitystream/latest answers it (logged out). */
	public static JSONObject latestPost(StubServer server, String desc) throws Exception {
		// Fetches up to 100 posts without a session and returns the first whose desc matches
		// exactly. The test fails if none does.
		JSONArray posts = call(server, "GET", "/api/activitystream/latest?limit=100", null, null).getJSONArray("activities");
		for (int i = 0; i < posts.length(); i++) {
			if (desc.equals(posts.getJSONObject(i).getString("desc"))) {
				return posts.getJSONObject(i);
			}
		}
		throw new AssertionError("no post " + desc);
	}

	/** Logs in on the stub directly (not through the app) and answers the session token. */
	public static String session(StubServer server, String nick, String password) throws Exception {
		// The login takes the token from GET /captcha and sends it with an empty captcha answer.
		String token = call(server, "GET", "/captcha", null, null).getString("token");
		return call(server, "POST", "/auth/sessions", null, new JSONObject().put("nick", nick)
				.put("password", password).put("captcha", "").put("token", token)).getString("sessionToken");
	}

	/** One request straight to the stub server, as another user's phone would send it. */
	public static JSONObject call(StubServer server, String method, String path, String session, JSONObject body)
			throws Exception {
		// Sends the session as X-Session-Token and any body as UTF-8 JSON. Any status other than
		// 200 fails with the path as message. The body is read whole through the \A delimiter and
		// parsed as a JSON object, so an answer that is not an object throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		if (session != null) {
			connection.setRequestProperty("X-Session-Token", session);
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(path, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}
}
