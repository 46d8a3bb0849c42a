/*
 * Walks the settings screen opened from the profile tab. It covers clearing the cache and checking
 * for updates, each answered by a toast or dialog that may be posted with a delay, as well as the
 * about page's version label and feedback that is refused when too short and sent otherwise.
 * waitWithClock advances the main looper on each poll for those delayed answers, and toast builds
 * a condition on the latest toast's text.
 */
package com.pritano.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

public class SettingTest extends AppTestCase {

	/**
	 * The update agent's new version is static state; clearing it after each test keeps a version
	 * set here from changing another test's update check.
	 */
	@After
	public void noNewVersion() {
		UmengUpdateAgent.setNewVersion(null);
	}

	/** Like waitFor, and lets the main looper's clock run, for what the screens post with a delay. */
	static void waitWithClock(final Callable<Boolean> condition) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll runs 100 ms of the looper's clock, so work posted with a 1 s delay
				// runs after about ten polls.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return condition.call();
			}
		});
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Called on the expected text, so a null latest toast gives false rather than
				// throwing.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	@Test
	public void settingsClearCacheCheckUpdateAboutAndFeedback() {
		MainActivity main = ProfileTabTest.openProfileTab("alice", "alice123");
		main.findViewById(R.id.profile_setting_btn).performClick();
		final SettingActivity setting = ProfileTabTest.startNext(main, SettingActivity.class);

		setting.findViewById(R.id.setting_clear_cache).performClick();
		waitWithClock(toast(setting.getString(R.string.cache_clear_successful)));

		setting.findViewById(R.id.setting_auto_update).performClick();
		waitWithClock(toast(setting.getString(R.string.update_already_latest)));
		// With a new version set, the same click shows a dialog whose message is the notes given
		// here instead of the already-latest toast.
		UmengUpdateAgent.setNewVersion(new UpdateResponse("1.2", "修复了安全问题"));
		setting.findViewById(R.id.setting_auto_update).performClick();
		waitWithClock(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing()
						&& "修复了安全问题".equals(shadowOf(dialog).getMessage().toString());
			}
		});

		setting.findViewById(R.id.setting_about_pritano).performClick();
		AboutActivity about = ProfileTabTest.startNext(setting, AboutActivity.class);
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_version_in_about)).getText().toString());

		setting.findViewById(R.id.setting_feedback).performClick();
		final FeedbackActivity feedback = ProfileTabTest.startNext(setting, FeedbackActivity.class);
		EditText editor = (EditText) feedback.findViewById(R.id.feedback_editor);
		// One character padded with spaces: the test expects it refused as too short, with the
		// dialog already up right after the click.
		editor.setText("  好 ");
		feedback.findViewById(R.id.btn_right_in_title).performClick();
		assertEquals(feedback.getString(R.string.feedback_short), WalletTest.dialogText());
		editor.setText("希望多收录一些小众品牌");
		feedback.findViewById(R.id.btn_right_in_title).performClick();
		// Plain waitFor here, as the success toast is expected without running the looper's clock.
		waitFor(toast(feedback.getString(R.string.feedback_success)));
		assertTrue(feedback.isFinishing());
	}
}
