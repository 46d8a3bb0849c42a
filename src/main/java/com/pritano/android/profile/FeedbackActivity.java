/*
 * Screen for sending free-text feedback. The single input field takes focus, and the soft keyboard
 * is shown shortly after the views are located. Submit checks connectivity and a minimum trimmed
 * length before calling the client's submitFeedback. On success it shows a toast and closes the
 * screen; otherwise it shows a prompt dialog shared by all submissions. Trimmed text is saved
 * under KEY_CONTENT and written back by setContentState, which runs from both initData and
 * onRestoreInstanceState.
 */
package com.pritano.android.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import java.util.Timer;
import java.util.TimerTask;

public class FeedbackActivity extends CupActivity
{
	private static final String KEY_CONTENT = "content";

	private Button submitBtn;
	private EditText contentEdit;
	private Button backBtn;
	private TextView titleTV;

	public static void start(Context context)
	{
		Intent intent = new Intent(context, FeedbackActivity.class);
		context.startActivity(intent);
	}

	public void finish()
	{
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		setContentState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// contentEdit is dereferenced without a null check, so this relies on locateView having
		// found the editor.
		outState.putString(KEY_CONTENT, contentEdit.getText().toString().trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before locateView, since every lookup uses findViewById on it.
		setContentView(R.layout.feedback);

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
	@Override
	protected void locateView()
	{
		// Locate feedback input box EditView
		contentEdit = (EditText) findViewById(R.id.feedback_editor);

		// Locate submitBtn Button
		submitBtn = (Button) findViewById(R.id.btn_right_in_title);

		// Locate Back Btn
		backBtn = (Button) findViewById(R.id.btn_back);
		backBtn.setText(R.string.cancel);

		// Locate Title
		titleTV = (TextView) findViewById(R.id.tv_title);
		// Focus is requested at once, so that the delayed keyboard request below targets this
		// field.
		contentEdit.setFocusable(true);
		contentEdit.setFocusableInTouchMode(true);
		contentEdit.requestFocus();
		// The task runs on the Timer's own background thread 200 ms after scheduling, not on the
		// UI thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				InputMethodManager inputManager = (InputMethodManager) contentEdit.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(contentEdit, 0);
				// One task only: its thread ends with it.
				timer.cancel();
			}
		}, 200);
	}

	private void initData(Bundle savedInstanceState)
	{
		// Update text
		if (titleTV != null)
			titleTV.setText(getString(R.string.setting_feedback));
		if (submitBtn != null)
			submitBtn.setText(getString(R.string.submit));
		if (savedInstanceState != null)
			setContentState(savedInstanceState);
	}

	@Override
	protected void registerListener()
	{
		// One dialog instance is created per registration and reused by every submit and error
		// path below.
		final PromptDialog dialog = new PromptDialog(this, R.style.ProgressHUD);

		if (backBtn != null)
		{
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
		}

		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(FeedbackActivity.this))
				{
					dialog.showSingle(R.string.network_interrupt_content);
				}
				else
				{
					// Trim the feedback content
					String feedback = contentEdit.getText().toString().trim();

					// Check, if the length of feedback content is less than
					// 3,
					// alert dialog.
					if (feedback.length() < 3)
					{
						dialog.showSingle(R.string.feedback_short);
					}
					// Else call the api to submit feedback.
					else
					{
						application.getClient().submitFeedback(feedback, new ProtoResponseHandler.StatusResponseHandler() {
							@Override
							protected void processResponse()
							{
								if (getResponse().getSuccess())
								{
									FeedbackActivity.this.showToast(getString(R.string.feedback_success));
									FeedbackActivity.this.finish();
								}
								else
								{
									// A reply with success false goes to triggerError rather than
									// being treated as success.
									triggerError("Unexpected response");
								}
							}

							@Override
							protected void processError(VolleyError error)
							{
								// Every request error is reported with the same network-error
								// message, whatever its cause.
								dialog.showSingle(R.string.api_error_network);
							}
						});
					}
				}
			}
		});

	}

	/**
	 * Set the state for content
	 */
	private void setContentState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			contentEdit.setText(savedInstanceState.getString(KEY_CONTENT));
			// Puts the cursor after the restored text, ready for further typing.
			contentEdit.setSelection(contentEdit.getText().length());
		}
	}
}
