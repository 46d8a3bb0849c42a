/*
 * Robolectric tests of the settings reached from the main screen's profile tab, run against the
 * stub server: session refresh and expiry, logging out, changing the password or nickname,
 * uploading an avatar from the gallery or camera, and editing the profile. openSettings fills the
 * fields with the main and settings controllers and the settings request. Tests then use them to
 * move activities through stop, restart and resume, and to return results in the framework's
 * order. loginCode and me go to the client directly to check what the server holds, apart from the
 * screens. MediaScanner answers the media provider call that the camera path makes.
 */
package com.pritano.android.account;

import static com.pritano.android.account.LoginSignupTest.clickTab;
import static com.pritano.android.account.LoginSignupTest.click;
import static com.pritano.android.account.LoginSignupTest.opened;
import static com.pritano.android.account.LoginSignupTest.prompt;
import static com.pritano.android.account.LoginSignupTest.type;
import static com.pritano.android.account.LoginSignupTest.waitForPrompt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;

import com.pritano.android.AppTestCase;
import com.pritano.android.LoginActivity;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.LoginResponseHandler;
import com.pritano.android.client.ProtoResponseHandler.CaptchaResponseHandler;
import com.pritano.android.client.ProtoResponseHandler.GetPersonalProfileHandler;
import com.pritano.android.client.ProtoResponseHandler.StatusResponseHandler;
import com.pritano.android.profile.ChangePasswordActivity;
import com.pritano.android.profile.SettingActivity;
import com.pritano.android.profile.setting.ChangeNickActivity;
import com.pritano.android.user.EditProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Session kept alive, log out, password, nickname, avatar, edit profile. */
public class SettingsTest extends AppTestCase {

	/**
	 * Filled only by openSettings; tests that skip it set main themselves.
	 */
	private ActivityController<MainActivity> mainController;
	private MainActivity main;
	private Intent settingsRequest;
	private ActivityController<SettingActivity> settingsController;
	private SettingActivity settings;

