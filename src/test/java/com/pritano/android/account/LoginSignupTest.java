/*
 * Robolectric tests of login, sign-up, the agreement screen and the server's answer to a
 * name-availability check, all run against the stub server the base class provides. The static
 * helpers do the following: treat the latest dialog's title as the current prompt, press its
 * single button, type into and click views by id, count queued requests by path, and build the
 * activity a screen started from the intent it was started with. SettingsTest imports these
 * helpers. Each test drives the screens as a user would, then waits for the prompt or result that
 * the server's answer leads to, and checks the logged-on state through the client.
 */
package com.pritano.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pritano.android.AgreementActivity;
import com.pritano.android.AppTestCase;
import com.pritano.android.LoginActivity;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.SignupActivity;
import com.pritano.android.base.Proto.CheckAccountAvailabilityResponse.Reason;
import com.pritano.android.client.ProtoResponseHandler.CheckAccountAvailabilityResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** Log in, sign up, the agreement, and the account rules they rest on. */
public class LoginSignupTest extends AppTestCase {

	/** Text of the prompt dialog (PromptDialog) showing now, else null. */
	static String prompt() {
		// Only the most recent dialog Robolectric recorded is read. A dismissed dialog counts as
		// no prompt, so after confirmPrompt this returns null until a new dialog shows.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// The prompt text sits in the view with id dialog_title. A showing dialog without that
		// view also gives null.
		TextView text = (TextView) dialog.findViewById(R.id.dialog_title);
		return text == null ? null : text.getText().toString();
	}

	static void waitForPrompt(final Activity activity, final int resId) {
		// The condition compares with the resource string each time it is checked, so it holds
		// only when that exact text is showing, not just any prompt.
		waitFor(() -> activity.getString(resId).equals(prompt()));
	}

	/** Presses the prompt's button (dismisses it). */
	static void confirmPrompt() {
		// Needs a latest dialog; with none recorded, getLatestDialog gives null and this call
		// throws.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_single_button).performClick();
	}

	/** How many requests to this path the app's queue holds now: sent and not yet answered. */
	public static int inFlight(final String path) {
		// A one-element array, so the lambda can add to the count.
		final int[] count = new int[1];
		// a filter that cancels nothing, it only counts
		client().getQueue().cancelAll(request -> {
			// cancelAll hands each queued request to the filter. Returning false keeps every one
			// of them, so the walk only counts. For example, one pending captcha request and the
			// path "/captcha" give 1.
			count[0] += request.getUrl().contains(path) ? 1 : 0;
			return false;
		});
		return count[0];
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		// performClick returns false when the view has no click listener, so a dead button fails
		// the test here.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The activity `from` started last, created with the intent it was started with. */
	static <T extends Activity> T opened(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call uses up one
		// start. The assertion catches a screen that started some other class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks a tab of the main screen's tab bar (0 home, 1 brand, 2 profile, 3 compose). */
	static void clickTab(MainActivity main, int index) {
		// the tab bar's TabHost carries the fragment's id
		TabWidget tabs = ((TabHost) main.findViewById(R.id.tab_bar)).getTabWidget();
		tabs.getChildTabViewAt(index).performClick();
		// Idling runs what the tab switch posted, such as a fragment change or a started login,
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logInFromTheProfileTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickTab(main, 2);
		// Peeking leaves the start on the queue for opened() to take. The intent is kept so the
		// login's result can be handed back to main at the end.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		LoginActivity login = opened(main, LoginActivity.class);

		click(login, R.id.login_signin_btn);
		// The empty-name and empty-password checks need no server, so their prompts are read at
		// once without waiting.
		assertEquals(login.getString(R.string.login_input_name), prompt());
		confirmPrompt();
		type(login, R.id.login_nick, "alice");
		click(login, R.id.login_signin_btn);
		assertEquals(login.getString(R.string.login_input_pwd), prompt());
		confirmPrompt();
		type(login, R.id.login_password, "wrong-password");
		click(login, R.id.login_signin_btn);
		// A wrong password is refused by the server, so its prompt is waited for. While it shows,
		// the sign-in button is disabled; confirming the prompt enables it again.
		waitForPrompt(login, R.string.login_incorrect);
		assertFalse(login.findViewById(R.id.login_signin_btn).isEnabled());
		confirmPrompt();
		assertTrue(login.findViewById(R.id.login_signin_btn).isEnabled());

		type(login, R.id.login_password, "alice123");
		click(login, R.id.login_signin_btn);
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(client().loggedOn());

		// Returning OK to main as the framework would makes the profile tab load and show alice's
		// name.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		final View root = main.getWindow().getDecorView();
		waitFor(() -> showsText(root, "alice"));
	}

	/** A captcha token that is no longer good when the login arrives: 402, its own prompt. */
	@Test
	public void expiredCaptchaIsRefusedWithItsOwnPrompt() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_nick, "alice");
		type(login, R.id.login_password, "alice123");
		shadowOf(Looper.getMainLooper()).idle();
		click(login, R.id.login_signin_btn);
		// the captcha's answer waits on the main thread; the token expires before the login is sent
		long end = System.currentTimeMillis() + 15000;
		// The loop spins while the main looper has nothing queued, for up to 15 s. The clock moves
		// 11 minutes only once something is queued, so the token is issued before the jump and
		// checked after it.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
		server.advanceClock(11 * 60 * 1000L);
		waitForPrompt(login, R.string.login_captcha_incorrect);
		assertFalse(client().loggedOn());
	}

