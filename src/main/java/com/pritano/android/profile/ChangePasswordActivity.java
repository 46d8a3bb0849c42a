/*
 * Screen where the user replaces their password. The three fields are checked locally first. Then
 * a captcha ticket is fetched and sent, with the old and new passwords, to the client's
 * change-password call. Both the Save click and any editor action on the confirm field lead into
 * savePasswordHandler. Success shows a toast and closes the screen; failures are reported in a
 * prompt dialog. finish nulls promptDialog, and the asynchronous error callbacks test that field
 * before showing anything. Field text survives recreation through onSaveInstanceState and
 * setInputPasswordState.
 */
package com.pritano.android.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;

import java.net.HttpURLConnection;

public class ChangePasswordActivity extends CupActivity implements View.OnClickListener
{
	/**
	 * Bundle keys under which the three fields' text is kept while the activity is recreated.
	 */
	private static final String KEY_ORIGINAL_PASSWORD = "original_password";
	private static final String KEY_NEW_PASSWORD = "new_password";
	private static final String KEY_CONFIRM_PASSWORD = "confirm_password";
	/**
	 * Applied only to the new password; the current password just has to be non-empty. For
	 * example, "abcde" (5 characters) is rejected and "abcdef" (6) passes.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	private Button saveBtn;
	private EditText originalEdit;
	private EditText newEdit;
	private EditText confirmEdit;
	private Button backBtn;
	private TextView titleTV;
	/**
	 * Replaced on every save attempt. It is set back to null only by finish, and the network
	 * callbacks treat null as "screen already closed".
	 */
	private PromptDialog promptDialog;

