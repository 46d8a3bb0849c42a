package com.pritano.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritano.android.R;

/**
 * Waiting dialog: a spinning image over an optional message. It cannot be cancelled by the
 * user; whoever shows it dismisses it. dismiss() may be called more than once and after the host
 * activity has gone.
 */
public class ProgressHUD extends Dialog {

	public ProgressHUD(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Starts the spinner's frame animation once the window can draw it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
		if (imageView != null) {
			Drawable spinner = imageView.getBackground();
			if (spinner instanceof AnimationDrawable) {
				((AnimationDrawable) spinner).start();
			}
		}
	}

	public void setMessage(CharSequence message) {
		TextView txt = (TextView) findViewById(R.id.message);
		if (message == null || message.length() == 0) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
			txt.setText(message);
		}
	}

	/**
	 * A finishing activity gets the dialog unshown, since a window cannot be added for it.
	 */
	public static ProgressHUD show(Context context, CharSequence message) {
		ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
		dialog.setTitle("");
		dialog.setContentView(R.layout.progress_hud);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);

		if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
			dialog.show();
		}
		return dialog;
	}

	@Override
	public void dismiss() {
		if (!isShowing()) {
			return;
		}
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// The host window is already gone; nothing is left to remove.
		}
	}
}
