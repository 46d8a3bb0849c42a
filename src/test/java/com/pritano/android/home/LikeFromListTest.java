/*
 * Tests the like bar, the card click and the comment bar of Latest feed cards against the stub
 * server, using LatestFeedTest's helpers to find cards by text and to read the stub directly. An
 * action taken while logged out starts LoginActivity first. logInOnTheScreenItOpened finishes that
 * login as alice and hands its result back to MainActivity, after which the like or the reply goes
 * ahead. Each check compares the card's count or icon with what the stub reports, so both sides of
 * a change are checked.
 */
package com.pritano.android.home;

import static com.pritano.android.home.LatestFeedTest.call;
import static com.pritano.android.home.LatestFeedTest.card;
import static com.pritano.android.home.LatestFeedTest.feed;
import static com.pritano.android.home.LatestFeedTest.latestPost;
import static com.pritano.android.home.LatestFeedTest.session;
import static com.pritano.android.home.LatestFeedTest.startMain;
import static com.pritano.android.home.LatestFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pritano.android.AppTestCase;
import com.pritano.android.LoginActivity;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.post.ComposeReplyActivity;
import com.pritano.android.post.ViewPostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Like / unlike from a card, open a card, reply from a card. */
public class LikeFromListTest extends AppTestCase {

	/**
	 * A seed post whose like count starts at 0 and whose reply count starts at 1.
	 */
	private static final String P5 = "Which Aster model should I pick next?";

	@Test
	public void likeWhileLoggedOutLogsInFirstThenLikesAndUnlikes() throws Exception {
		MainActivity main = startMain();
		ListView list = feed(main, R.id.plv_newest_post);
		// Tapping the bar while logged out starts LoginActivity instead of sending a like.
		card(list, P5).findViewById(R.id.post_feed_like_bar).performClick();

		logInOnTheScreenItOpened(main);

		// The card is looked up again on each poll, since the row view may be rebuilt when the
		// like comes back.
		waitFor(() -> "1".equals(text(card(list, P5), R.id.post_feed_like_count)));
		assertEquals(R.drawable.post_favour_s, likeIcon(card(list, P5)));
		assertEquals(1, latestPost(server, P5).getInt("like_count"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar is off for a second
		card(list, P5).findViewById(R.id.post_feed_like_bar).performClick();
		waitFor(() -> "0".equals(text(card(list, P5), R.id.post_feed_like_count)));
		assertEquals(R.drawable.post_favour_n, likeIcon(card(list, P5)));
		assertEquals(0, latestPost(server, P5).getInt("like_count"));
	}

	@Test
	public void failedLikeAndUnlikeSayTheyFailed() throws Exception {
		logIn("alice", "alice123"); // alice likes bob's Cobalt post
		MainActivity main = startMain();
		ListView list = feed(main, R.id.plv_newest_post);
		View cobalt = card(list, "Cobalt One after a month of daily use.");
		assertEquals(R.drawable.post_favour_s, likeIcon(cobalt));
		// With the stub stopped, both requests fail. Unliking the Cobalt post shows
		// cancel_like_failed and leaves its count at 1. Liking P5 shows like_failed and leaves its
		// count at 0.
		server.stop();

		cobalt.findViewById(R.id.post_feed_like_bar).performClick();
		waitFor(() -> main.getString(R.string.cancel_like_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", text(card(list, "Cobalt One after a month of daily use."), R.id.post_feed_like_count));
		card(list, P5).findViewById(R.id.post_feed_like_bar).performClick();
		waitFor(() -> main.getString(R.string.like_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0", text(card(list, P5), R.id.post_feed_like_count));
	}

	@Test
	public void anOpenedCardTakesBackTheUpdatedPost() throws Exception {
		MainActivity main = startMain();
		ListView list = feed(main, R.id.plv_newest_post);
		View card = card(list, P5);
		JSONObject p5 = latestPost(server, P5);
		// Carol likes P5 on the stub directly, so only the opened post page, which loads the post
		// anew, sees the count of 1.
		call(server, "PUT", "/api/posts/" + p5.getLong("id") + "/likes?owner=" + p5.getLong("owner"),
				session(server, "carol", "carol123"), null);
		list.performItemClick(card, list.getPositionForView(card), 0);

		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewPostActivity.class.getName(), open.getComponent().getClassName());
		ViewPostActivity post = Robolectric.buildActivity(ViewPostActivity.class, open).setup().get();
		waitFor(() -> { // the post has loaded anew
			View count = post.getWindow().getDecorView().findViewById(R.id.tv_like_count_in_barview);
			return count != null && "1".equals(((android.widget.TextView) count).getText().toString());
		});
		// Back sets the post page's result. Robolectric builds each activity alone, so that result
		// is handed to MainActivity by hand before the card is read.
		post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(main).receiveResult(open, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertEquals("1", text(card(list, P5), R.id.post_feed_like_count));
	}

	@Test
	public void theCommentBarRepliesAfterLoginAndTheCountGoesUp() throws Exception {
		MainActivity main = startMain();
		ListView list = feed(main, R.id.plv_newest_post);
		// The count goes from 1 to 2 once alice's reply is sent, on the card and on the stub
		// alike.
		assertEquals("1", text(card(list, P5), R.id.post_feed_reply_count));
		// Logged out, the comment bar first opens login; once the login result is in,
		// ComposeReplyActivity is started.
		card(list, P5).findViewById(R.id.post_feed_comment_bar).performClick();
		logInOnTheScreenItOpened(main);

		Intent compose = shadowOf(main).getNextStartedActivity();
		assertEquals(ComposeReplyActivity.class.getName(), compose.getComponent().getClassName());
		ComposeReplyActivity reply = Robolectric.buildActivity(ComposeReplyActivity.class, compose).setup().get();
		((EditText) reply.findViewById(R.id.reply_content)).setText("AS-300 is lighter.");
		reply.findViewById(R.id.btn_right_in_title).performClick();
		waitFor(() -> reply.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
		shadowOf(main).receiveResult(compose, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
		assertEquals("2", text(card(list, P5), R.id.post_feed_reply_count));
		assertEquals(2, latestPost(server, P5).getInt("reply_count"));
	}

	/** alice logs in on the LoginActivity the feed started; its result goes back to the feed. */
	private static void logInOnTheScreenItOpened(MainActivity main) {
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.login_nick)).setText("alice");
		((EditText) screen.findViewById(R.id.login_password)).setText("alice123");
		screen.findViewById(R.id.login_signin_btn).performClick();
		// The login finishes the screen only after the stub answers, so the test polls before
		// reading the result.
		waitFor(() -> screen.isFinishing());
		shadowOf(main).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Answers the resource the like icon's drawable was made from: post_favour_s when liked and
	 * post_favour_n when not, as the tests expect.
	 */
	private static int likeIcon(View card) {
		return shadowOf(((ImageView) card.findViewById(R.id.post_feed_like_icon)).getDrawable()).getCreatedFromResId();
	}
}
