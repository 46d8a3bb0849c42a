/*
 * Runs one withdrawal request. onCreate binds the views and wires the listeners. It then fills the
 * range label from the min and max extras and prefills the account and name saved in shared
 * preferences; any saved instance state is written over both. A submit, from the button or from an
 * editor action on the name field, copies the three fields into amountStr, alipayStr and nameStr.
 * It then checks the network, blanks and range, and sends the request with the button disabled.
 * Rejection or conflict is reported in a PromptDialog. Acceptance stores the account and name back
 * to preferences before the activity closes.
 */
package com.pritano.android.profile.wallet.drawmoney;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.profile.WalletActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;

/**
 * Withdrawal form for an amount, an Alipay account and a name. The allowed range comes from intent
 * extras. On acceptance it returns RESULT_OK with INTENT_KEY_DRAW_SUCCESS set to "yes".
 */
public class DrawMoneryActivity extends CupActivity implements View.OnClickListener {
	/**
	 * These keys name the form fields in the instance-state bundle. The alipay and name keys are
	 * also the keys in the SHARE_KEY_ALIPAY_ACCOUNT preferences, so both stores use the same
	 * names.
	 */
	private static final String STATE_KEY_AMOUNT = "amount";
	private static final String STATE_KEY_ALIPAY = "alipay";
	private static final String STATE_KEY_NAME = "name";
	public static final String INTENT_KEY_DRAW_SUCCESS = "draw_sucess";

	private Button backBtn;
	private Button withDrawBtn;
	private EditText amountET;
	private EditText alipayET;
	private EditText nameET;
	private TextView titleTV;
	private TextView sumRangeTV;

	/**
	 * Inclusive bounds set in parseIntent from the intent extras. If an extra is absent,
	 * Bundle.getDouble gives 0.
	 */
	private double minSum;
	private double maxSum;

	/**
	 * Field text as read at the last submit, untrimmed. alipayStr and nameStr first hold the
	 * preference values read in initData.
	 */
	String amountStr;
	String alipayStr;
	String nameStr;

	@Override
	public void finish() {
		super.finish();
		// Every exit, whether Cancel or an accepted withdrawal, goes through here, so the screen
		// always slides out to the right, mirroring the left slide on entry.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// initData already applies this same bundle during onCreate, so this second pass leaves
		// the same text in the fields.
		setDrawMoneyState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved copies are trimmed, so leading or trailing spaces in a field do not survive a
		// recreation.
		outState.putString(STATE_KEY_AMOUNT, amountET.getText().toString()
				.trim());
		outState.putString(STATE_KEY_ALIPAY, alipayET.getText().toString()
				.trim());
		outState.putString(STATE_KEY_NAME, nameET.getText().toString().trim());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw_money);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		// Order matters: registerListener and initData both use the views that locateView looks
		// up.
		locateView();
		registerListener();
		initData(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void locateView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		withDrawBtn = (Button) findViewById(R.id.btn_drwamoney);
		amountET = (EditText) findViewById(R.id.et_amount_in_drawmoney);
		alipayET = (EditText) findViewById(R.id.et_alipay_in_drawmoney);
		nameET = (EditText) findViewById(R.id.et_name_in_drawmoney);
		titleTV = (TextView) findViewById(R.id.tv_title);
		sumRangeTV = (TextView) findViewById(R.id.tv_sum_range);
	}

