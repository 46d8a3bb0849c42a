/*
 * Robolectric tests of a brand's post list: opening it from the brand grid, switching between
 * publish-time and reply-time order through the top-right dialog, paging to the end in each order,
 * starting a post for the brand, and liking, replying to and opening a post from the list. The
 * helpers do the following: submit replies through the client, read the rows between the list's
 * header and footer views, wait for an expected row count, and read which drawable a dialog's
 * radio image was made from. The data comes from the stub server; tests add posts and replies to
 * set up the order they check.
 */
package com.pritano.android.brand;

import static com.pritano.android.brand.BrandTabTest.drag;
import static com.pritano.android.brand.BrandTabTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritano.android.AppTestCase;
import com.pritano.android.LoginActivity;
import com.pritano.android.R;
import com.pritano.android.base.Proto;
import com.pritano.android.brand.posts.BrandPostsActivity;
import com.pritano.android.brand.posts.TopRightDialog;
import com.pritano.android.client.ProtoResponseHandler.SubmitReplyHandler;
import com.pritano.android.post.ComposeActivity;
import com.pritano.android.post.ComposeReplyActivity;
import com.pritano.android.post.ViewPostActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class BrandPostsTest extends AppTestCase {

	static void reply(long pid, long owner, String desc) {
		final boolean[] done = new boolean[1];
		// The reply is built from the post id, the post owner's uid and the text; the flag ends
		// the wait once the server has answered.
		client().submitReply(Proto.Reply.newBuilder().setPid(pid).setPostUid(owner).setDesc(desc).build(),
				new SubmitReplyHandler() {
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
	}

	/** The post texts the list shows, and the no-more line when it shows. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Header and footer views are skipped. A row's text is its post content, or the empty-text
		// line for the no-more row.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.post_feed_content);
			rows.add((text != null ? text : (TextView) row.findViewById(R.id.empty_text_tv)).getText().toString());
		}
		return rows;
	}

	/** Waits for the list to hold as many rows as expected, then compares them. */
	static void waitForRows(final ListView list, List<String> expected) {
		// The count includes header and footer views; for example, with one of each, 20 expected
		// rows wait for 22. Waiting on the count first keeps a half-loaded list from being
		// compared.
		final int count = expected.size() + list.getHeaderViewsCount() + list.getFooterViewsCount();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
		assertEquals(expected, rows(list));
	}

	static int checkedLook(Activity dialog, int id) {
		// Returns the resource id the image's drawable was created from, so radio_selected and
		// radio_unselected can be compared.
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void brandPostsSortByReplyOrTimeAndStartAPostForTheBrand() {
		logIn("carol", "carol123");
		// Carol replies to post 1, so the reply order differs from the publish order. She then
		// logs out, so that starting a post later goes through login.
		reply(1, 1001, "还有货吗？");
		client().logout();
		Activity main = BrandTabTest.openBrandTab();
		GridView grid = (GridView) BrandTabTest.shown(main, R.id.gridview);
		// The first grid item is the brand Aster, as the title check below confirms.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		BrandPostsActivity activity = Robolectric.buildActivity(BrandPostsActivity.class, open).setup().get();
		assertEquals("Aster", ((TextView) activity.findViewById(R.id.tv_title_in_brandofposts)).getText().toString());
		assertTrue(activity.findViewById(R.id.iv_featured_in_brandofposts).isShown());
		final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.plv_mylist_in_brandofposts))
				.getRefreshableView();
		String end = activity.getString(R.string.no_more_item);
		List<String> byTime = Arrays.asList("Which Aster model should I pick next?", "新买的 Aster 跑鞋，很轻。", end);
		waitForRows(list, byTime);

		activity.findViewById(R.id.btn_more_in_brandofposts).performClick();
		Activity dialog = Robolectric.buildActivity(TopRightDialog.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(R.drawable.radio_selected, checkedLook(dialog, R.id.iv_publish_time_in_right_dialog));
		dialog.findViewById(R.id.ll_reply_time_in_right_dialog).performClick();
		assertEquals(R.drawable.radio_selected, checkedLook(dialog, R.id.iv_reply_time_in_right_dialog));
		assertEquals(R.drawable.radio_unselected, checkedLook(dialog, R.id.iv_publish_time_in_right_dialog));
		waitForRows(list, Arrays.asList("新买的 Aster 跑鞋，很轻。", "Which Aster model should I pick next?", end));
		dialog.findViewById(R.id.ll_publish_time_in_right_dialog).performClick();
		waitForRows(list, byTime);

		dialog.findViewById(R.id.ll_new_post_in_right_dialog).performClick();
		Intent login = shadowOf(dialog).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		logIn("carol", "carol123");
		// Once the login returns OK, the dialog starts the composer and finishes. The composer
		// shows Aster as its brand.
		shadowOf(dialog).receiveResult(login, Activity.RESULT_OK, new Intent());
		Intent compose = shadowOf(dialog).getNextStartedActivity();
		assertTrue(dialog.isFinishing());
		Activity composer = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
		assertEquals("Aster", ((TextView) composer.findViewById(R.id.compose_select_brand_hint)).getText().toString());
	}

	@Test
	public void aRecreatedMoreDialogStillStartsAPostForTheBrand() {
		logIn("carol", "carol123");
		BrandPostsActivity activity = openBrand(1, "Aster");
		activity.findViewById(R.id.btn_more_in_brandofposts).performClick();
		Activity dialog = Robolectric.buildActivity(TopRightDialog.class,
				shadowOf(activity).getNextStartedActivity()).setup().recreate().get();
		dialog.findViewById(R.id.ll_new_post_in_right_dialog).performClick();
		Intent compose = shadowOf(dialog).getNextStartedActivity();
		assertEquals(1, compose.getLongExtra("brand-id", -1));
		Activity composer = Robolectric.buildActivity(ComposeActivity.class, compose).setup().get();
		assertEquals("Aster", ((TextView) composer.findViewById(R.id.compose_select_brand_hint)).getText().toString());
	}

	static BrandPostsActivity openBrand(long id, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrandPostsActivity.class);
		intent.putExtra("BrandId", id);
		intent.putExtra("brand_name", name);
		return Robolectric.buildActivity(BrandPostsActivity.class, intent).setup().get();
	}

	/** Scrolls to the end and pulls up. */
	static void pullUp(BrandPostsActivity activity, final ListView list) {
		// Selects the last post row before the footers and waits until the last position is
		// visible, so the upward drag happens at the end of the list.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getLastVisiblePosition() == list.getCount() - 1;
			}
		});
		drag(activity.findViewById(R.id.plv_mylist_in_brandofposts), -600);
	}

	static List<String> names(String... names) {
		return Arrays.asList(names);
	}

	@Test
	public void bothOrdersPageTheirOwnWayToTheEnd() {
		logIn("alice", "alice123");
		// Index 0 is unused; ids[i] holds the post "Nordvik n" + i for brand 8.
		long[] ids = new long[22];
		for (int i = 1; i <= 21; i++) {
			ids[i] = post("Nordvik n" + i, 8);
		}
		// Moving the clock one second puts both replies after every post.
		server.advanceClock(1000);
		reply(ids[1], 1001, "顶一下！");
		reply(ids[2], 1001, "顶一下！");
		BrandPostsActivity activity = openBrand(8, "Nordvik");
		String end = activity.getString(R.string.no_more_item);
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.plv_mylist_in_brandofposts))
				.getRefreshableView();
		List<String> byTime = new ArrayList<String>();
		// 21 posts and a first page of 20 give n21 down to n2. n1 arrives with the pull-up,
		// followed by the no-more row.
		for (int i = 21; i >= 2; i--) {
			byTime.add("Nordvik n" + i);
		}
		waitForRows(list, byTime);
		pullUp(activity, list);
		byTime.add("Nordvik n1");
		byTime.add(end);
		waitForRows(list, byTime);

		activity.findViewById(R.id.btn_more_in_brandofposts).performClick();
		Activity dialog = Robolectric.buildActivity(TopRightDialog.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		dialog.findViewById(R.id.ll_reply_time_in_right_dialog).performClick();
		// The two replied posts come first, n2 before n1. The other 18 fill the first page from
		// n21 down to n4, and n3 and the end row come on the next page.
		List<String> byReply = new ArrayList<String>(names("Nordvik n2", "Nordvik n1"));
		for (int i = 21; i >= 4; i--) {
			byReply.add("Nordvik n" + i);
		}
		waitForRows(list, byReply);
		pullUp(activity, list);
		byReply.add("Nordvik n3");
		byReply.add(end);
		waitForRows(list, byReply);
	}

	static void waitForRowText(final ListView list, final int id, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The child at index 1 is the row the test acts on, the same one the clicks below
				// use.
				View row = list.getChildAt(1);
				return row != null && row.findViewById(id) != null
						&& ((TextView) row.findViewById(id)).getText().toString().equals(text);
			}
		});
	}

	@Test
	public void likeReplyAndOpenAPostAsOnTheFeeds() {
		BrandPostsActivity activity = openBrand(7, "流明 Lumen");
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.plv_mylist_in_brandofposts))
				.getRefreshableView();
		// Waits until the row has loaded and shows one like before it is clicked.
		waitForRowText(list, R.id.post_feed_like_count, "1");
		// logged out: login first, then the like goes through
		list.getChildAt(1).findViewById(R.id.post_feed_like_bar).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		logIn("carol", "carol123");
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent());
		waitForRowText(list, R.id.post_feed_like_count, "2");

		list.getChildAt(1).findViewById(R.id.post_feed_comment_bar).performClick();
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeReplyActivity.class.getName(), reply.getComponent().getClassName());
		// Returning OK from the reply screen makes the row reload and show one reply.
		shadowOf(activity).receiveResult(reply, Activity.RESULT_OK, new Intent());
		waitForRowText(list, R.id.post_feed_reply_count, "1");

		// Position 1 matches child 1, so this opens the same post the like and reply went to.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(ViewPostActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