	/** Logged in as alice: the main screen, its profile tab, then its settings button. */
	private void openSettings() {
		logIn("alice", "alice123");
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainController.get();
		clickTab(main, 2);
		final View root = main.getWindow().getDecorView();
		waitFor(() -> showsText(root, "alice"));
		click(main, R.id.profile_setting_btn);
		// The start is peeked to keep its intent for the later result. It is then taken off the
		// queue, so later checks on main see only what starts afterwards.
		settingsRequest = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), settingsRequest.getComponent().getClassName());
		shadowOf(main).getNextStartedActivity();
		// Main is paused and stopped as it would be behind settings, so a later restart and resume
		// replay its return to the foreground.
		mainController.pause().stop();
		settingsController = Robolectric.buildActivity(SettingActivity.class, settingsRequest).setup();
		settings = settingsController.get();
		waitFor(() -> showsText(settings.getWindow().getDecorView(), "alice"));
	}

	/** Logs in through the client: 0 on success, else the failure code. */
	private static int loginCode(final String nick, final String password) {
		// Logging out first makes this a fresh login rather than a check of the current session.
		client().logout();
		// 1 means no answer yet. Success writes 0 and failure writes the HTTP status, for example
		// 401 for a password that no longer holds.
		final int[] code = { 1 };
		client().getCaptcha(new CaptchaResponseHandler() {
			@Override
			protected void processCaptcha(Object captcha, String token) {
				// The login needs the captcha token, so it can only be sent from inside the
				// captcha callback.
				client().login(nick, password, "", token, new LoginResponseHandler() {
					@Override
					protected void loginSuccess() {
						code[0] = 0;
					}

					@Override
					protected void loginFailure(int statusCode) {
						code[0] = statusCode;
					}
				});
			}
		});
		waitFor(() -> code[0] != 1);
		return code[0];
	}

	/** The logged-on user as the server has it now. */
	private static Proto.User me() {
		// The array slot lets the anonymous callback hand the user back; the wait ends once it is
		// filled.
		final Proto.User[] user = new Proto.User[1];
		client().getPersonalProfile(new GetPersonalProfileHandler() {
			@Override
			protected void processResponse() {
				user[0] = getResponse().getUser();
			}
		});
		waitFor(() -> user[0] != null);
		return user[0];
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void expiredSessionIsRefreshedAndARefusedRefreshLogsOut() {
		logIn("alice", "alice123");
		String token = client().loggedOnSessionToken();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View root = main.getWindow().getDecorView();
		// Two hours on the server clock before the profile tab opens. As the asserts check, the
		// client ends up with a new session token and stays logged on.
		server.advanceClock(2 * 3600 * 1000L);
		clickTab(main, 2);
		waitFor(() -> showsText(root, "alice"));
		assertTrue(client().loggedOn());
		assertNotEquals(token, client().loggedOnSessionToken());

		// past the persist token's lifetime (1051200 s): the refresh is refused
		server.advanceClock(1051200 * 1000L);
		clickTab(main, 0);
		clickTab(main, 2);
		waitFor(() -> !client().loggedOn());
		assertFalse(client().loggedOnPersist());
		clickTab(main, 0);
		clickTab(main, 2);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void logOutFromSettings() {
		openSettings();
		click(settings, R.id.setting_logout);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertFalse(client().loggedOn());
		// Restart, result, resume is the order the framework uses when settings finishes. After
		// the logout, main must be back on the "home" tab, and the profile tab must lead to login.
		mainController.restart();
		shadowOf(main).receiveResult(settingsRequest, Activity.RESULT_OK, null);
		mainController.resume();
		assertEquals("home", ((TabHost) main.findViewById(R.id.tab_bar)).getCurrentTabTag());
		clickTab(main, 2);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void changePassword() {
		openSettings();
		click(settings, R.id.setting_change_password);
		ChangePasswordActivity screen = opened(settings, ChangePasswordActivity.class);
		click(screen, R.id.btn_right_in_title);
		// The empty-fields check needs no server, so its prompt is read without waiting.
		assertEquals(screen.getString(R.string.change_pwd_empty), prompt());
		// Each row holds the original, new and confirm passwords and the prompt's resource name:
		// five letters are too short, the new and confirm values differ, and the last row has a
		// wrong original that the server refuses.
		String[][] refused = { { "alice123", "abc12", "abc12", "change_pwd_mimimum_length" },
				{ "alice123", "newpass1", "newpass2", "change_pwd_inconsistent" },
				{ "wrong123", "newpass1", "newpass1", "change_pwd_incorrect" } };
		for (String[] fields : refused) {
			type(screen, R.id.change_pwd_original, fields[0]);
			type(screen, R.id.change_pwd_new, fields[1]);
			type(screen, R.id.change_pwd_confirm, fields[2]);
			click(screen, R.id.btn_right_in_title);
			waitForPrompt(screen, screen.getResources().getIdentifier(fields[3], "string", screen.getPackageName()));
		}
		// The new and confirm boxes still hold newpass1 from the last row; only the original is
		// corrected.
		type(screen, R.id.change_pwd_original, "alice123");
		click(screen, R.id.btn_right_in_title);
		waitFor(screen::isFinishing);
		assertEquals(screen.getString(R.string.change_pwd_success), toast());
		// this device stays logged on: its idle session is still refreshed
		server.advanceClock(2 * 3600 * 1000L);
		assertEquals("alice", me().getNickname());
		assertTrue(client().loggedOn());

		// After the change, the old password is refused with 401 and the new one logs in.
		assertEquals(401, loginCode("alice", "alice123"));
		assertEquals(0, loginCode("alice", "newpass1"));
	}

	/** Back while the captcha is in flight, then it fails: nothing is shown, nothing breaks. */
	@Test
	public void changePasswordFailingAfterBack() {
		logIn("alice", "alice123");
		ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(screen, R.id.change_pwd_original, "alice123");
		type(screen, R.id.change_pwd_new, "newpass1");
		type(screen, R.id.change_pwd_confirm, "newpass1");
		final boolean[] failed = new boolean[1];
		// The flag is set when any request finishes. With the server stopped, the captcha request
		// fails after back has closed the screen, and no prompt may appear.
		client().getQueue().addRequestFinishedListener(request -> failed[0] = true);
		server.stop();
		click(screen, R.id.btn_right_in_title);
		click(screen, R.id.btn_back);
		waitFor(() -> failed[0]);
		assertNull(prompt());
	}

	@Test
	public void changeNickname() {
		openSettings();
		click(settings, R.id.setting_change_nick_btn);
		ChangeNickActivity screen = opened(settings, ChangeNickActivity.class);
		// Settings is stopped as it would be behind the nickname screen, so restart().resume()
		// later replays its return. That return must reload the new name.
		settingsController.pause().stop();
		assertEquals("alice", ((EditText) screen.findViewById(R.id.et_nickname_in_changepage))
				.getText().toString());
		// Rows hold a nickname and its prompt's resource name. The unchanged name "alice" and a
		// lone space give the empty prompt; the rest follow the sign-up rules.
		String[][] refused = { { "alice", "change_nick_empty" }, { " ", "change_nick_empty" },
				{ "ab", "signup_nick_too_short" }, { "abcdefghijk", "signup_nick_too_long" },
				{ "Bob", "signup_nick_occupied" }, { "a!b", "signup_nick_invalid" } };
		for (String[] nick : refused) {
			type(screen, R.id.et_nickname_in_changepage, nick[0]);
			click(screen, R.id.btn_right_in_title);
			waitForPrompt(screen, screen.getResources().getIdentifier(nick[1], "string", screen.getPackageName()));
		}
		type(screen, R.id.et_nickname_in_changepage, "alice2");
		click(screen, R.id.btn_right_in_title);
		waitFor(screen::isFinishing);
		assertEquals(screen.getString(R.string.change_nick_success), toast());

		// Settings is brought back first, then main after back; each must show alice2, which it
		// can only do by reloading the profile on return.
		settingsController.restart().resume();
		waitFor(() -> showsText(settings.getWindow().getDecorView(), "alice2"));
		click(settings, R.id.btn_back);
		mainController.restart().resume();
		waitFor(() -> showsText(main.getWindow().getDecorView(), "alice2"));
	}

	/** Settings -> change avatar -> the dialog's camera or gallery button: what it starts. */
	private Intent choosePhotoSource(int button) {
		click(settings, R.id.setting_change_avatar_btn);
		// Idling runs the fragment transaction, so the dialog can be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("photo-source-dialog");
		assertTrue(dialog.getDialog().isShowing());
		dialog.getDialog().findViewById(button).performClick();
		return shadowOf(settings).getNextStartedActivityForResult().intent;
	}

	/** Writes a photo of that size (no avatar the server has is of that size) and returns its bytes. */
	private static byte[] writePhoto(File file, int width, int height) throws Exception {
		// A blank RGB PNG of the given size; its bytes are returned to compare with the file the
		// server keeps.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return Files.readAllBytes(file.toPath());
	}

	/** The server keeps the photo as my new icon and the settings screen shows a photo of its size. */
	private void waitForNewAvatar(String oldIcon, byte[] photo, final int width, int height) throws Exception {
		waitFor(() -> settings.getString(R.string.change_avatar_success).equals(toast()));
		String icon = me().getPhotoKey();
		// The new key must start with avatar-1001- and differ from the previous one; the key
		// itself is the assertion's message.
		assertTrue(icon, icon.startsWith("avatar-1001-") && !icon.equals(oldIcon));
		// The stored file is fetched from the stub server's /files/ path and compared byte for
		// byte with the photo written.
		try (InputStream in = new URL(server.baseUrl() + "/files/" + icon).openStream()) {
			assertArrayEquals(photo, readAll(in));
		}
		final ImageView avatar = (ImageView) settings.findViewById(R.id.setting_avatar_img);
		// The photo sizes match no avatar the server already has, so a bitmap of that width means
		// the new photo is showing; the height is checked after.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == width);
		assertEquals(height, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
	}

	/**
	 * The device's media provider, as far as the camera needs it: for an app targeting SDK 19 the
	 * framework has a file:// EXTRA_OUTPUT scanned (MediaStore.scanFile) and sends its content URI.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static, so the test can read the file path the camera was told to write once the
		 * framework's call has set it.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			scanned = path;
			Bundle out = new Bundle();
			// The answer carries a content URI under EXTRA_STREAM, the key from which the
			// framework takes the scanned file's URI.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void changeAvatarFromTheGalleryOrTheCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaScanner is registered under MediaStore's authority, so the scan call on the camera
		// path reaches it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.png");
		byte[] photo = writePhoto(picked, 40, 30);
		openSettings();

		Intent pick = choosePhotoSource(R.id.photo_dialog_gallery_btn);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitForNewAvatar("avatar-alice", photo, 40, 30);
		// the upload copy is gone; the picked photo stays (it is what the screen shows)
		assertEquals(0, new File(CupApplication.CAMERA_PHOTO_DIR + "/temp").list().length);
		assertTrue(picked.exists());

		String icon = me().getPhotoKey();
		// Resetting the toasts makes waitForNewAvatar wait for this upload's toast, not the one
		// left over from the gallery.
		ShadowToast.reset();
		Intent capture = choosePhotoSource(R.id.photo_dialog_camera_btn);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File taken = new File(MediaScanner.scanned);
		// As a camera would, the photo is written to the scanned path only after the capture
		// intent. The result comes with null data, because the output path came with the request.
		photo = writePhoto(taken, 20, 10);
		shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, null);
		waitForNewAvatar(icon, photo, 20, 10);
		assertTrue(taken.exists());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies chunks of up to 8192 bytes until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void editProfile() {
		logIn("alice", "alice123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditProfileActivity.start(main);
		final EditProfileActivity screen = opened(main, EditProfileActivity.class);
		final View root = screen.getWindow().getDecorView();
		// The wait is for both the nickname and the stored introduction, so the profile has loaded
		// before any box is overwritten.
		waitFor(() -> showsText(root, "alice") && showsText(root, "喜欢跑鞋和户外。"));
		type(screen, R.id.edit_profile_nickname, "alice_2");
		type(screen, R.id.edit_profile_intro, "只穿跑鞋。");
		click(screen, R.id.edit_profile_ok);
		waitFor(screen::isFinishing);
		assertEquals("修改成功", toast());
		Proto.User user = me();
		assertEquals("alice_2", user.getNickname());
		assertEquals("只穿跑鞋。", user.getIntroduction());
	}

	/** OK after the profile request failed: the screen stays and sends nothing. */
	@Test
	public void editProfileOkWithoutTheProfile() {
		server.stop();
		final boolean[] failed = new boolean[1];
		// With the server stopped, the screen's profile request fails. Once it has finished, OK
		// must leave the screen open.
		client().getQueue().addRequestFinishedListener(request -> failed[0] = true);
		EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		waitFor(() -> failed[0]);
		click(screen, R.id.edit_profile_ok);
		assertFalse(screen.isFinishing());
	}

	/** Only what was edited is saved: a nickname changed elsewhere meanwhile stays. */
	@Test
	public void editProfileSavesOnlyWhatChanged() throws Exception {
		logIn("alice", "alice123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditProfileActivity.start(main);
		final EditProfileActivity screen = opened(main, EditProfileActivity.class);
		waitFor(() -> showsText(screen.getWindow().getDecorView(), "alice"));
		final boolean[] renamed = new boolean[1];
		// Renames the user on the server while the screen still holds the old name. Saving only
		// the introduction must leave "alice3" in place.
		client().updatePersonalProfile(1001, new JSONObject().put("nickname", "alice3"), new StatusResponseHandler() {
			@Override
			protected void processResponse() {
				renamed[0] = true;
			}
		});
		waitFor(() -> renamed[0]);
		type(screen, R.id.edit_profile_intro, "只穿跑鞋。");
		click(screen, R.id.edit_profile_ok);
		waitFor(screen::isFinishing);
		assertEquals("alice3", me().getNickname());
		assertEquals("只穿跑鞋。", me().getIntroduction());
	}
}
