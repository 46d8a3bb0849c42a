/*
 * Tests the wallet screen, its withdraw form and the wording of payments. openWallet reaches the
 * wallet through the profile tab, and withdraw fills and submits the form after clearing the
 * previous toast and dialog. dialogText reads the title of the dialog left showing, so each step's
 * refusal or answer can be checked by its text. The tests expect a balance of 20.0 from one
 * deposit for the main user, a range of 10 to 500, and a processing withdrawal that blocks another
 * until the server clock passes a day.
 */
package com.pritano.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.account.LoginSignupTest;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoParser;
import com.pritano.android.data.DataStore;
import com.pritano.android.data.PaymentBox;
import com.pritano.android.profile.sysmessage.SysMessageActivity;
import com.pritano.android.profile.sysmessage.SysMessageListAdapter;
import com.pritano.android.profile.wallet.drawmoney.DrawMoneryActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class WalletTest extends AppTestCase {

	/** Opens the wallet from the profile tab of the user. */
	static WalletActivity openWallet(String nick, String password) {
		MainActivity main = ProfileTabTest.openProfileTab(nick, password);
		main.findViewById(R.id.profile_my_wallet).performClick();
		final WalletActivity wallet = ProfileTabTest.startNext(main, WalletActivity.class);
		// Waits for the latest dialog, if any, to close, so a dialog shown while the wallet loads
		// is not read as one of the test's own answers.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return wallet;
	}

	/** The row of the shown list whose text view has this text. */
	static View row(Activity activity, int textId, String text) {
		return ProfileTabTest.rowWithText(activity.getWindow().getDecorView(), textId, text);
	}

	static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reads the dialog's title view and returns null once the latest dialog was dismissed;
		// some dialog must have been shown before, as getLatestDialog is null otherwise.
		return dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString() : null;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Fills the form, clicks withdraw and waits for the answer's toast or dialog. */
	static void withdraw(final DrawMoneryActivity draw, String amount) {
		type(draw, R.id.et_amount_in_drawmoney, amount);
		type(draw, R.id.et_alipay_in_drawmoney, "alice@example.com");
		type(draw, R.id.et_name_in_drawmoney, "Alice");
		// Clearing the toast and dismissing the previous dialog means a later toast check or
		// dialogText can only match what this click caused; dialogText stays null until a new
		// dialog shows.
		ShadowToast.reset();
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		// Returns right after the click; callers wait for the answer themselves where it comes
		// later.
		draw.findViewById(R.id.btn_drwamoney).performClick();
	}

	@Test
	public void walletShowsBalanceAndTimeline() {
		final WalletActivity wallet = openWallet("alice", "alice123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString().equals("20.0")
						&& row(wallet, R.id.wallet_timeline_amount, "+20.0") != null;
			}
		});
		View deposit = row(wallet, R.id.wallet_timeline_amount, "+20.0");
		assertEquals(wallet.getString(R.string.wallet_deposit),
				((TextView) deposit.findViewById(R.id.wallet_timeline_desc)).getText().toString());
		// Compared as resolved color values: money in uses the increase color.
		assertEquals(wallet.getResources().getColor(R.color.my_wallet_increase),
				((TextView) deposit.findViewById(R.id.wallet_timeline_amount)).getCurrentTextColor());
	}

	@Test
	public void walletOfUserWithoutPaymentsSaysSoAndRefusesWithdraw() {
		final WalletActivity wallet = openWallet("carol", "carol123");
		final View root = wallet.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(root, wallet.getString(R.string.no_wallet_timeline));
			}
		});
		// With no payments the balance is 0.0; the withdraw button then answers with a dialog at
		// once and starts no activity, so the next started intent is null.
		assertEquals("0.0", ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString());
		wallet.findViewById(R.id.wallet_withdraw_btn).performClick();
		assertEquals(wallet.getString(R.string.wallet_no_balance), dialogText());
		assertEquals(null, shadowOf(wallet).getNextStartedActivity());
	}

	@Test
	public void aTimelineWhoseFirstLoadFailsShowsItsEmptyText() {
		MainActivity main = ProfileTabTest.openProfileTab("alice", "alice123");
		// Stopped after the tab has loaded but before the wallet opens, so only the wallet's first
		// timeline load fails and the empty text is expected instead of nothing.
		server.stop();
		main.findViewById(R.id.profile_my_wallet).performClick();
		final WalletActivity wallet = ProfileTabTest.startNext(main, WalletActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsText(wallet.getWindow().getDecorView(), wallet.getString(R.string.no_wallet_timeline));
			}
		});
	}

	@Test
	public void withdrawWithinRangeIsAcceptedRememberedAndReloadsWallet() {
		final WalletActivity wallet = openWallet("alice", "alice123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString().equals("20.0");
			}
		});
		wallet.findViewById(R.id.wallet_withdraw_btn).performClick();
		// Peeked before startNext takes it; the same request intent is later used to deliver the
		// result and to build a second form.
		Intent request = shadowOf(wallet).peekNextStartedActivityForResult().intent;
		final DrawMoneryActivity draw = ProfileTabTest.startNext(wallet, DrawMoneryActivity.class);
		assertEquals("可提现金额:10~500元", ((TextView) draw.findViewById(R.id.tv_sum_range)).getText().toString());
		withdraw(draw, "15");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return draw.isFinishing();
			}
		});
		assertEquals(draw.getString(R.string.withdraw_accept), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
		// The form's OK result is handed to the wallet, which is expected to reload: 20.0 - 15
		// leaves a balance of 5.0 and a "-15.0" row still processing.
		shadowOf(wallet).receiveResult(request, Activity.RESULT_OK, shadowOf(draw).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString().equals("5.0")
						&& row(wallet, R.id.wallet_timeline_amount, "-15.0") != null;
			}
		});
		View row = row(wallet, R.id.wallet_timeline_amount, "-15.0");
		assertEquals(wallet.getString(R.string.wallet_withdraw_processing),
				((TextView) row.findViewById(R.id.wallet_timeline_desc)).getText().toString());
		assertEquals(wallet.getResources().getColor(R.color.my_wallet_decrease),
				((TextView) row.findViewById(R.id.wallet_timeline_amount)).getCurrentTextColor());
		// the account is filled in next time
		DrawMoneryActivity again = Robolectric.buildActivity(DrawMoneryActivity.class, request).setup().get();
		assertEquals("alice@example.com", ((EditText) again.findViewById(R.id.et_alipay_in_drawmoney)).getText().toString());
		assertEquals("Alice", ((EditText) again.findViewById(R.id.et_name_in_drawmoney)).getText().toString());
	}

	@Test
	public void withdrawRefusesEmptyFieldsOutOfRangeOverBalanceAndWhileProcessing() {
		final WalletActivity wallet = openWallet("alice", "alice123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString().equals("20.0");
			}
		});
		wallet.findViewById(R.id.wallet_withdraw_btn).performClick();
		final DrawMoneryActivity draw = ProfileTabTest.startNext(wallet, DrawMoneryActivity.class);
		withdraw(draw, "");
		// The empty amount is refused with the dialog up right after the click, with no server
		// answer waited for.
		assertEquals(draw.getString(R.string.empty_input), dialogText());
		// 9.99 is below the 10 minimum and 500.01 above the 500 maximum; both are refused at once
		// with the same text.
		withdraw(draw, "9.99");
		assertEquals(draw.getString(R.string.withdraw_illegal_sum), dialogText());
		withdraw(draw, "500.01");
		assertEquals(draw.getString(R.string.withdraw_illegal_sum), dialogText());
		// 20.01 lies in range but over the 20.0 balance; this refusal is awaited, as it arrives
		// after the click.
		withdraw(draw, "20.01");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return draw.getString(R.string.withdraw_rejected).equals(dialogText());
			}
		});
		// 10 is in range and within the balance, so the form finishes.
		withdraw(draw, "10");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return draw.isFinishing();
			}
		});
		// A fresh form from the same intent: the 10 just sent is still processing, so this one is
		// expected to be refused as a conflict, leaving the form open.
		final DrawMoneryActivity second = Robolectric.buildActivity(DrawMoneryActivity.class, draw.getIntent()).setup().get();
		withdraw(second, "10");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return second.getString(R.string.withdraw_conflict).equals(dialogText());
			}
		});
		assertFalse(second.isFinishing());
		// settled after a day: the next one goes through
		server.advanceClock(25 * 60 * 60 * 1000L);
		withdraw(second, "10");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return second.isFinishing();
			}
		});
		assertTrue(second.isFinishing());
	}

	/** A lone ".", the done key while a withdrawal is in flight, a withdrawal that gets no answer. */
	@Test
	public void withdrawRefusesNoNumberSendsOnceAndReportsAFailure() {
		final WalletActivity wallet = openWallet("alice", "alice123");
		waitFor(() -> ((TextView) wallet.findViewById(R.id.wallet_balance)).getText().toString().equals("20.0"));
		wallet.findViewById(R.id.wallet_withdraw_btn).performClick();
		final DrawMoneryActivity draw = ProfileTabTest.startNext(wallet, DrawMoneryActivity.class);
		// A lone "." holds no number and is refused like an out-of-range sum.
		withdraw(draw, ".");
		assertEquals(draw.getString(R.string.withdraw_illegal_sum), dialogText());
		withdraw(draw, "15");
		((TextView) draw.findViewById(R.id.et_name_in_drawmoney)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, LoginSignupTest.inFlight("/api/payment/withdraw"));
		waitFor(draw::isFinishing);

		// With the server down, the fresh form's request fails: the network error dialog shows and
		// the button is enabled again for another try.
		server.stop();
		final DrawMoneryActivity again = Robolectric.buildActivity(DrawMoneryActivity.class, draw.getIntent()).setup().get();
		withdraw(again, "10");
		waitFor(() -> again.getString(R.string.api_error_network).equals(dialogText()));
		assertTrue(again.findViewById(R.id.btn_drwamoney).isEnabled());
	}

	@Test
	public void paymentsAreWordedByActionAndStatus() throws Exception {
		// as the timeline and message handlers parse them: a deposit with any status was cancelled
		PaymentBox box = new PaymentBox(ProtoParser.parsePaymentList(new JSONArray("["
				+ "{id:6, action:'deposit', amount:20}, {id:5, action:'deposit', status:'revoked', amount:5},"
				+ "{id:4, action:'withdraw', status:'processing', amount:15}, {id:3, action:'withdraw', status:'done', amount:15},"
				+ "{id:2, action:'withdraw', status:'denied', amount:15}, {id:1, action:'withdraw', status:'accepted', amount:15}]")),
				new DataStore(Proto.DataHolder.getDefaultInstance()));
		logIn("alice", "alice123");
		SysMessageActivity messages = Robolectric.buildActivity(SysMessageActivity.class).setup().get();
		// Both adapters take the activity as context and null for the rest and are fed the same
		// box directly, so the rows come from their wording alone, with no request.
		WalletTimelineAdapter timeline = new WalletTimelineAdapter(messages, null, null, null);
		SysMessageListAdapter list = new SysMessageListAdapter(messages, null, null, null);
		timeline.onDataLoaded(box, Proto.LoadType.REFRESH, true);
		list.onDataLoaded(box, Proto.LoadType.REFRESH, true);
		// Columns: timeline description, amount, color resource name, message text and link text;
		// a processing or accepted withdrawal has no message and no link. Amounts show one decimal
		// with a sign in the timeline and two decimals in messages, as +20.0 and 20.00.
		String[][] expected = {
				{"推荐奖励", "+20.0", "my_wallet_increase", "你的帖子被推荐，获得20.00元奖励", "查看帖子"},
				{"推荐奖励（已取消）", "+5.0", "text_light", "你的5.00元推荐奖励已被取消", "查看帖子"},
				{"提现（处理中）", "-15.0", "my_wallet_decrease", "", ""},
				{"提现（已到账）", "-15.0", "my_wallet_decrease", "15.00元提现已到账", "查看钱包"},
				{"提现（未通过）", "-15.0", "my_wallet_decrease", "15.00元提现未通过", "查看钱包"},
				{"提现", "-15.0", "my_wallet_decrease", "", ""}};
		for (int i = 0; i < expected.length; i++) {
			View row = timeline.getView(i, null, null);
			TextView amount = (TextView) row.findViewById(R.id.wallet_timeline_amount);
			assertEquals(expected[i][0], ProfileTabTest.text(row, R.id.wallet_timeline_desc));
			assertEquals(expected[i][1], amount.getText().toString());
			// getIdentifier turns the color name from the table into its resource id in the app's
			// package.
			assertEquals(messages.getResources().getColor(messages.getResources().getIdentifier(
					expected[i][2], "color", messages.getPackageName())), amount.getCurrentTextColor());
			// The same index in the message list: both adapters keep the box's order, newest id
			// first.
			row = list.getView(i, null, null);
			assertEquals(expected[i][3], ProfileTabTest.text(row, R.id.tv_message_in_mesitem));
			assertEquals(expected[i][4], ProfileTabTest.text(row, R.id.tv_look_detail_in_mesitem));
		}
	}
}