	public static void start(Context context)
	{
		Intent intent = new Intent(context, ChangePasswordActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Dismissing the dialog here keeps a visible prompt from outliving the activity. The
	 * slide-right transition mirrors the slide-left transition set in onCreate.
	 */
	public void finish()
	{
		super.finish();
		if (promptDialog != null)
		{
			promptDialog.dismiss();
			promptDialog = null;
		}
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// initData also restores from the same bundle, so on recreation the fields are written
		// twice with identical values.
		setInputPasswordState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (originalEdit != null)
		{
			// Saved values are trimmed, while savePasswordHandler reads the fields untrimmed, so
			// leading and trailing spaces do not survive recreation.
			outState.putString(KEY_ORIGINAL_PASSWORD, originalEdit.getText().toString().trim());
		}
		if (newEdit != null)
		{
			outState.putString(KEY_NEW_PASSWORD, newEdit.getText().toString().trim());
		}
		if (confirmEdit != null)
		{
			outState.putString(KEY_CONFIRM_PASSWORD, confirmEdit.getText().toString().trim());
		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// locateView must run before registerListener and initData, because both dereference the
		// located fields.
		setContentView(R.layout.change_password);

		// Locate components to instance variables
		locateView();

		// Register listeners to these locate views
		registerListener();

		// Initialize the data to render on UI
		initData(savedInstanceState);

		// Setup network observer
		setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));

		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Locate UI components
	 */
	protected void locateView()
	{
		// Locate saveBtn Button
		saveBtn = (Button) findViewById(R.id.btn_right_in_title);

		// Locate original password input box EditView
		originalEdit = (EditText) findViewById(R.id.change_pwd_original);

		// Locate new password input box EditView
		newEdit = (EditText) findViewById(R.id.change_pwd_new);

		// Locate confirm password input box EditView
		confirmEdit = (EditText) findViewById(R.id.change_pwd_confirm);

		// Locate Back Btn
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setText(R.string.cancel);

		// Locate Title
		titleTV = (TextView) findViewById(R.id.tv_title);
	}

	private void initData(Bundle savedInstanceState)
	{
		// Update text
		if (saveBtn != null)
		{
			saveBtn.setText(getString(R.string.save));
		}
		if (titleTV != null)
		{
			titleTV.setText(getString(R.string.change_pwd_title));
		}
		if (savedInstanceState != null)
		{
			setInputPasswordState(savedInstanceState);
		}
	}

	@Override
	protected void registerListener()
	{
		// Back button registration
		backBtn.setOnClickListener(this);

		// SaveBtn button registration
		saveBtn.setOnClickListener(this);

		// actionId is not checked, so any IME action on the confirm field, not just Done, attempts
		// a save. Returning false leaves the default editor handling in place.
		confirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				savePasswordHandler();
				return false;
			}
		});
	}

	@Override
	public void onClick(View view)
	{

		switch (view.getId())
		{
		// Back button to go back the previous activity
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_right_in_title:
				savePasswordHandler();
				break;
		}

	}

	private void savePasswordHandler()
	{
		promptDialog = new PromptDialog(this, R.style.ProgressHUD);
		// The text is read without trimming, so a password of six spaces counts as non-empty and
		// meets the length rule.
		final String oldPwd = originalEdit.getText().toString();
		final String newPwd = newEdit.getText().toString();
		String confirmPwd = confirmEdit.getText().toString();

		// Check if there is network connection
		if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this))
		{
			// The checks run in a fixed order and only the first failure is shown. For example,
			// new "abc123" with confirm "abc124" passes the length check and then fails the match.
			promptDialog.showSingle(R.string.network_interrupt_content);
		}
		// Check if password edit box is empty
		else if (oldPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty())
		{
			promptDialog.showSingle(R.string.change_pwd_empty);
		}
		else if (newPwd.length() < MIN_PASSWORD_LENGTH)
		{
			promptDialog.showSingle(R.string.change_pwd_mimimum_length, newEdit);
		}
		else if (!newPwd.equals(confirmPwd))
		{
			promptDialog.showSingle(R.string.change_pwd_inconsistent, newEdit);
		}
		else
		{
			// The change-password request needs the ticket delivered with the captcha, so it is
			// only issued from processCaptcha.
			application.getClient().getCaptcha(new ProtoResponseHandler.CaptchaResponseHandler() {
				@Override
				protected void processError(VolleyError e)
				{
					// finish clears promptDialog: the screen was left meanwhile, so nothing is shown.
					if (promptDialog != null)
					{
						promptDialog.showSingle(R.string.change_pwd_failed);
					}
				}

				@Override
				protected void processCaptcha(Object object, String ticket)
				{
					application.getClient().changePassword(oldPwd, newPwd, "", ticket, new ProtoResponseHandler.StatusResponseHandler() {
						@Override
						protected void processResponse()
						{
							// A reply with success false is passed to triggerError rather than
							// treated as a completed change.
							if (getResponse().getSuccess())
							{
								ChangePasswordActivity.this.showToast(R.string.change_pwd_success);
								ChangePasswordActivity.this.finish();
							}
							else
							{
								triggerError("Unexpected response");
							}
						}

						@Override
						protected void processError(VolleyError e)
						{
							// Volley leaves networkResponse null when no HTTP response arrived.
							// Only a 401 is reported as a wrong current password; everything else
							// is a generic failure. Nothing is shown once the screen was left.
							if (promptDialog == null)
							{
								return;
							}
							if (e.networkResponse != null && HttpURLConnection.HTTP_UNAUTHORIZED == e.networkResponse.statusCode)
							{
								promptDialog.showSingle(R.string.change_pwd_incorrect);
							}
							else
							{
								promptDialog.showSingle(R.string.change_pwd_failed);
							}
						}
					});
				}
			});

		}
	}

	/**
	 * Set the state for input password
	 */
	private void setInputPasswordState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (originalEdit != null)
			{
				originalEdit.setText(savedInstanceState.getString(KEY_ORIGINAL_PASSWORD));
				// Only the original-password field gets its cursor moved to the end of the
				// restored text.
				originalEdit.setSelection(originalEdit.getText().length());
			}
			if (newEdit != null)
			{
				newEdit.setText(savedInstanceState.getString(KEY_NEW_PASSWORD));
			}
			if (confirmEdit != null)
			{
				confirmEdit.setText(savedInstanceState.getString(KEY_CONFIRM_PASSWORD));
			}
		}
	}
}