	@Override
	protected void registerListener() {
		backBtn.setOnClickListener(this);
		withDrawBtn.setOnClickListener(this);
		nameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action on the name field submits the form, unless a withdrawal is still
				// in flight (the button is off then). Returning false lets the editor's default
				// handling still run.
				if (withDrawBtn.isEnabled()) {
					withDrawClickedHandler();
				}
				return false;
			}
		});
	}

	private void initData(Bundle savedInstanceState) {
		if (titleTV != null) {
			titleTV.setText(getString(R.string.wallet_withdraw_title));
		}
		if (backBtn != null) {
			backBtn.setText(getString(R.string.cancel));
		}
		// This has to follow locateView because parseIntent writes into sumRangeTV.
		parseIntent();

		SharedPreferences sp = getSharedPreferences(Constants.SHARE_KEY_ALIPAY_ACCOUNT,
				MODE_PRIVATE);
		// These values come from the last accepted withdrawal. A missing or empty value leaves the
		// field as the layout set it.
		alipayStr = sp.getString(STATE_KEY_ALIPAY, null);
		nameStr = sp.getString(STATE_KEY_NAME, null);

		if (alipayStr != null && !alipayStr.isEmpty()) {
			alipayET.setText(alipayStr);
		}
		if (nameStr != null && !nameStr.isEmpty()) {
			nameET.setText(nameStr);
		}

		// Saved state is applied last, so text typed before a recreation wins over the stored
		// account.
		if (savedInstanceState != null) {
			setDrawMoneyState(savedInstanceState);
		}
	}

	// set indicator title according to the min and max sum
	private void parseIntent() {
		Bundle bundle = getIntent().getExtras();
		minSum = bundle.getDouble(WalletActivity.EXTRA_MINSUM);
		maxSum = bundle.getDouble(WalletActivity.EXTRA_MAXSUM);

		// Each bound is truncated toward zero for display, so 10.5 shows as 10. The check in
		// withDrawClickedHandler still compares against the full value.
		String minSumString = "" + (int) minSum;
		String maxSumString = "" + (int) maxSum;
		// With bounds 10 and 500 the label reads title + ":10~500" + unit.
		String withDrawRangeString = getString(R.string.withdraw_indicator_title) + ":"
				+ minSumString + "~" + maxSumString
				+ getString(R.string.withdraw_sum_unit);
		sumRangeTV.setText(withDrawRangeString);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_drwamoney:
			withDrawClickedHandler();
			break;
		default:
			break;
		}
	}

	private void withDrawClickedHandler() {
		// The fields are read first so that validation and the request both see the current text.
		// The single dialog created here serves every error path and the response handler.
		getWithDrawInformation();
		final PromptDialog dialog = new PromptDialog(DrawMoneryActivity.this,
				R.style.ProgressHUD);

		// check internet connection
		if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
			dialog.showSingle(R.string.network_interrupt_content);
			return;
		}

		// check for empty input
		if (amountStr == null || amountStr.isEmpty()
				|| alipayStr == null || alipayStr.isEmpty() 
				|| nameStr == null ||nameStr.isEmpty()) {
			dialog.showSingle(R.string.empty_input);
			return;
		}
		// Both bounds are inclusive: with a range of 10~500, amounts of 10 and 500 pass and 9.99
		// fails. Text that is no number, such as a lone ".", fails too.
		try {
			if (Double.parseDouble(amountStr) < minSum
					|| Double.parseDouble(amountStr) > maxSum) {
				dialog.showSingle(R.string.withdraw_illegal_sum);
				return;
			}
		} catch (NumberFormatException e) {
			dialog.showSingle(R.string.withdraw_illegal_sum);
			return;
		}

		// Off while the request runs, so a second tap or editor action sends no second withdrawal.
		withDrawBtn.setEnabled(false);
		// The three strings go out untrimmed, exactly as typed.
		application.getClient().applyForWithDraw(amountStr, alipayStr, nameStr,
				new ProtoResponseHandler.ApplyForWithDrawHandler() {

					@Override
					protected void onFinish() {
						super.onFinish();
						// The button is turned back on whenever the handler finishes, so the form
						// can be submitted again after a rejection or an error.
						withDrawBtn.setEnabled(true);
					}

					@Override
					protected void processResponse() {
						Proto.WithDrawResponse.Result result = getResponse()
								.getResult();
						// A result other than these three shows no message.
						if (result == Proto.WithDrawResponse.Result.ACCEPTED) {
							Clog.d("draw money result:ACCEPTED");
							showToast(R.string.withdraw_accept);
							// The account is saved only on acceptance, so the next visit prefills
							// the last account the server accepted.
							saveAlipayAccount(alipayStr, nameStr);
							Intent intent = new Intent();
							intent.putExtra(INTENT_KEY_DRAW_SUCCESS, "yes");
							setResult(RESULT_OK, intent);
							dialog.dismiss();
							finish();
						} else if (result == Proto.WithDrawResponse.Result.REJECTED) {
							Clog.d("draw money result:REJECTED");
							dialog.showSingle(R.string.withdraw_rejected);
						} else if (result == Proto.WithDrawResponse.Result.CONFLICT) {
							Clog.d("draw money result:CONFLICT");
							dialog.showSingle(R.string.withdraw_conflict);
						}
					}

					@Override
					protected void processError(VolleyError error) {
						dialog.showSingle(R.string.api_error_network);
					}

				});
	}

	private void getWithDrawInformation() {
		amountStr = amountET.getText().toString();
		alipayStr = alipayET.getText().toString();
		nameStr = nameET.getText().toString();
	}

	private void setDrawMoneyState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (amountET != null) {
				amountET.setText(savedInstanceState
						.getString(STATE_KEY_AMOUNT));
				// Moves the caret to the end of the restored amount so typing continues after it.
				amountET.setSelection(amountET.getText().length());
			}
			if (alipayET != null) {
				alipayET.setText(savedInstanceState.getString(STATE_KEY_ALIPAY));
			}
			if (nameET != null) {
				nameET.setText(savedInstanceState.getString(STATE_KEY_NAME));
			}
		}
	}

	private void saveAlipayAccount(String alipayStr, String nameStr) {
		SharedPreferences prefs = getSharedPreferences(Constants.SHARE_KEY_ALIPAY_ACCOUNT,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(STATE_KEY_ALIPAY, alipayStr);
		editor.putString(STATE_KEY_NAME, nameStr);
		// commit writes to the preferences synchronously on the calling thread.
		editor.commit();
	}

}
