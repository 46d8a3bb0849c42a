/*
 * A launch of the main screen must show all four tab labels, the latest tab's title and two posts'
 * texts together.
 */
package com.pritano.android;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startShowsFourTabsAndTheLatestPosts() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View root = activity.getWindow().getDecorView();
		// Requests answer on other threads, so waitFor idles the main looper until all seven texts
		// show at once, failing after 15 seconds.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(root, activity.getString(R.string.tab_home))
						&& showsText(root, activity.getString(R.string.tab_brand))
						&& showsText(root, activity.getString(R.string.tab_profile))
						&& showsText(root, activity.getString(R.string.tab_compose))
						&& showsText(root, activity.getString(R.string.latest_tab_title))
						&& showsText(root, "Which Aster model should I pick next?")
						&& showsText(root, "流明 Lumen 的新款，颜色很正。");
			}
		});
	}
}
