/*
 * Drives the brand screen against the test server through Robolectric: the Hot grid of featured
 * brands, the All list grouped by index letter with its side bar, the search box, the brand
 * chooser that compose opens, and the comparator that orders indexes. The helpers build state step
 * by step. openBrandTab clicks the second main tab, and openAllTab then clicks the second brand
 * tab. shown and waitFor poll until views hold rows, and rows turns any list adapter into short
 * strings that the tests compare against the server's seeded brands. post and drag act as a user
 * writing a post and pulling a list down to refresh.
 */
package com.pritano.android.brand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.BrandBox;
import com.pritano.android.data.DataStore;
import com.pritano.android.brand.posts.BrandPostsActivity;
import com.pritano.android.client.ProtoResponseHandler.SubmitPostHandler;
import com.pritano.android.post.ComposeActivity;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.view.ClearEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class BrandTabTest extends AppTestCase {

	/** MainActivity with the "brand" tab of its TabBar clicked (TabBar's TabHost took the id of its <fragment> tag). */
	static Activity openBrandTab() {
		// setup() takes the activity through create, start and resume, so the tab bar is laid out
		// before its child at index 1, the second tab, is clicked.
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) activity.findViewById(R.id.tab_bar)).getTabWidget().getChildTabViewAt(1).performClick();
		return activity;
	}

	/** Waits for a view to be shown and for its list (when it is one) to hold rows. */
	static View shown(final Activity activity, final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view is looked up anew on each poll, since a tab switch can add it later; a
				// list counts as shown only once it has laid out a child, so an empty adapter
				// keeps the wait going.
				View view = activity.findViewById(id);
				return view != null && view.isShown()
						&& (!(view instanceof AdapterView) || ((AdapterView<?>) view).getChildCount() > 0);
			}
		});
		return activity.findViewById(id);
	}

	/** A finger dragged dy pixels down (or up when negative) from the middle of the view. */
	public static void drag(View view, int dy) {
		// Every event shares the down time t, and the gesture starts at the view's centre, so a
		// drag longer than half the height ends outside the view.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 10 ms apart each add a tenth of dy: with dy 600 the finger sits at y+60, y+120
		// and so on up to y+600, then lifts at t+120 where the last move left it.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** Posts as the logged-in user through the app's client; answers the new post's id. */
	public static long post(String desc, long brandId) {
		// A one-element array lets the anonymous handler hand the id back out; 0 means no answer
		// yet, so the wait below polls until the server's pid arrives.
		final long[] id = new long[1];
		client().submitPost(Proto.Post.newBuilder().setDesc(desc).setBrandId(brandId).build(), new SubmitPostHandler() {
			@Override
			protected void processResponse() {
				id[0] = getResponse().getPid();
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return id[0] != 0;
			}
		});
		return id[0];
	}

	/** What the adapter's rows show: "L|" for a letter header, the name, "*" for the featured mark. */
	static List<String> rows(AbsListView list) {
		// Every adapter position is requested, not just the laid-out children, so rows off screen
		// are read too, each built without a recycled view.
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.brand_item_row_name);
			// A row without a brand name view is a plain text row, such as the search's no-result
			// line, and is recorded as its text alone.
			if (name == null) {
				rows.add(((TextView) row.findViewById(R.id.simple_text_tv)).getText().toString());
				continue;
			}
			TextView letter = (TextView) row.findViewById(R.id.catalog);
			// The letter prefix appears only where the catalog view is visible: a visible "L"
			// header, the name "流明 Lumen" and a visible featured mark give "L|流明 Lumen*".
			rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() + "|" : "") + name.getText()
					+ (row.findViewById(R.id.brand_item_row_featured).getVisibility() == View.VISIBLE ? "*" : ""));
		}
		return rows;
	}

	/** Opens the All tab of the brand tabs. */
	static Activity openAllTab(Activity activity) {
		// Waiting for the Hot grid first makes sure the brand tabs exist before their TabHost is
		// looked up.
		shown(activity, R.id.brand_hot_gridview);
		// The brand TabHost is reached as the third parent of the back button, so this lookup
		// depends on that layout nesting; index 1 is the All tab.
		TabHost tabs = (TabHost) activity.findViewById(R.id.btn_back_in_brand).getParent().getParent().getParent();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		shown(activity, R.id.brand_all_listview);
		return activity;
	}

	@Test
	public void hotTabShowsFeaturedLogosWithCountsAndPullReloads() {
		Activity activity = openBrandTab();
		PullToRefreshGridView pull = (PullToRefreshGridView) shown(activity, R.id.brand_hot_gridview);
		final AbsListView grid = pull.getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});
		// Cells are read from the laid-out children: each adds its shown post count, then the
		// display name of the adapter item at the same position.
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			cells.add(((TextView) grid.getChildAt(i).findViewById(R.id.brand_item_block_count)).getText().toString());
			Proto.Brand brand = (Proto.Brand) grid.getAdapter().getItem(i);
			cells.add(brand.getDisplayName());
		}
		// Seven featured brands appear in server order with their counts; Birchwood, the third
		// cell, starts at 0.
		assertEquals("[2, Aster, 1, Cobalt, 0, Birchwood, 1, 流明 Lumen, 0, Pinecrest, 0, 素乐 Solace, 0, 臻品]",
				cells.toString());
		// the logo served by the stub replaces default_brand
		final ImageView logo = (ImageView) grid.getChildAt(0).findViewById(R.id.brand_item_block_logo);
		// Polls until the image loader has put in place a bitmap that was not made from the
		// default_brand resource.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return logo.getDrawable() instanceof BitmapDrawable && shadowOf(logo.getDrawable()).getCreatedFromResId() != R.drawable.default_brand;
			}
		});

		// Posting needs a logged-in user; brand 3 is Birchwood in grid cell 2, so after the 600 px
		// pull-down refresh that cell's count should go from 0 to 1.
		logIn("carol", "carol123");
		post("Birchwood 的第一帖", 3);
		drag(pull, 600);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(grid.getChildAt(2), "1");
			}
		});
	}

	@Test
	public void hotTabToastsWhenTheBrandsCannotBeLoaded() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server stops after setup but before the tab is clicked, so the brand list request
		// fails and the failure toast, matched by its string resource, must appear.
		server.stop();
		((TabHost) activity.findViewById(R.id.tab_bar)).getTabWidget().getChildTabViewAt(1).performClick();
		final String failure = activity.getString(R.string.get_brandlist_failure);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(failure);
			}
		});
	}

	@Test
	public void allTabFailingAfterTheScreenIsLeftDoesNotCrash() {
		// The controller is kept so the activity can later be driven through pause, stop and
		// destroy.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Activity activity = main.get();
		((TabHost) activity.findViewById(R.id.tab_bar)).getTabWidget().getChildTabViewAt(1).performClick();
		shown(activity, R.id.brand_hot_gridview);
		// The server stops only after the Hot grid has loaded, so only the All tab's request
		// fails.
		server.stop();
		TabHost tabs = (TabHost) activity.findViewById(R.id.btn_back_in_brand).getParent().getParent().getParent();
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		// Running pending fragment transactions at once creates the All tab's view, so the list
		// can be found before the activity is torn down.
		activity.getFragmentManager().executePendingTransactions();
		final ListView list = (ListView) activity.findViewById(R.id.brand_all_listview);
		// The activity is destroyed while the All request is still out; the test passes if the
		// adapter then reports the load as done without an exception.
		main.pause().stop().destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BrandDataAllAdapter) list.getAdapter()).hasLoaded();
			}
		});
	}

	@Test
	public void brandsWithoutALogoOrWithALowerCaseOrEmptyIndexStillShow() {
		// A bare Activity is enough here, because the adapters are built directly and fed a
		// BrandBox with no server call.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CupApplication app = (CupApplication) activity.getApplication();
		// The indexes cover a lower-case letter, an empty string and an upper-case letter, and
		// each brand has the logo key "none".
		BrandBox box = new BrandBox(Arrays.asList(brand("a", "Anta"), brand("", "Blank"), brand("B", "Bose")),
				new DataStore(Proto.DataHolder.getDefaultInstance()));
		BrandDataAllAdapter all = new BrandDataAllAdapter(activity, app, null);
		all.onDataChanged(box);
		ListView list = new ListView(activity);
		list.setAdapter(all);
		// The lower-case "a" still heads its own group, while the empty index gives "Blank" no
		// letter header.
		assertEquals(Arrays.asList("a|Anta", "Blank", "B|Bose"), rows(list));
		BrandDataHotAdapter hot = new BrandDataHotAdapter(activity, app);
		// The Hot adapter takes the same box as a REFRESH load; a brand with no posts shows the
		// count 0.
		hot.onDataLoaded(box, Proto.LoadType.REFRESH, null);
		assertEquals("0", ((TextView) hot.getView(0, null, list).findViewById(R.id.brand_item_block_count)).getText().toString());
	}

	private static Proto.Brand brand(String index, String name) {
		// The id is the name's length, so "Blank" gets 5 while "Anta" and "Bose" both get 4.
		return Proto.Brand.newBuilder().setId(name.length()).setIndex(index).setDisplayName(name).setLogo("none").build();
	}

	@Test
	public void allTabGroupsBrandsByLetterAndSideBarJumps() {
		Activity activity = openAllTab(openBrandTab());
		final ListView list = (ListView) activity.findViewById(R.id.brand_all_listview);
		// Groups follow letter order with "#" last, and Kestrel, which sits under two letters,
		// gets a row in both the H and K groups.
		assertEquals(Arrays.asList("A|Aster*", "安贝 Anbei", "B|Birchwood*", "C|Cobalt*", "Cedar & Co", "D|Dunmore",
				"H|Kestrel 红隼", "K|Kestrel 红隼", "L|流明 Lumen*", "N|Nordvik", "O|欧比特 Orbit", "P|Pinecrest*",
				"S|Saltmarsh", "素乐 Solace*", "Z|臻品*", "#|7th Avenue", "361 Works"), rows(list));

		final SideBar bar = (SideBar) activity.findViewById(R.id.sidrbar);
		// The dialog view shows the letter under the finger while the bar is pressed.
		TextView big = (TextView) activity.findViewById(R.id.dialog);
		final long t = SystemClock.uptimeMillis();
		// "L" is the 13th of the bar's 28 letters
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 12.5f / 28, 0));
		// A touch at 12.5/28 of the height lands midway through the 13th slot, away from its
		// borders, so rounding cannot pick a neighbouring letter.
		assertEquals("L", big.getText().toString());
		assertTrue(big.isShown());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Position 8 is the "L|流明 Lumen*" row, with eight rows from A through K before it.
				if (list.getFirstVisiblePosition() == 8) {
					return true;
				}
				// the tab loads its brands twice; touch again, as a user would, while it reloads
				bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, bar.getHeight() * 12.5f / 28, 0));
				bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 12.5f / 28, 0));
				return false;
			}
		});
		// Lifting the finger hides the big letter again, as INVISIBLE rather than GONE.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, bar.getHeight() * 12.5f / 28, 0));
		assertEquals(View.INVISIBLE, big.getVisibility());
	}

	@Test
	public void searchListsBrandsByKeyAndClearIconHidesThem() {
		Activity activity = openAllTab(openBrandTab());
		ClearEditText box = (ClearEditText) activity.findViewById(R.id.filter_edit);
		ListView results = (ListView) activity.findViewById(R.id.lv_search_list_in_brandalltab);
		box.requestFocus();
		// Matching ignores case, so "LU" finds only Lumen.
		box.setText("LU");
		assertEquals(Arrays.asList("流明 Lumen*"), rows(results));
		assertTrue(results.isShown());
		box.setText("xyz");
		// A key that matches nothing gives one plain row holding the no_result string, which rows
		// reads through its simple text view.
		assertEquals(Arrays.asList(activity.getString(R.string.no_result)), rows(results));
		box.setText("sule");
		// "sule" matches Solace; clicking the result opens the brand's posts screen with its id,
		// 12, as the BrandId extra.
		results.performItemClick(results.getChildAt(0), 0, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BrandPostsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(12, open.getLongExtra("BrandId", -1));

		box.setText("lu");
		long t = SystemClock.uptimeMillis();
		// The press and release land 2 px left of the right padding at height 10, the spot the
		// test expects to hit the clear icon; clearing empties the box and sets the result list to
		// GONE.
		float x = box.getWidth() - box.getPaddingRight() - 2;
		box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, results.getVisibility());
	}

	@Test
	public void searchMatchesAnyKeyAndListsEachBrandOnce() {
		Activity activity = openAllTab(openBrandTab());
		ClearEditText box = (ClearEditText) activity.findViewById(R.id.filter_edit);
		ListView results = (ListView) activity.findViewById(R.id.lv_search_list_in_brandalltab);
		// "bochi" and "hongsun" are keys only; Kestrel sits under two letters
		box.setText("bochi");
		assertEquals(Arrays.asList("Birchwood*"), rows(results));
		// A Chinese character in the display name also matches.
		box.setText("红");
		assertEquals(Arrays.asList("Kestrel 红隼"), rows(results));
		// "ng" matches both Kestrel and Lumen in list order, and Kestrel appears once although the
		// All list holds it under two letters.
		box.setText("ng");
		assertEquals(Arrays.asList("Kestrel 红隼", "流明 Lumen*"), rows(results));
	}

	@Test
	public void choosingABrandHandsItsNameAndIdBackToCompose() {
		// The compose screen's brand bar starts the chooser, and that intent is replayed into a
		// new ChooseBrandActivity, so the chooser runs as compose asked and shows its back button.
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		compose.findViewById(R.id.compose_choose_band_bar).performClick();
		Intent intent = shadowOf(compose).getNextStartedActivity();
		ChooseBrandActivity choose = Robolectric.buildActivity(ChooseBrandActivity.class, intent).setup().get();
		assertTrue(choose.findViewById(R.id.btn_back_in_brand).isShown());
		openAllTab(choose);
		ListView list = (ListView) choose.findViewById(R.id.brand_all_listview);
		// row 7 of the sorted list: "K|Kestrel 红隼"
		list.performItemClick(list.getChildAt(0), 7, 0);
		// The position argument, not the view passed, picks the brand: row 7 is Kestrel, id 16,
		// which the chooser returns in selected_brand_id before finishing with RESULT_OK.
		assertTrue(choose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
		Intent result = shadowOf(choose).getResultIntent();
		assertEquals(16, result.getLongExtra("selected_brand_id", -1));
		// receiveResult hands the result to compose as if the chooser had returned, and the hint
		// then shows the chosen name.
		shadowOf(compose).receiveResult(intent, Activity.RESULT_OK, result);
		assertEquals("Kestrel 红隼", ((TextView) compose.findViewById(R.id.compose_select_brand_hint)).getText().toString());

		// A second chooser left by its back button finishes with RESULT_CANCELED.
		ChooseBrandActivity again = Robolectric.buildActivity(ChooseBrandActivity.class, intent).setup().get();
		again.findViewById(R.id.btn_back_in_brand).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	@Test
	public void sortPutsAtFirstAndHashLastKeepingGroupsTogether() {
		// 35 indexes: enough for the merging sort, which rejects a comparator that is not consistent
		String indexes = "#BBBBB@BBB@@@@@B@@@B@A@@BB@B@@@AB#Z";
		// Each brand carries only an index, one character of the string.
		List<Proto.Brand> brands = new ArrayList<Proto.Brand>();
		for (int i = 0; i < indexes.length(); i++) {
			brands.add(Proto.Brand.newBuilder().setIndex(indexes.substring(i, i + 1)).build());
		}
		// The 35 entries hold 16 "@", 2 "A", 14 "B", 1 "Z" and 2 "#"; Java's list sort uses binary
		// insertion below 32 elements and merging from there on, which is where an inconsistent
		// comparator can raise an IllegalArgumentException.
		Collections.sort(brands, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (Proto.Brand brand : brands) {
			order.append(brand.getIndex());
		}
		// After sorting, every "@" comes first, the letters follow in order, and "#" comes last.
		assertEquals("@@@@@@@@@@@@@@@@AABBBBBBBBBBBBBBZ##", order.toString());
	}
}
