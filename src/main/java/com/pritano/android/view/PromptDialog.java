/*
 * Modal dialog that shows a message above one or two buttons, using fixed layouts in a centered
 * window with a light dim. Each show method sets its layout, wires the buttons and calls show(),
 * so calling another show method on the same dialog replaces its content. The dialog is made
 * non-cancelable, so only a button listener that calls dismiss() closes it.
 */
package com.pritano.android.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pritano.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class PromptDialog extends Dialog {

	public PromptDialog(Context context) {
		super(context, R.style.ProgressHUD);
	}

	public PromptDialog(Context context, int theme) {
		super(context, theme);
	}


	/**
	 * Takes the message and button titles as text rather than resource ids, and otherwise matches
	 * the overload below.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public void showDouble(CharSequence message, android.view.View.OnClickListener leftListener, CharSequence leftTitle,
		android.view.View.OnClickListener rightListener, CharSequence rightTitle) {
		setTitle("");
		setContentView(R.layout.two_button_dialog);

		Button leftButton = (Button) findViewById(R.id.dialog_left_button);
		Button rightButton = (Button) findViewById(R.id.dialog_right_button);
		leftButton.setText(leftTitle);
		rightButton.setText(rightTitle);
		leftButton.setOnClickListener(leftListener);
		rightButton.setOnClickListener(rightListener);

		TextView txt;
		txt = (TextView) findViewById(R.id.dialog_title);
		txt.setText(message);

		// Neither two-button variant dismisses on click, so the caller's listeners must do it.
		setCancelable(false);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		// The window attributes are changed and then set back so the window applies the new dim.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		show();
	}

	public void showDouble(int msgId, android.view.View.OnClickListener leftListener, int leftTextId,
		android.view.View.OnClickListener rightListener, int rightTextId) {
		setTitle("");
		setContentView(R.layout.two_button_dialog);

		Button leftButton = (Button) findViewById(R.id.dialog_left_button);
		Button rightButton = (Button) findViewById(R.id.dialog_right_button);
		leftButton.setText(leftTextId);
		rightButton.setText(rightTextId);
		leftButton.setOnClickListener(leftListener);
		rightButton.setOnClickListener(rightListener);

		TextView txt;
		txt = (TextView) findViewById(R.id.dialog_title);
		txt.setText(msgId);

		setCancelable(false);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		show();
	}

	/**
	 * After dismissing, this makes the text box focusable and focused, then opens the soft
	 * keyboard 200 ms later on a Timer thread. The timer cancels itself after that single run. A
	 * null text box makes the button only dismiss.
	 */
	public void showSingle(int messageId, final EditText textbox) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if(textbox != null) {
					textbox.setFocusable(true);
					textbox.setFocusableInTouchMode(true);
					textbox.requestFocus();
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
					        InputMethodManager inputManager = (InputMethodManager) textbox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					        inputManager.showSoftInput(textbox, 0);
					        timer.cancel();
						}
					}, 200);
				}
			}
		};
		showSingleImpl(messageId, listener);
	}

	/**
	 * The caller's listener is used as given, so it must dismiss the dialog itself.
	 */
	public void showSingle(int messageId, View.OnClickListener listener) {
		showSingleImpl(messageId, listener);
	}

	/**
	 * The button only dismisses the dialog.
	 */
	public void showSingle(int messageId) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		showSingleImpl(messageId, listener);
	}

	private void showSingleImpl(int messageId, View.OnClickListener listener) {
		setTitle("");
		setContentView(R.layout.single_button_dialog);

		Button singleButton = (Button) findViewById(R.id.dialog_single_button);
		// Every showSingleImpl caller gets the confirm label on its button.
		singleButton.setText(R.string.confirm);
		singleButton.setOnClickListener(listener);

		TextView txt;
		txt = (TextView) findViewById(R.id.dialog_title);
		txt.setText(messageId);

		setCancelable(false);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		show();
	}

	/**
	 * Unlike showSingleImpl, this takes the message as text and labels the button with the
	 * update_immediately string, and the caller's listener must dismiss the dialog.
	 */
	public void showSingle(CharSequence message, android.view.View.OnClickListener listener) {
		setTitle("");
		setContentView(R.layout.single_button_dialog);

		Button singleButton = (Button) findViewById(R.id.dialog_single_button);
		singleButton.setText(R.string.update_immediately);
		singleButton.setOnClickListener(listener);

		TextView txt;
		txt = (TextView) findViewById(R.id.dialog_title);
		txt.setText(message);

		setCancelable(false);

		getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		getWindow().setAttributes(lp);

		show();
	}


}
