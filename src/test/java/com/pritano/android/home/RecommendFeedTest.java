/*
 * Tests the Recommended feed's paging over featured posts on the stub. It also provides clickText,
 * which PosterBannerTest uses to switch tabs by their shown titles. clickText finds the first
 * TextView, in depth-first order, whose whole text equals the one given, then climbs its parents
 * to the first clickable view and clicks it.
 */
package com.pritano.android.home;

import static com.pritano.android.home.LatestFeedTest.call;
import static com.pritano.android.home.LatestFeedTest.feed;
import static com.pritano.android.home.LatestFeedTest.pull;
import static com.pritano.android.home.LatestFeedTest.scrollToEnd;
import static com.pritano.android.home.LatestFeedTest.session;
import static com.pritano.android.home.LatestFeedTest.startMain;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;

import org.json.JSONObject;
import org.junit.Test;

/** Recommended feed. */
public class RecommendFeedTest extends AppTestCase {

	@Test
	public void showsTheFeaturedPostsPagedByOffset() throws Exception {
		String bob = session(server, "bob", "bob12345");
		for (int i = 1; i <= 19; i++) {
			// Nineteen more posts from bob, each marked featured on the stub, sit above the seed's
			// featured ones.
			long id = call(server, "POST", "/api/posts", bob, new JSONObject().put("desc", "Featured " + i)).getLong("id");
			server.featurePost(id, 0);
		}
		final MainActivity activity = startMain();
		clickText(activity.getWindow().getDecorView(), activity.getString(R.string.recommendation_tab_title));
		final PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.plv_recommend_post);
		final ListView list = feed(activity, R.id.plv_recommend_post);
		final String noMore = activity.getString(R.string.no_more_item);
		waitFor(() -> showsText(list, "Featured 19"));
		scrollToEnd(list, true);
		// the seed's later featured post ends the first page; the unfeatured ones never show
		assertTrue(showsText(list, "Cobalt One after a month of daily use.") && !showsText(list, noMore));

		pull(ptr, false);
		waitFor(() -> {
			scrollToEnd(list, true);
			return showsText(list, "新买的 Aster 跑鞋，很轻。") && showsText(list, noMore);
		});
		assertTrue(!showsText(list, "Which Aster model should I pick next?"));
	}

	/** Clicks the clickable view that holds the shown text (a tab, a button). */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		// If findText answers null, the first isClickable call throws and ends the test.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		waitFor(() -> true);
	}

	private static View findText(View root, String text) {
		if (root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
