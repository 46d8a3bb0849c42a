package com.pritano.android.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

/**
 * Base activity. It sets the application and the screen height before a subclass's onCreate code
 * runs, keeps an optional network observer registered only while resumed, and shows toasts.
 * It sets no content view and does not call locateView or registerListener: subclasses do that
 * after their own setContentView.
 */
public abstract class CupActivity extends Activity {
	private final String TAG = getClass().getSimpleName();
	private NetworkObserver networkObserver = null;
	protected CupApplication application;

	/** Height of the display in pixels, read in onCreate. */
	protected int screenHeight;

	protected abstract void locateView();

	protected abstract void registerListener();

	public CupApplication getCupApplication() {
		return application;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Clog.d(TAG, "Enter");
		super.onCreate(savedInstanceState);
		application = (CupApplication) getApplication();

		screenHeight = getResources().getDisplayMetrics().heightPixels;
		Clog.d(TAG, "Exit");
	}

	@Override
	protected void onResume() {
		Clog.d(TAG, "Enter");
		super.onResume();
		// Added on resume and removed on pause, as in CupFragment.
		if (networkObserver != null) {
			application.addNetworkObserver(networkObserver);
		}
		Clog.d(TAG, "Exit");
	}

	@Override
	protected void onPause() {
		Clog.d(TAG, "Enter");
		super.onPause();
		if (networkObserver != null) {
			application.deleteNetworkObserver(networkObserver);
		}
		Clog.d(TAG, "Exit");
	}

	/**
	 * Registration happens at the next onResume, so set this before the activity resumes.
	 */
	public void setNetworkObserver(NetworkObserver networkObserver) {
		this.networkObserver = networkObserver;
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the toast and enables the given view again (callers disable it while they work).
	 */
	public void showToast(int resId, View view) {
		showToast(resId);
		if (view != null) {
			view.setEnabled(true);
		}
	}
}
