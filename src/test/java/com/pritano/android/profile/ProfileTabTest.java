/*
 * Drives the profile tab, and the screens it opens, through Robolectric against the test server,
 * then checks what each screen shows after real requests. The static helpers are shared with the
 * wallet, setting and follow tests. openProfileTab logs in and lands on the tab, and startNext
 * turns the last started intent into a running activity. drag and its pull wrappers feed synthetic
 * touch events to pull-to-refresh views, while rowWithText, posts and imageLoaded read back list
 * rows, list items and the image cache. Tests change data through client() or server calls, then
 * poll conditions until the screens catch up.
 */
package com.pritano.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler.ApplyForWithDrawHandler;
import com.pritano.android.client.ProtoResponseHandler.StatusResponseHandler;
import com.pritano.android.client.ProtoResponseHandler.SubmitPostHandler;
import com.pritano.android.post.ComposeReplyActivity;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.profile.mypost.MyPostsActivity;
import com.pritano.android.profile.sysmessage.SysMessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ProfileTabTest extends AppTestCase {

	/** Logs the user in, starts the app and clicks the profile tab. */
	static MainActivity openProfileTab(String nick, String password) {
		logIn(nick, password);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab bar fragment's root view is cast to TabHost; clicking tab view 2, the third,
		// goes through the widget's own click handling.
		TabHost host = (TabHost) activity.getFragmentManager().findFragmentById(R.id.tab_bar).getView();
		host.getTabWidget().getChildTabViewAt(2).performClick();
		return activity;
	}

	/** Starts the activity the given one asked for last, with that intent. */
	static <T extends Activity> T startNext(Activity from, Class<T> type) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call yields
		// the next start; when nothing was started it is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume with the intent it was asked
		// for, so its extras match the request.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A finger dragging the view from y, down for sign 1 and up for -1: past the touch slop, a little
	 * (pull to refresh), then far (release to refresh).
	 */
	static void drag(View view, float y, int sign) {
		long t = SystemClock.uptimeMillis();
		// Offsets from y, one per event, 20 ms apart at x 100: for pullDown's y of 10 and sign 1
		// the finger goes 10, 30, 40, 600 and lifts at 600, so the first move passes the slop, the
		// second is a small pull and the third a long one.
		float[] moves = {0, 20, 30, 590, 590};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < moves.length; i++) {
			// Every event shares the down time t so they form one gesture, and each is recycled
			// after dispatch because obtain draws from a pool.
			MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], 100, y + sign * moves[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/**
	 * The tab loads twice as it opens (its onStart and the tab bar's refresh): the pull waits for
	 * those answers, or an older one could land after the pull's and show what it replaced.
	 */
	static void pullDown(View view) {
		waitForRequests();
		drag(view, 10, 1);
	}

	/** Scrolls the list to its end, then a finger pulls it up from the bottom. */
	static void pullUp(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		// the last row is the loading footer, which can't be selected
		list.setSelection(list.getAdapter().getCount() - 2);
		// Runs 100 ms of posted main-looper work so the list settles at its new position before
		// the finger goes down at its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Starts 10 px above the bottom edge and moves up: for a height of 800 the finger goes
		// 790, 770, 760, 200 and lifts at 200.
		drag(view, view.getHeight() - 10, -1);
	}

	/** The shown list row holding a view of that id with that text; null when none. */
	public static View rowWithText(View root, int id, String text) {
		// A match needs the id, a TextView and exactly that text, since every row reuses the same
		// ids.
		if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			View row = root;
			// Climbs until the parent is the list itself, so the last view below it is the row; it
			// also stops when the parent is not a View, as at the window root.
			while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView)) {
				row = (View) row.getParent();
			}
			// A match outside any list yields null here, and the caller's loop then goes on to
			// later siblings, so a row with the same text elsewhere is still found.
			return row.getParent() instanceof AbsListView ? row : null;
		}
		if (root instanceof ViewGroup) {
			// Depth-first in child order, so the first matching row in layout order wins; only
			// attached children are searched, so rows scrolled out of a ListView are not found.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View row = rowWithText(((ViewGroup) root).getChildAt(i), id, text);
				if (row != null) {
					return row;
				}
			}
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The posts the list holds, in its order. */
	static List<Proto.Post> posts(ListView list) {
		List<Proto.Post> posts = new ArrayList<Proto.Post>();
		// Non-post adapter items are skipped, so indexes in the result can differ from list
		// positions.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Proto.Post) {
				posts.add((Proto.Post) list.getAdapter().getItem(i));
			}
		}
		return posts;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Whether the image loader has fetched and decoded the image at that URL. */
	public static boolean imageLoaded(String url) {
		// Universal Image Loader's memory-cache keys are the URL followed by "_" and the decoded
		// size, so a prefix match finds the image at any size; the "_" keeps ".../avatar-bo" from
		// matching ".../avatar-bob".
		for (String cached : ImageLoader.getInstance().getMemoryCache().keys()) {
			if (cached.startsWith(url + "_")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void profileTabShowsNickAvatarBadgeBalanceAndPostCountAndPullReloadsThem() throws Exception {
		final MainActivity activity = openProfileTab("alice", "alice123");
		final View badge = activity.findViewById(R.id.profile_unread_message_count);
		// All five must hold at once: the text fields fill from the profile answer, while the
		// avatar check also needs the image fetched and decoded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.profile_nickname).equals("alice")
						&& text(activity, R.id.profile_wallet_balance).equals("20.0")
						&& text(activity, R.id.profile_post_count).equals("2")
						&& badge.getVisibility() == View.VISIBLE
						&& imageLoaded(server.baseUrl() + "/files/avatar-alice");
			}
		});
		// Checked only after the wait, once the badge is visible.
		assertEquals("1", text(activity, R.id.profile_unread_message_count));
		server.featurePost(4, 5);
		// Each handler adds one, so 2 means both the post and the nickname change were answered;
		// an array lets the anonymous classes change it.
		final int[] done = new int[1];
		client().submitPost(Proto.Post.newBuilder().setDesc("今天的新晒单").build(), new SubmitPostHandler() {
			@Override
			protected void processResponse() {
				done[0]++;
			}
		});
		client().updatePersonalProfile(1001, new JSONObject().put("nickname", "alicia"), new StatusResponseHandler() {
			@Override
			protected void processResponse() {
				done[0]++;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] == 2;
			}
		});
		// All changes are on the server before the pull; after it, the balance is expected to go
		// from 20.0 to 25.0, the post count from 2 to 3 and the unread count from 1 to 2.
		pullDown(activity.findViewById(R.id.profile_scrollview));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.profile_nickname).equals("alicia")
						&& text(activity, R.id.profile_wallet_balance).equals("25.0")
						&& text(activity, R.id.profile_post_count).equals("3")
						&& text(activity, R.id.profile_unread_message_count).equals("2");
			}
		});
	}

	@Test
	public void badgeShowsTheCountUpTo99AndTooManyAbove() {
		// Starting from the one unread message the first test sees, 98 more give 99, the most the
		// badge spells out; the one added later makes 100, and the badge switches to the too-many
		// text and shows the point.
		for (int i = 0; i < 98; i++) {
			server.featurePost(4, 1);
		}
		final MainActivity activity = openProfileTab("alice", "alice123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.profile_unread_message_count).equals("99");
			}
		});
		server.featurePost(4, 1);
		pullDown(activity.findViewById(R.id.profile_scrollview));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.profile_unread_message_count).equals(activity.getString(R.string.too_many_to_count))
						&& activity.findViewById(R.id.profile_unread_message_point).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void systemMessagesListPaymentsOpenPostOrWalletAndClearTheBadge() {
		logIn("alice", "alice123");
		// The withdrawal is made before the tab opens, so its first load already sees it.
		final boolean[] done = new boolean[1];
		client().applyForWithDraw("10", "alice@example.com", "Alice", new ApplyForWithDrawHandler() {
			@Override
			protected void processResponse() {
				done[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		// Moves the server clock 25 hours, past a day; the test then expects the withdrawal paid
		// out, adding a second unread message beside the reward one.
		server.advanceClock(25 * 60 * 60 * 1000L);
		final MainActivity main = openProfileTab("alice", "alice123");
		final View badge = main.findViewById(R.id.profile_unread_message_count);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE && text(main, R.id.profile_unread_message_count).equals("2");
			}
		});
		main.findViewById(R.id.ll_sysmessage_in_profile).performClick();
		// peek reads the for-result request without taking it from the queue startNext uses; the
		// intent is kept so a result can be delivered to the tab at the end.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		final SysMessageActivity messages = startNext(main, SysMessageActivity.class);
		final View root = messages.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowWithText(root, R.id.tv_message_in_mesitem, "你的帖子被推荐，获得20.00元奖励") != null
						&& rowWithText(root, R.id.tv_message_in_mesitem, "10.00元提现已到账") != null;
			}
		});
		View deposit = rowWithText(root, R.id.tv_message_in_mesitem, "你的帖子被推荐，获得20.00元奖励");
		// The date must read as a four-digit year, then two-digit month, day, hour and minute.
		assertTrue(((TextView) deposit.findViewById(R.id.tv_date_in_mesitem)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		// The reward message's link opens the post the reward was for, whose text the next wait
		// looks for.
		deposit.findViewById(R.id.tv_look_detail_in_mesitem).performClick();
		final ViewPostActivity post = startNext(messages, ViewPostActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(post.getWindow().getDecorView(), "新买的 Aster 跑鞋，很轻。");
			}
		});
		View withdrawal = rowWithText(root, R.id.tv_message_in_mesitem, "10.00元提现已到账");
		assertEquals(messages.getString(R.string.look_wallet),
				((TextView) withdrawal.findViewById(R.id.tv_look_detail_in_mesitem)).getText().toString());
		withdrawal.findViewById(R.id.tv_look_detail_in_mesitem).performClick();
		startNext(messages, WalletActivity.class);
		// back on the profile tab: opening the messages marked them read
		shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.GONE
						&& main.findViewById(R.id.profile_unread_message_point).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void myPostsPageNewestFirstAndLikeReplyAndOpen() {
		logIn("alice", "alice123");
		final int[] made = new int[1];
		// Posts are made one at a time, each answered before the next, so the server stores them
		// in order and the 20th is the newest.
		for (int i = 1; i <= 20; i++) {
			client().submitPost(Proto.Post.newBuilder().setDesc("第" + i + "条晒单").build(), new SubmitPostHandler() {
				@Override
				protected void processResponse() {
					made[0]++;
				}
			});
			final int want = i;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return made[0] == want;
				}
			});
		}
		MainActivity main = openProfileTab("alice", "alice123");
		main.findViewById(R.id.ll_mypost_in_profile).performClick();
		final MyPostsActivity myPosts = startNext(main, MyPostsActivity.class);
		final PullToRefreshListView view = (PullToRefreshListView) myPosts.findViewById(R.id.plv_mylist_in_mypost);
		final ListView list = view.getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first load is expected to stop at 20; the account's 2 older posts come only
				// with the pull-up, 20 + 2 = 22, the last being the oldest.
				return posts(list).size() == 20;
			}
		});
		assertEquals("第20条晒单", posts(list).get(0).getDesc());
		pullUp(view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posts(list).size() == 22;
			}
		});
		assertEquals("新买的 Aster 跑鞋，很轻。", posts(list).get(21).getDesc());

		// rowWithText only sees rows attached to the list, so it scrolls back to the top and idles
		// until the newest post's row is laid out again.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		final View row = rowWithText(list, R.id.post_feed_content, "第20条晒单");
		row.findViewById(R.id.post_feed_like_bar).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row is looked up afresh on each poll rather than reusing row, so the count
				// is read from whichever view shows the post now.
				return posts(list).get(0).getLiked() && posts(list).get(0).getNumLike() == 1
						&& text(rowWithText(list, R.id.post_feed_content, "第20条晒单"), R.id.post_feed_like_count).equals("1");
			}
		});

		row.findViewById(R.id.post_feed_comment_bar).performClick();
		// Kept to hand the reply screen's result back to this list, as the app would on return.
		Intent replyRequest = shadowOf(myPosts).peekNextStartedActivityForResult().intent;
		final ComposeReplyActivity reply = startNext(myPosts, ComposeReplyActivity.class);
		((EditText) reply.findViewById(R.id.reply_content)).setText("自己顶一下");
		reply.findViewById(R.id.btn_right_in_title).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply.isFinishing();
			}
		});
		// The reply screen's own result code and data are passed on, after which the newest post's
		// reply count is expected to read 1.
		shadowOf(myPosts).receiveResult(replyRequest, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return posts(list).get(0).getNumReply() == 1;
			}
		});

		// List position 1 with this row stands for the newest post; the post screen it opens must
		// show the reply just made.
		list.performItemClick(row, 1, 0);
		final ViewPostActivity post = startNext(myPosts, ViewPostActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(post.getWindow().getDecorView(), "自己顶一下");
			}
		});
	}

}
