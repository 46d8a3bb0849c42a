/*
 * Each test builds MainActivity with Robolectric against the stub server that AppTestCase starts,
 * clicks tabs by label through RecommendFeedTest.clickText, takes started screens from the
 * shadow's queue and hands their results back with receiveResult. The update tests choose the
 * update check's answer with UmengUpdateAgent.setNewVersion and read what was downloaded from
 * getStartedDownload.
 */
package com.pritano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.pritano.android.home.LatestFeedTest;
import com.pritano.android.home.RecommendFeedTest;
import com.pritano.android.post.ComposeActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Update check at start, back asks before leaving, tab switching and login gating. */
public class MainScreenTest extends AppTestCase {

	@After
	public void noUpdate() {
		// The new version is static in UmengUpdateAgent; left set, it would make the next test's
		// launch find an update too.
		UmengUpdateAgent.setNewVersion(null);
	}

	@Test
	public void aMandatoryUpdateShowsTheServersPromptWhoseButtonDownloads() {
		UpdateResponse update = new UpdateResponse("1.2", "security fix");
		UmengUpdateAgent.setNewVersion(update);
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null // not the feed's progress dialog
				&& showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "新版本 1.2 修复了安全问题，请立即更新。"));
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The prompt's one button both starts the download of this same response and closes the
		// prompt, as the two assertions check.
		prompt.findViewById(R.id.dialog_single_button).performClick();
		assertSame(update, UmengUpdateAgent.getStartedDownload());
		assertFalse(prompt.isShowing());
	}

	@Test
	public void anOptionalUpdateShowsTheDialogOnLaunchesOneInFive() {
		// the device has 1.2, the newest version the app must have; 1.3 is optional
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.versionName = "1.2";
		UpdateResponse update = new UpdateResponse("1.3", "smoother");
		UmengUpdateAgent.setNewVersion(update);
		Robolectric.buildActivity(MainActivity.class).setup(); // launch 1
		// Launch 1 shows the optional dialog, and its positive button starts the download of this
		// response.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		assertSame(update, UmengUpdateAgent.getStartedDownload());

		// The reset clears the latest alert dialog, so any alert found in the loop below was shown
		// by launches 2 to 5.
		ShadowAlertDialog.reset();
		for (int launch = 2; launch <= 5; launch++) {
			LatestFeedTest.startMain();
			long end = System.currentTimeMillis() + 300; // the check has had its answer
			// waitFor idles the main looper until 300 ms of wall time pass, so a dialog the check
			// posts in that time is already there for assertNull.
			waitFor(() -> System.currentTimeMillis() > end);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Launches 1 and 6 show the dialog and 2 to 5 do not: it comes back every fifth launch.
		Robolectric.buildActivity(MainActivity.class).setup(); // launch 6
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void backAsksBeforeLeaving() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog is read straight after the key with no looper run, so the activity must show
		// it while handling the key down.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(showsText(ask.getWindow().getDecorView(), main.getString(R.string.exit_app)));
		ask.findViewById(R.id.dialog_right_button).performClick(); // cancel
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_button).performClick(); // confirm
		assertTrue(main.isFinishing());
	}

	@Test
	public void profileAndComposeAskForLoginAndCancellingReturnsToTheTabBefore() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tab_bar); // the fragment tag's id
		View root = main.getWindow().getDecorView();
		RecommendFeedTest.clickText(root, main.getString(R.string.tab_brand));
		assertEquals("brand", tabs.getCurrentTabTag());

		// Profile needs a login: the click starts LoginActivity, and once that is cancelled the
		// tab bar returns to brand instead of staying on profile.
		RecommendFeedTest.clickText(root, main.getString(R.string.tab_profile));
		cancelLogin(main);
		assertEquals("brand", tabs.getCurrentTabTag());

		RecommendFeedTest.clickText(root, main.getString(R.string.tab_compose));
		cancelLogin(main);
		assertEquals("brand", tabs.getCurrentTabTag());
	}

	@Test
	public void composeWhileLoggedInOpensComposeThenTheTabBeforeShows() {
		// The session exists before the activity is built, so the compose tab starts
		// ComposeActivity rather than the login screen.
		logIn("alice", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabs = (TabHost) main.findViewById(R.id.tab_bar); // the fragment tag's id
		RecommendFeedTest.clickText(main.getWindow().getDecorView(), main.getString(R.string.tab_compose));
		Intent compose = shadowOf(main).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
		// Cancelling compose leaves the tab bar on home, the tab shown before compose was clicked.
		shadowOf(main).receiveResult(compose, Activity.RESULT_CANCELED, null);
		assertEquals("home", tabs.getCurrentTabTag());
	}

	@Test
	public void afterARecreationTheProfileTabRefreshesTheProfileItShows() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		RecommendFeedTest.clickText(controller.get().getWindow().getDecorView(), controller.get().getString(R.string.tab_profile));
		cancelLogin(controller.get()); // the profile fragment is placed all the same
		// The login comes after the profile fragment was placed while logged out; the recreated
		// screen's profile tab is then expected to show alice.
		logIn("alice", "alice123");
		final MainActivity main = controller.recreate().get();
		((TabHost) main.findViewById(R.id.tab_bar)).getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(() -> showsText(main.getWindow().getDecorView(), "alice"));
	}

	/** The login screen the tab opened, left with its back button; its result goes back to the tab bar. */
	private static void cancelLogin(MainActivity main) {
		// getNextStartedActivity removes the intent from the queue, so each call sees the next
		// screen not yet read, here the login screen this tab click opened.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		login.findViewById(R.id.login_back_btn).performClick();
		assertTrue(login.isFinishing());
		// A separately built activity's result does not reach main by itself; receiveResult
		// delivers the login's result code and intent to main as the answer to that intent.
		shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}
}