	@Test
	public void signUpFromTheLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.login_sign_up_btn);
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		SignupActivity signup = opened(login, SignupActivity.class);
		EditText nick = (EditText) signup.findViewById(R.id.signup_nick);
		View password = signup.findViewById(R.id.signup_password);

		// Each pair is a nickname and the name of the string resource for its prompt. Moving focus
		// from the nick box to the password box triggers the check. Two letters are too short,
		// eleven are too long, and "Alice" is taken even though the account is spelled "alice".
		String[][] blurs = { { "ab", "signup_nick_too_short" }, { "abcdefghijk", "signup_nick_too_long" },
				{ "Alice", "signup_nick_occupied" } };
		for (String[] blur : blurs) {
			nick.setText(blur[0]);
			assertTrue(nick.requestFocus());
			assertTrue(password.requestFocus());
			// The resource id is looked up by name at run time, because the table holds names, not
			// ids.
			int resId = signup.getResources().getIdentifier(blur[1], "string", signup.getPackageName());
			waitForPrompt(signup, resId);
			confirmPrompt();
		}

		nick.setText("newbie");
		type(signup, R.id.signup_password, "secret1");
		type(signup, R.id.signup_confirm_password, "secret2");
		click(signup, R.id.signup_btn);
		// These checks need no server: a password mismatch and a three-letter password are refused
		// right after the click, before any request.
		assertEquals(signup.getString(R.string.signup_pwd_unmatch), prompt());
		confirmPrompt();
		type(signup, R.id.signup_password, "abc");
		type(signup, R.id.signup_confirm_password, "abc");
		click(signup, R.id.signup_btn);
		assertEquals(signup.getString(R.string.signup_pwd_too_short), prompt());
		confirmPrompt();

		type(signup, R.id.signup_password, "secret1");
		type(signup, R.id.signup_confirm_password, "secret1");
		click(signup, R.id.signup_btn);
		waitFor(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertTrue(client().loggedOn());

		shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
		// Passing the sign-up's OK back to login makes login finish with OK as well.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	/** The keyboard's done key twice in the confirm box: one sign-up, no refusal of a second. */
	@Test
	public void signupDoneKeyTwiceSignsUpOnce() {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		type(signup, R.id.signup_nick, "newbie");
		type(signup, R.id.signup_password, "secret1");
		type(signup, R.id.signup_confirm_password, "secret1");
		TextView confirm = (TextView) signup.findViewById(R.id.signup_confirm_password);
		confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Both done actions arrive before any answer. One queued captcha request shows that the
		// second was not sent, and no prompt at the end shows that no refusal followed.
		confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, inFlight("/captcha"));
		waitFor(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertNull(prompt());
	}

	/** What the server refuses on submit: 409 a taken name, 400 a name it does not accept. */
	@Test
	public void signupRefusalsHaveTheirPrompts() {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		type(signup, R.id.signup_password, "secret1");
		type(signup, R.id.signup_confirm_password, "secret1");
		type(signup, R.id.signup_nick, "bob");
		click(signup, R.id.signup_btn);
		waitForPrompt(signup, R.string.signup_nick_occupied);
		confirmPrompt();
		type(signup, R.id.signup_nick, "a!b");
		click(signup, R.id.signup_btn);
		waitForPrompt(signup, R.string.signup_nick_invalid);
		// After a refusal the button is usable again and the screen stays open, so the user can
		// try another name.
		assertTrue(signup.findViewById(R.id.signup_btn).isEnabled());
		assertFalse(signup.isFinishing());
		assertFalse(client().loggedOn());
	}

	@Test
	public void agreementFromTheSignupScreen() {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		click(signup, R.id.signup_agreement_btn);
		AgreementActivity agreement = opened(signup, AgreementActivity.class);
		View root = agreement.getWindow().getDecorView();
		assertTrue(showsText(root, agreement.getString(R.string.agreement)));
		assertTrue(showsText(root, agreement.getString(R.string.signup_agreement2)));
		click(agreement, R.id.btn_back);
		assertTrue(agreement.isFinishing());
	}

	/** The server's availability answer: each reason of a name it refuses, and a free name. */
	@Test
	public void availabilityReasons() {
		// The answers are keyed by nickname; each value is "available" or the Reason. Callbacks
		// may come in any order, so the wait is for the map to hold all five names.
		final Map<String, Object> answers = new HashMap<String, Object>();
		String[] nicks = { "ab", "abcdefghijk", "a b", "ALICE", "newbie" };
		for (final String nick : nicks) {
			client().checkAccountAvailability(nick, new CheckAccountAvailabilityResponseHandler() {
				@Override
				protected void processResponse() {
					answers.put(nick, getResponse().getAvailable() ? "available" : getResponse().getReason());
				}
			});
		}
		waitFor(() -> answers.size() == nicks.length);
		assertEquals(Reason.TOO_SHORT, answers.get("ab"));
		assertEquals(Reason.TOO_LONG, answers.get("abcdefghijk"));
		assertEquals(Reason.INVALID_CHAR, answers.get("a b"));
		assertEquals(Reason.OCCUPIED, answers.get("ALICE"));
		assertEquals("available", answers.get("newbie"));
	}
}
