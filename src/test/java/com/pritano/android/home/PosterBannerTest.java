/*
 * Checks the home banner, a GalleryFlow inside the feed list, and PosterActivity. The banner shows
 * the stub's posters with one dot each, moves on after five seconds of main looper time, and opens
 * a poster's page on tap. It also keeps playing after a feed fragment's view is detached and
 * attached again. The shown poster is read from the Proto.Poster tag on the gallery's selected
 * view, and the waits poll until that tag is set, since posters arrive after the feed starts.
 */
package com.pritano.android.home;

import static com.pritano.android.home.LatestFeedTest.feed;
import static com.pritano.android.home.LatestFeedTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Proto;
import com.pritano.android.home.poster.PosterActivity;
import com.pritano.android.view.GalleryFlow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Poster banner and poster page. */
public class PosterBannerTest extends AppTestCase {

	@Test
	public void bannerShowsThePostersWithDotsAndAdvancesEveryFiveSeconds() {
		MainActivity activity = startMain();
		final GalleryFlow gallery = (GalleryFlow) feed(activity, R.id.plv_newest_post).findViewById(R.id.gallery_in_homebanner);
		waitFor(() -> poster(gallery) != null);
		assertEquals("春季新品", poster(gallery).getTitle());
		// GALLERY_IND holds the dot view ids: with the stub's three posters, the first three are
		// visible and the rest gone.
		for (int i = 0; i < Constants.GALLERY_IND.length; i++) {
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, gallery.getRootView().findViewById(Constants.GALLERY_IND[i]).getVisibility());
		}
		// The wait ends once the selected image is no longer made from the fakeposter resource.
		waitFor(() -> shadowOf(((ImageView) gallery.getSelectedView()).getDrawable()).getCreatedFromResId() != R.drawable.fakeposter);

		// Five seconds on the main looper move the banner to the second poster, and dot 1 turns
		// into the white dot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("晒单有奖", poster(gallery).getTitle());
		ImageView dot = (ImageView) gallery.getRootView().findViewById(Constants.GALLERY_IND[1]);
		assertEquals(R.drawable.white_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingAPosterOpensItsPage() {
		MainActivity activity = startMain();
		final GalleryFlow gallery = (GalleryFlow) feed(activity, R.id.plv_newest_post).findViewById(R.id.gallery_in_homebanner);
		waitFor(() -> poster(gallery) != null);
		gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PosterActivity.class.getName(), intent.getComponent().getClassName());
		PosterActivity page = Robolectric.buildActivity(PosterActivity.class, intent).setup().get();
		assertEquals("春季新品", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf((WebView) page.findViewById(R.id.webview_in_poster)).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "/pages/1", url);
	}

	@Test
	public void bannersStillShowAndPlayWhenTheirFeedsViewIsMadeAgain() {
		MainActivity activity = startMain();
		remakeAndPlay(activity, "NewestTab");
		// The recommendation tab is opened by its title before its fragment is looked up by tag.
		RecommendFeedTest.clickText(activity.getWindow().getDecorView(), activity.getString(R.string.recommendation_tab_title));
		remakeAndPlay(activity, "RecommendationTab");
	}

	/** The feed's view is destroyed and made again, the fragment kept; its shown banner still plays. */
	private static void remakeAndPlay(MainActivity activity, String tag) {
		FragmentManager fm = activity.getFragmentManager();
		Fragment feed = fm.findFragmentByTag(tag);
		waitFor(() -> banner(feed) != null && poster(banner(feed)) != null);
		// Detach then attach with commitNow destroys and rebuilds the fragment's view at once
		// while the fragment object stays. The banner is then looked up anew because the old view
		// is gone.
		fm.beginTransaction().detach(feed).commitNow();
		fm.beginTransaction().attach(feed).commitNow();
		waitFor(() -> banner(feed) != null && poster(banner(feed)) != null);
		GalleryFlow gallery = banner(feed);
		// Dot 2 visible shows that the rebuilt banner has its three posters again. The title
		// changing after five seconds shows that advancing restarted.
		assertEquals(View.VISIBLE, ((View) gallery.getParent()).findViewById(Constants.GALLERY_IND[2]).getVisibility());
		String title = poster(gallery).getTitle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotEquals(title, poster(gallery).getTitle());
	}

	/**
	 * Null while the fragment has no view, as right after a detach.
	 */
	private static GalleryFlow banner(Fragment feed) {
		return feed.getView() == null ? null : (GalleryFlow) feed.getView().findViewById(R.id.gallery_in_homebanner);
	}

	@Test
	public void aPosterPageWithoutAnAddressShowsNoWaitingDialog() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// Starts the poster page with a null address. After setup() has resumed it, the latest
		// dialog, if any, must not be showing.
		PosterActivity.start(from, "春季新品", null);
		Robolectric.buildActivity(PosterActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		Dialog hud = ShadowDialog.getLatestDialog();
		assertTrue(hud == null || !hud.isShowing());
	}

	private static Proto.Poster poster(GalleryFlow gallery) {
		View selected = gallery.getSelectedView();
		return selected == null ? null : (Proto.Poster) selected.getTag();
	}
}
