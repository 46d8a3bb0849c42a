package com.pritano.android.post;

import static com.pritano.android.post.ViewPostActivityTest.positionOf;
import static com.pritano.android.post.ViewPostActivityTest.pull;
import static com.pritano.android.post.ViewPostActivityTest.shown;
import static com.pritano.android.post.ViewPostActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.view.PhotoGridAdapter;
import com.pritano.android.view.PhotoSourceDialogFragment;
import com.pritano.android.view.PromptDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

/** Composing a post: photos, brand, tags, cancel, send. */
@Config(qualifiers = "w400dp-h1600dp")
public class ComposeActivityTest extends AppTestCase {

	/**
	 * Read once when the class loads, from a path relative to the working directory; an
	 * IOException becomes an AssertionError.
	 */
	static final byte[] PNG = readPng();

	/**
	 * Set by openFromTab. composeStart keeps the start intent so that the compose result can be
	 * handed back to main.
	 */
	MainActivity main;
	ShadowActivity.IntentForResult composeStart;

	static byte[] readPng() {
		try {
			return Files.readAllBytes(new File("stubs/server/data/files/seed-photo-3.png").toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The device's media provider, as far as the framework uses it: for an app targeting an old
	 * SDK, an intent's file:// EXTRA_OUTPUT is scanned into a content:// URI of the same file.
	 */
	static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Shared by every instance. mountStorage clears it before each test, so URI numbering
		 * restarts at 1.
		 */
		static final java.util.Map<Uri, File> FILES = new java.util.HashMap<Uri, File>();

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Each call names the next URI from the map size plus one, so the first call gets
			// media/1. It records arg as that URI's file and returns the URI in EXTRA_STREAM.
			Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
			FILES.put(uri, new File(arg));
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, android.content.ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mountStorage() {
		// Before each test: mounted external storage, an empty URI map, and the provider
		// registered under MediaStore.AUTHORITY.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaProvider.FILES.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Logged in as alice, the compose tab of the main screen opens the compose screen. */
	ComposeActivity openFromTab() {
		logIn("alice", "alice123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the tab bar fragment's TabHost (its view takes the fragment's id)
		((TabHost) main.findViewById(R.id.tab_bar)).getTabWidget().getChildTabViewAt(3).performClick();
		// The tab starts ComposeActivity for a result. Its intent is kept both to build the
		// compose screen and to return its result to main.
		composeStart = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ComposeActivity.class.getName(), composeStart.intent.getComponent().getClassName());
		return Robolectric.buildActivity(ComposeActivity.class, composeStart.intent).setup().get();
	}

	/** The shown prompt (PromptDialog), or null. */
	static PromptDialog prompt() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed prompt counts as none, because only a PromptDialog still showing is
		// returned.
		return dialog instanceof PromptDialog && dialog.isShowing() ? (PromptDialog) dialog : null;
	}

	static String promptText() {
		PromptDialog dialog = prompt();
		return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
	}

	/** Taps button (an "add photo" view), then the camera in the photo source dialog; the camera writes a photo. */
	static void addByCamera(Activity host, View button) throws Exception {
		ShadowActivity.IntentForResult camera = choose(host, button, R.id.photo_dialog_camera_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write("file".equals(output.getScheme()) ? new File(output.getPath()) : MediaProvider.FILES.get(output));
		shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	/** As addByCamera, but the gallery hands back the file picked. */
	static void addFromGallery(Activity host, View button, File picked) throws Exception {
		ShadowActivity.IntentForResult gallery = choose(host, button, R.id.photo_dialog_gallery_btn);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(host).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	static ShadowActivity.IntentForResult choose(Activity host, View button, int source) {
		button.performClick();
		// Idling lets the photo source dialog fragment, tagged "dialog", be added before its
		// button is tapped.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		PhotoSourceDialogFragment dialog = (PhotoSourceDialogFragment) host.getFragmentManager().findFragmentByTag("dialog");
		dialog.getDialog().findViewById(source).performClick();
		return shadowOf(host).getNextStartedActivityForResult();
	}

	static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(PNG);
		out.close();
	}

	/** The grid's first photo shows the picked file, which stays; the copy sent is gone. */
	static PhotoGridAdapter.PhotoGridItem assertShownFromThePickedFile(GridView grid, File picked) {
		PhotoGridAdapter.PhotoGridItem item = (PhotoGridAdapter.PhotoGridItem) grid.getAdapter().getItem(0);
		// The temp folder under CAMERA_PHOTO_DIR must exist here, since list() answers null for a
		// missing folder.
		assertEquals("file://" + picked.getAbsolutePath(), item.url);
		assertTrue(picked.exists());
		assertEquals(0, new File(CupApplication.CAMERA_PHOTO_DIR, "temp").list().length);
		return item;
	}

	/** The photo cells (not the "add" cell) of a compose or hand-tag grid. */
	static int photoCount(final GridView grid) {
		int count = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The add cell has a null url, so only photo cells are counted.
			if (((PhotoGridAdapter.PhotoGridItem) grid.getAdapter().getItem(i)).url != null) {
				count++;
			}
		}
		return count;
	}

	static void waitForPhotos(final GridView grid, final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait also needs no dialog showing, so any dialog shown while the photo was
				// taken in has closed.
				return photoCount(grid) == count && !(ShadowDialog.getLatestDialog() != null
						&& ShadowDialog.getLatestDialog().isShowing());
			}
		});
	}

	@Test
	public void aPostWithPhotoBrandModelAndHandTagIsSentAndLeadsTheLatestFeed() throws Exception {
		final ComposeActivity compose = openFromTab();
		final GridView grid = (GridView) compose.findViewById(R.id.compose_photos);
		((EditText) compose.findViewById(R.id.compose_content)).setText("新到的 Aster 越野款，抓地很好。");
		addByCamera(compose, compose.findViewById(R.id.compose_add_photo));
		waitForPhotos(grid, 1);

		// brand: the chooser's hot grid
		compose.findViewById(R.id.compose_choose_band_bar).performClick();
		ShadowActivity.IntentForResult choose = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(ChooseBrandActivity.class.getName(), choose.intent.getComponent().getClassName());
		ChooseBrandActivity chooser = Robolectric.buildActivity(ChooseBrandActivity.class, choose.intent).setup().get();
		final GridView brands = ((PullToRefreshGridView) chooser.findViewById(R.id.brand_hot_gridview)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return brands.getAdapter() != null && brands.getAdapter().getCount() > 0 && brands.getChildCount() > 0;
			}
		});
		// Keeps the last brand whose display name is Aster. The adapter position is used as a
		// child index, which holds only while the grid shows from position 0.
		int aster = -1;
		for (int i = 0; i < brands.getAdapter().getCount(); i++) {
			if ("Aster".equals(((Proto.Brand) brands.getAdapter().getItem(i)).getDisplayName())) {
				aster = i;
			}
		}
		brands.performItemClick(brands.getChildAt(aster), aster, 0);
		assertTrue(chooser.isFinishing());
		// The chooser's result sets Aster as the compose screen's brand hint.
		shadowOf(compose).receiveResult(choose.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals("Aster", ((TextView) compose.findViewById(R.id.compose_select_brand_hint)).getText().toString());

		// tags: a hand-tag photo from the gallery, then a model text
		compose.findViewById(R.id.compose_add_tag_bar).performClick();
		ShadowActivity.IntentForResult tag = shadowOf(compose).getNextStartedActivityForResult();
		assertEquals(TakeTagActivity.class.getName(), tag.intent.getComponent().getClassName());
		TakeTagActivity tags = Robolectric.buildActivity(TakeTagActivity.class, tag.intent).setup().get();
		// The hand-tag photo is picked from DCIM so the test can check afterwards that the file
		// stays in place.
		File picked = new File(CupApplication.SDCARD_PATH, "DCIM/hangtag.png");
		write(picked);
		addFromGallery(tags, tags.findViewById(R.id.take_hand_tag_camera_ll), picked);
		final GridView handTagGrid = (GridView) tags.findViewById(R.id.take_hand_tag_photo_grid);
		waitForPhotos(handTagGrid, 1);
		PhotoGridAdapter.PhotoGridItem handTag = assertShownFromThePickedFile(handTagGrid, picked);

		tags.findViewById(R.id.btn_take_style_number).performClick();
		((EditText) tags.findViewById(R.id.take_model_input)).setText("as-220");
		tags.findViewById(R.id.take_tag_finish).performClick();
		assertTrue(tags.isFinishing());
		shadowOf(compose).receiveResult(tag.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		assertEquals("as-220", ((TextView) compose.findViewById(R.id.compose_add_tag_hint)).getText().toString());

		compose.findViewById(R.id.btn_right_in_title).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return compose.isFinishing();
			}
		});
		// The compose_success toast confirms the send before the feed is checked.
		assertEquals(compose.getString(R.string.compose_success), ShadowToast.getTextOfLatestToast());

		// back on the main screen, a pull on the Latest feed brings the post first
		shadowOf(main).receiveResult(composeStart.intent, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
		final PullToRefreshListView feed = (PullToRefreshListView) main.findViewById(R.id.plv_newest_post);
		final ListView list = feed.getRefreshableView();
		// The feed must have loaded and stopped refreshing before the pull, so the new post can
		// only come from the pull.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return positionOf(list, "Which Aster model should I pick next?") >= 0 && !feed.isRefreshing();
			}
		});
		pull(feed, 600);
		// The new post must sit above P5, at a lower list position, as the newest post.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int mine = positionOf(list, "新到的 Aster 越野款，抓地很好。");
				return mine >= 0 && mine < positionOf(list, "Which Aster model should I pick next?");
			}
		});

		int position = positionOf(list, "新到的 Aster 越野款，抓地很好。");
		// getChildAt takes an index among visible rows. For example, list position 5 with first
		// visible position 2 is child 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ViewPostActivity detail = Robolectric.buildActivity(ViewPostActivity.class, intent).setup().get();
		final View root = detail.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(root, R.id.tv_same_paipai_number)) && shown(root, R.id.riv_image).size() == 1
						&& showsText(root, "新到的 Aster 越野款，抓地很好。");
			}
		});
		// The model typed as as-220 shows as AS-220 on the detail page, while the post in the
		// result keeps as-220.
		assertEquals("AS-220", text(root, R.id.tv_style_number));
		assertEquals(1, shown(root, R.id.post_header_brand).size());
		detail.findViewById(R.id.btn_back).performClick();
		// Back puts the post in the result as bytes under RESULT_KEY_POST. Aster has brand id 1 on
		// the stub, and the hand tag key is the one the grid item held.
		Proto.Post post = Proto.Post.parseFrom(shadowOf(detail).getResultIntent().getByteArrayExtra(ViewPostActivity.RESULT_KEY_POST));
		assertEquals(1, post.getBrandId());
		assertEquals("as-220", post.getModelInfo());
		assertEquals(handTag.key, post.getHandTagKey(0));
		assertEquals(1, post.getPhotoKeyCount());
	}

	static void tapPromptButton(int id) {
		prompt().findViewById(id).performClick();
	}

	@Test
	public void textUnder6CharactersIsNotSent() {
		final ComposeActivity compose = openFromTab();
		((EditText) compose.findViewById(R.id.compose_content)).setText("  好看！  ");
		// The text is seven characters with its spaces but three after trimming, under the six
		// required, so the too-short prompt shows.
		compose.findViewById(R.id.btn_right_in_title).performClick();
		assertEquals(compose.getString(R.string.compose_msg_too_short), promptText());
		tapPromptButton(R.id.dialog_single_button);
		// Its single button only closes the prompt, and the compose screen stays open.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(compose.isFinishing());
	}

	@Test
	public void sixPhotosFillTheGridAndATappedPhotoIsRemovedOnConfirm() throws Exception {
		final ComposeActivity compose = openFromTab();
		final GridView grid = (GridView) compose.findViewById(R.id.compose_photos);
		File picked = new File(CupApplication.SDCARD_PATH, "DCIM/shoe.png");
		write(picked);
		addFromGallery(compose, compose.findViewById(R.id.compose_add_photo), picked);
		waitForPhotos(grid, 1);
		assertShownFromThePickedFile(grid, picked);
		// Photos 2 to 6 come from the camera, and each count is awaited so that the adds do not
		// overlap.
		for (int i = 2; i <= 6; i++) {
			addByCamera(compose, compose.findViewById(R.id.compose_add_photo));
			waitForPhotos(grid, i);
		}
		// no "add" cell once six photos are in
		assertEquals(6, grid.getAdapter().getCount());

		// Tapping the third photo asks before deleting. The left button keeps it, and the right
		// removes it. The grid then has six cells again, five photos plus the add cell, with the
		// second photo unchanged.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(compose.getString(R.string.confirm_delete_photo), promptText());
		tapPromptButton(R.id.dialog_left_button);
		assertEquals(6, photoCount(grid));
		String second = ((PhotoGridAdapter.PhotoGridItem) grid.getAdapter().getItem(1)).key;
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		tapPromptButton(R.id.dialog_right_button);
		assertEquals(5, photoCount(grid));
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals(second, ((PhotoGridAdapter.PhotoGridItem) grid.getAdapter().getItem(1)).key);
	}

	@Test
	public void aModelTextOfAtMost16CharactersIsTaken() {
		final ComposeActivity compose = openFromTab();
		compose.findViewById(R.id.compose_add_tag_bar).performClick();
		ShadowActivity.IntentForResult tag = shadowOf(compose).getNextStartedActivityForResult();
		TakeTagActivity tags = Robolectric.buildActivity(TakeTagActivity.class, tag.intent).setup().get();
		tags.findViewById(R.id.btn_take_style_number).performClick();
		EditText model = (EditText) tags.findViewById(R.id.take_model_input);
		// Seventeen characters is one over the limit, so the too-long prompt shows and the tag
		// screen stays open. The sixteen-character text below is taken and becomes the tag hint.
		model.setText("AS-220-TRAIL-2024");
		tags.findViewById(R.id.take_tag_finish).performClick();
		assertEquals(tags.getString(R.string.model_info_too_long), promptText());
		tapPromptButton(R.id.dialog_single_button);
		assertFalse(tags.isFinishing());

		model.setText("AS-220-TRAIL-202");
		tags.findViewById(R.id.take_tag_finish).performClick();
		assertTrue(tags.isFinishing());
		shadowOf(compose).receiveResult(tag.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		assertEquals("AS-220-TRAIL-202", ((TextView) compose.findViewById(R.id.compose_add_tag_hint)).getText().toString());
	}

	@Test
	public void tagsRestoredAfterTheProcessWasKilledCancelAtOnceWhenUnchanged() throws Exception {
		final ComposeActivity compose = openFromTab();
		compose.findViewById(R.id.compose_add_tag_bar).performClick();
		ShadowActivity.IntentForResult tag = shadowOf(compose).getNextStartedActivityForResult();
		TakeTagActivity tags = Robolectric.buildActivity(TakeTagActivity.class, tag.intent).setup().get();
		File picked = new File(CupApplication.SDCARD_PATH, "DCIM/hangtag.png");
		write(picked);
		addFromGallery(tags, tags.findViewById(R.id.take_hand_tag_camera_ll), picked);
		waitForPhotos((GridView) tags.findViewById(R.id.take_hand_tag_photo_grid), 1);
		tags.findViewById(R.id.take_tag_finish).performClick();
		shadowOf(compose).receiveResult(tag.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());

		// the tags again, then in the background the process is killed (its statics start anew)
		compose.findViewById(R.id.compose_add_tag_bar).performClick();
		tag = shadowOf(compose).getNextStartedActivityForResult();
		ActivityController<TakeTagActivity> shown = Robolectric.buildActivity(TakeTagActivity.class, tag.intent).setup();
		Bundle state = new Bundle();
		shown.pause().saveInstanceState(state).stop().destroy();
		// Clearing the static originalHandtags by reflection resets what a killed process would
		// lose. The tag screen is then rebuilt from the saved Bundle alone.
		Field snapshot = TakeTagActivity.class.getDeclaredField("originalHandtags");
		snapshot.setAccessible(true);
		((List<?>) snapshot.get(null)).clear();
		tags = Robolectric.buildActivity(TakeTagActivity.class, tag.intent).setup(state).get();
		waitForPhotos((GridView) tags.findViewById(R.id.take_hand_tag_photo_grid), 1);
		// The restored photo counts as the starting point, so cancel closes at once with no
		// prompt.
		tags.findViewById(R.id.take_tag_cancel).performClick();
		assertEquals(null, prompt());
		assertTrue(tags.isFinishing());
	}

	@Test
	public void cancelClosesAtOnceWithoutADraftAndAsksFirstWithOne() {
		// With nothing entered, back closes compose at once.
		ComposeActivity empty = openFromTab();
		empty.findViewById(R.id.btn_back).performClick();
		assertTrue(empty.isFinishing());

		// A second compose screen is built from the kept intent, and this one gets a draft.
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, composeStart.intent).setup().get();
		((EditText) compose.findViewById(R.id.compose_content)).setText("写了一半的草稿");
		compose.findViewById(R.id.btn_back).performClick();
		assertEquals(compose.getString(R.string.compose_cancel_confirm), promptText());
		// The left button keeps the draft open. After a second back, the right button discards it
		// and closes.
		tapPromptButton(R.id.dialog_left_button);
		assertFalse(compose.isFinishing());
		compose.findViewById(R.id.btn_back).performClick();
		tapPromptButton(R.id.dialog_right_button);
		assertTrue(compose.isFinishing());
	}

	@Test
	public void newPostOnABrandPageHasTheBrandChosen() {
		logIn("alice", "alice123");
		// The brand page gets its brand through these extras. Its top-right menu's new-post item
		// starts compose with that brand already chosen.
		Intent brandPage = new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				com.pritano.android.brand.posts.BrandPostsActivity.class)
				.putExtra("BrandId", 7L).putExtra("brand_name", "流明 Lumen").putExtra("brand_featrue", true);
		Activity posts = Robolectric.buildActivity(com.pritano.android.brand.posts.BrandPostsActivity.class, brandPage).setup().get();
		posts.findViewById(R.id.btn_more_in_brandofposts).performClick();
		Intent more = shadowOf(posts).getNextStartedActivity();
		Activity dialog = Robolectric.buildActivity(com.pritano.android.brand.posts.TopRightDialog.class, more).setup().get();
		dialog.findViewById(R.id.ll_new_post_in_right_dialog).performClick();
		ShadowActivity.IntentForResult started = shadowOf(dialog).getNextStartedActivityForResult();
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, started.intent).setup().get();
		assertEquals("流明 Lumen", ((TextView) compose.findViewById(R.id.compose_select_brand_hint)).getText().toString());
	}
}
