/*
 * Shows an indeterminate spinner dialog only if dismiss() is not called within 300 ms of
 * delayedShow(), so short operations never flash it. The show and the dismiss both run on the main
 * looper. The lock and the hasCancelled flag let a dismissal stop a show that is already due to
 * run.
 */
package com.pritano.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DelayedWaitingDialog {

	private static final int DELAYED_TIME_MILLIS = 300;

	private final ProgressDialog dialog;
	private final Handler handler;

	private final Object lock = new Object();
	private boolean hasCancelled = false;
	
	private Runnable showDialogRunnable;

	public DelayedWaitingDialog(Context context, int messageId) {
		dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(context.getResources().getString(messageId));
		dialog.setCanceledOnTouchOutside(false);
		handler = new Handler(Looper.getMainLooper());
	}

	public void delayedShow() {
		synchronized (lock) {
			// Reset so the same dialog can be shown again after an earlier dismiss.
			hasCancelled = false;
		}
		showDialogRunnable = new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					if (!hasCancelled) {
						dialog.show();
					}
				}
			}
		};

		handler.postDelayed(showDialogRunnable, DELAYED_TIME_MILLIS);
	}

	public void dismiss() {
		synchronized (lock) {
			// Removing the pending show first means a dismiss within the delay keeps the dialog
			// from ever appearing. The dismissal itself is posted so it runs on the main thread.
			handler.removeCallbacks(showDialogRunnable);
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					dialog.dismiss();
					hasCancelled = true;
				}
			});
		}
	}

}
