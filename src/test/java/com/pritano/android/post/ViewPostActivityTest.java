/*
 * Exercises the post detail screen under Robolectric through its real views. Tests start
 * MainActivity, find a post's card in the Latest list, tap it, and build ViewPostActivity from the
 * intent the feed started for a result. Static helpers walk the view tree for visible views by id,
 * read the detail list's adapter items by type, and synthesize touch drags and pulls; the
 * compose-reply tests reuse them. openFromFeed keeps main and the started intent in fields, so a
 * test can later hand the detail's result back to the feed. Conditions are polled with waitFor
 * because data arrives after the screens start.
 */
package com.pritano.android.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The post detail, a like in the detail, photos full screen. */
@Config(qualifiers = "w400dp-h1600dp")
public class ViewPostActivityTest extends AppTestCase {

	/**
	 * Set by openFromFeed. The praise test uses it to deliver the detail's result to the feed.
	 */
	MainActivity main;
	/**
	 * The intent the feed started the detail with. receiveResult on main is given this intent so
	 * the result is matched to that request.
	 */
	Intent viewPostIntent;

	/** Starts the app, taps the Latest feed's card of that post and opens the detail it asks for. */
	ViewPostActivity openFromFeed(final String desc) {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// PullToRefreshListView wraps the real ListView, so the adapter and the laid-out rows come
		// from getRefreshableView().
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.plv_newest_post)).getRefreshableView();
		// The feed loads its posts asynchronously, so the card's position is polled until the post
		// is in the adapter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return positionOf(list, desc) >= 0;
			}
		});
		int position = positionOf(list, desc);
		// getChildAt takes an index among laid-out rows, so the adapter position is shifted by the
		// first visible position: adapter position 3 with first visible 1 is child 2.
		// performItemClick then runs the list's item click handling.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ViewPostActivity.class.getName(), started.intent.getComponent().getClassName());
		viewPostIntent = started.intent;
		return Robolectric.buildActivity(ViewPostActivity.class, started.intent).setup().get();
	}

	/**
	 * Returns the adapter index of the first Proto.Post whose desc matches. It returns -1 when
	 * none matches or the adapter is not set yet, and items of other types are skipped.
	 */
	static int positionOf(ListView list, String desc) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Proto.Post && desc.equals(((Proto.Post) item).getDesc())) {
				return i;
			}
		}
		return -1;
	}

	/** The items of the detail list of that type, in order (replies or likers). */
	static <T> List<T> items(Activity detail, Class<T> type) {
		// The inner ListView's adapter can hold items of several types, so only those of the
		// requested type are kept, in adapter order.
		ListAdapter adapter = ((PullToRefreshListView) detail.findViewById(R.id.view_post_list)).getRefreshableView().getAdapter();
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (type.isInstance(adapter.getItem(i))) {
				result.add(type.cast(adapter.getItem(i)));
			}
		}
		return result;
	}

	/**
	 * Depth-first walk that returns every view with this id in tree order, keeping only views that
	 * are VISIBLE and whose ancestors are all VISIBLE. An invisible or gone group hides its whole
	 * subtree. Unlike findViewById, it finds every matching row in a list and skips hidden ones.
	 */
	static List<View> shown(View root, int id) {
		List<View> result = new ArrayList<View>();
		if (root.getVisibility() == View.VISIBLE) {
			if (root.getId() == id) {
				result.add(root);
			}
			if (root instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
					result.addAll(shown(((ViewGroup) root).getChildAt(i), id));
				}
			}
		}
		return result;
	}

	/**
	 * Returns the text of the first visible view with this id in tree order, or null if none is
	 * shown. The view must be a TextView or the cast fails.
	 */
	static String text(View root, int id) {
		List<View> views = shown(root, id);
		return views.isEmpty() ? null : ((TextView) views.get(0)).getText().toString();
	}

	@Test
	public void detailFromFeedShowsThePostModelRepliesAndLikersAndHandsThePostBack() throws Exception {
		final ViewPostActivity detail = openFromFeed("新买的 Aster 跑鞋，很轻。");
		final View root = detail.getWindow().getDecorView();
		// Header, post text, model line and both seed replies all load asynchronously, so they are
		// awaited together.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(root, "alice") && showsText(root, "新买的 Aster 跑鞋，很轻。")
						&& "1".equals(text(root, R.id.tv_same_paipai_number))
						&& showsText(root, "看起来不错！") && showsText(root, "多少钱买的？");
			}
		});
		assertEquals("AS-100", text(root, R.id.tv_style_number));
		// The seed post shows two images, one brand header, two replies and two likes. 2楼 being
		// the first floor label means the newest reply is listed first.
		assertEquals(2, shown(root, R.id.riv_image).size());
		assertEquals(1, shown(root, R.id.post_header_brand).size());
		assertEquals("2", text(root, R.id.tv_reply_count_in_barview));
		assertEquals("2", text(root, R.id.tv_like_count_in_barview));
		assertEquals("2楼", text(root, R.id.post_reply_index));

		// the like tab lists the likers (newest first) in place of the replies, the comment tab
		// brings the replies back
		detail.findViewById(R.id.ll_like_bar_in_barview).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "carol".equals(text(root, R.id.post_like_name)) && shown(root, R.id.post_like_name).size() == 2
						&& !showsText(root, "看起来不错！");
			}
		});
		// Switching back must remove the liker rows as well as restore the replies.
		detail.findViewById(R.id.ll_comment_bar_in_barview).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(root, "看起来不错！") && shown(root, R.id.post_like_name).isEmpty();
			}
		});

		// Back finishes with RESULT_OK and returns the post as protobuf bytes under
		// RESULT_KEY_POST, which parseFrom restores. Ids 1 and 101 identify the seed post and its
		// model.
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Proto.Post back = Proto.Post.parseFrom(shadowOf(detail).getResultIntent()
				.getByteArrayExtra(ViewPostActivity.RESULT_KEY_POST));
		assertEquals(1, back.getId());
		assertEquals(101, back.getModelId());
	}

	@Test
	public void detailFromASystemMessageLoadsThePostByItsIds() throws Exception {
		logIn("alice", "alice123");
		Activity messages = Robolectric.buildActivity(com.pritano.android.profile.sysmessage.SysMessageActivity.class)
				.setup().get();
		final View list = messages.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shown(list, R.id.tv_look_detail_in_mesitem).isEmpty();
			}
		});
		// The look-detail link starts the detail with a plain startActivity, so it is read with
		// getNextStartedActivity and not the for-result variant.
		shown(list, R.id.tv_look_detail_in_mesitem).get(0).performClick();
		Intent intent = shadowOf(messages).getNextStartedActivity();
		assertEquals(ViewPostActivity.class.getName(), intent.getComponent().getClassName());
		ViewPostActivity detail = Robolectric.buildActivity(ViewPostActivity.class, intent).setup().get();
		final View root = detail.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(root, "新买的 Aster 跑鞋，很轻。") && showsText(root, "多少钱买的？")
						&& shown(root, R.id.riv_image).size() == 2;
			}
		});
	}

	@Test
	public void withoutItsPostTheDetailStillLeavesAndReplyDoesNothing() {
		logIn("alice", "alice123");
		final List<String> done = new ArrayList<String>();
		// A finished-request listener records every URL, so the test can wait for the failing
		// fetch itself rather than for a view that never appears.
		client().getQueue().addRequestFinishedListener(request -> done.add(request.getUrl()));
		// opened by the ids of a post that is gone: its fetch fails
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPostActivity.class)
				.putExtra("post_id", 999L).putExtra("owner_id", 1001L);
		ViewPostActivity detail = Robolectric.buildActivity(ViewPostActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The trailing ? marks the start of the query string after the path, so only the
				// fetch of post 999 matches and not, say, post 9990.
				return done.toString().contains("/api/posts/999?");
			}
		});
		// With no post loaded, add reply starts nothing and onKeyDown consumes Back. The back
		// button still finishes, but with RESULT_CANCELED, since there is no post to return.
		detail.findViewById(R.id.view_post_add_reply).performClick();
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
		assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
	}

	/** Taps the praise button and waits for the like count it should then show. */
	static void praise(ViewPostActivity detail, final String count) {
		final View root = detail.getWindow().getDecorView();
		detail.findViewById(R.id.btn_zan_in_view_post).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count.equals(text(root, R.id.tv_like_count_in_barview));
			}
		});
	}

	/**
	 * Returns the drawable resource the ImageView was given, read through Robolectric's drawable
	 * shadow. The praise test uses it to tell the like icon from the unlike icon.
	 */
	static int iconOf(Activity activity, int id) {
		return shadowOf(((android.widget.ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void praiseLogsInFirstThenLikesAndUnlikesAndTheFeedGetsTheNewCount() {
		// This second seed post starts with one like, so carol's like takes it to 2.
		final String desc = "流明 Lumen 的新款，颜色很正。";
		ViewPostActivity detail = openFromFeed(desc);
		final View root = detail.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(root, R.id.tv_like_count_in_barview));
			}
		});
		// While signed out, praise starts LoginActivity for a result instead of liking. Once the
		// user is logged in and RESULT_OK is delivered, the count reaching 2 shows the like was
		// carried out.
		detail.findViewById(R.id.btn_zan_in_view_post).performClick();
		ShadowActivity.IntentForResult login = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(com.pritano.android.LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		logIn("carol", "carol123");
		shadowOf(detail).receiveResult(login.intent, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(text(root, R.id.tv_like_count_in_barview));
			}
		});
		assertEquals(R.drawable.post_feed_like_selector, iconOf(detail, R.id.post_feed_like_icon));

		praise(detail, "1");
		assertEquals(R.drawable.post_feed_unlike_selector, iconOf(detail, R.id.post_feed_like_icon));
		praise(detail, "2");
		detail.findViewById(R.id.ll_like_bar_in_barview).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "carol".equals(text(root, R.id.post_like_name)) && shown(root, R.id.post_like_name).size() == 2;
			}
		});

		// Back hands the liked post to the feed, whose card shows it
		detail.findViewById(R.id.btn_back).performClick();
		// The detail's result code and intent are relayed to main with the intent main started it
		// with, and the card then shows the new like count.
		shadowOf(main).receiveResult(viewPostIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.plv_newest_post)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The card is found as in openFromFeed, by adapter position minus first visible
				// position. getChildAt gives null while the card is not laid out, so the null
				// check keeps polling.
				View card = list.getChildAt(positionOf(list, desc) - list.getFirstVisiblePosition());
				return card != null && "2".equals(text(card, R.id.post_feed_like_count));
			}
		});
	}

	/**
	 * A finger from (x1, y1) to (x2, y2): down, past the touch slop, a little further, halfway,
	 * there, and up pause ms later (a pause stops a fling).
	 */
	static void drag(View view, float x1, float y1, float x2, float y2, long pause) {
		// All events share one down time and each step comes 20 ms after the last. The up event is
		// delayed a further pause ms, so the finger looks stopped. The fractions 0, 0.1, 0.15,
		// 0.5, 1, 1 give a down at the start, moves and an up at the end. For example, from y=100
		// to y=700 the moves fall at 160, 190, 400 and 700, and the up at 700. Each event is
		// recycled after dispatch.
		long time = android.os.SystemClock.uptimeMillis();
		float[] at = { 0, 0.1f, 0.15f, 0.5f, 1, 1 };
		for (int i = 0; i < at.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == at.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + i * 20 + (action == MotionEvent.ACTION_UP ? pause : 0), action,
					x1 + (x2 - x1) * at[i], y1 + (y2 - y1) * at[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Pulls the list down (dy > 0) from its top, or up from its end, and lets go. */
	static void pull(PullToRefreshListView view, float dy) {
		// The gesture starts at the view's centre. For a downward pull, the inner list is first
		// dragged down by dy around the middle, with a 500 ms pause so no fling follows and the
		// main looper idled between drags. This repeats until the first visible position is 0 or 1
		// and the top child is not cut off, and only then is the wrapper dragged. An upward pull
		// skips the loop, so the caller must already have scrolled to the end.
		final ListView list = view.getRefreshableView();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// first a scroll of the list itself to its very top, when it is not there
		while (dy > 0 && !(list.getFirstVisiblePosition() <= 1 && list.getChildAt(0).getTop() >= 0)) {
			drag(list, x, y - dy / 2, x, y + dy / 2, 500);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		drag(view, x, y, x, y + dy, 0);
	}

	/**
	 * Submits count replies to post 1 (owner 1001) through the client as the logged-in user, and
	 * waits until processResponse has run count times. The one-element array lets the anonymous
	 * handlers increment a shared counter, since captured locals must be effectively final.
	 */
	static void submitReplies(final int count, String desc) {
		final int[] done = new int[1];
		for (int i = 0; i < count; i++) {
			Proto.Reply reply = Proto.Reply.newBuilder().setPid(1).setPostUid(1001).setDesc(desc).build();
			client().submitReply(reply, new ProtoResponseHandler.SubmitReplyHandler() {
				@Override
				protected void processResponse() {
					done[0]++;
				}
			});
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] == count;
			}
		});
	}

	@Test
	public void pullDownRefreshesTheRepliesAndPullUpPagesThem() {
		logIn("bob", "bob12345");
		// Twenty extra replies plus the two seed replies make 22, yet the detail holds 20 reply
		// rows at first.
		submitReplies(20, "a reply");
		final ViewPostActivity detail = openFromFeed("新买的 Aster 跑鞋，很轻。");
		final View root = detail.getWindow().getDecorView();
		final PullToRefreshListView list = (PullToRefreshListView) detail.findViewById(R.id.view_post_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return items(detail, Proto.Reply.class).size() == 20 && "22".equals(text(root, R.id.tv_reply_count_in_barview));
			}
		});

		// The newest reply is added out of sight. Pulling down reloads the first page, so the new
		// reply comes first and the total shows 23 while the list still holds 20 rows.
		submitReplies(1, "the newest reply");
		pull(list, 600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Proto.Reply> replies = items(detail, Proto.Reply.class);
				return replies.size() == 20 && "the newest reply".equals(replies.get(0).getDesc())
						&& "23".equals(text(root, R.id.tv_reply_count_in_barview)) && !list.isRefreshing();
			}
		});

		// scrolled to the end (the last row at the top), the list pulls up the older replies
		list.getRefreshableView().setSelection(list.getRefreshableView().getCount() - 2);
		// setSelection near the end scrolls the list, and waiting for the last row to be visible
		// makes the upward pull start at the list's end.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getRefreshableView().getLastVisiblePosition() == list.getRefreshableView().getCount() - 1;
			}
		});
		// Pulling up appends the older replies, giving all 23, with the oldest seed reply last at
		// index 22.
		pull(list, -600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Proto.Reply> replies = items(detail, Proto.Reply.class);
				return replies.size() == 23 && "看起来不错！".equals(replies.get(22).getDesc()) && !list.isRefreshing();
			}
		});
	}

	@Test
	public void aPhotoOpensFullScreenSwipesAndATapCloses() {
		ViewPostActivity detail = openFromFeed("新买的 Aster 跑鞋，很轻。");
		final View root = detail.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(root, R.id.riv_image).size() == 2;
			}
		});
		// Tapping the second image opens the viewer at index 1, shown as 2 / 2.
		shown(root, R.id.riv_image).get(1).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ViewPhotoActivity.class.getName(), intent.getComponent().getClassName());
		ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.view_photo_pager);
		TextView indicator = (TextView) viewer.findViewById(R.id.view_photo_indicator);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2 / 2", indicator.getText().toString());

		// A drag from 10% to 90% of the width moves the finger rightward, paging back to the first
		// photo.
		drag(pager, pager.getWidth() * 0.1f, pager.getHeight() / 2f, pager.getWidth() * 0.9f, pager.getHeight() / 2f, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// the next frames draw the pager, which ends its scroll (Robolectric draws no frames)
		pager.computeScroll();
		pager.computeScroll();
		assertEquals(0, pager.getScrollX());
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1 / 2", indicator.getText().toString());

		assertFalse(viewer.isFinishing());
		// A drag that never moves acts as a tap. After the looper idles, it closes the viewer.
		drag(pager, pager.getWidth() / 2f, pager.getHeight() / 2f, pager.getWidth() / 2f, pager.getHeight() / 2f, 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertTrue(viewer.isFinishing());
	}
}
