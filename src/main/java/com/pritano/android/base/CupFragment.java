/*
 * Base fragment that logs entry and exit of its lifecycle callbacks under the concrete subclass's
 * simple name and caches the CupApplication in onCreate. It keeps an optional NetworkObserver
 * registered with that application only while resumed, adding it in onResume and removing it in
 * onPause. Set the observer before the fragment resumes, because whichever observer is held at
 * onPause is the one removed.
 */
package com.pritano.android.base;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CupFragment extends Fragment {
	private final String TAG = getClass().getSimpleName();
	private NetworkObserver networkObserver = null;
	protected CupApplication application;

	public final CupActivity getCupActivity() {
		// Returns null before attach or after detach, and throws ClassCastException if the host is
		// not a CupActivity.
		return (CupActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Clog.d(TAG, "Enter");
		super.onCreate(savedInstanceState);
		// Must be set here, before onResume uses it to register the observer.
		application = (CupApplication) getActivity().getApplication();
		Clog.d(TAG, "Exit");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Clog.d(TAG, "Enter");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Clog.d(TAG, "Enter");
		super.onActivityCreated(savedInstanceState);
		Clog.d(TAG, "Exit");
	}

	@Override
	public void onStart() {
		Clog.d(TAG, "Enter");
		super.onStart();
		Clog.d(TAG, "Exit");
	}

	@Override
	public void onResume() {
		Clog.d(TAG, "Enter");
		super.onResume();
		if (networkObserver != null) {
			application.addNetworkObserver(networkObserver);
		}
		Clog.d(TAG, "Exit");
	}

	@Override
	public void onPause() {
		Clog.d(TAG, "Enter");
		super.onPause();
		if (networkObserver != null) {
			application.deleteNetworkObserver(networkObserver);
		}
		Clog.d(TAG, "Exit");
	}

	@Override
	public void onStop() {
		Clog.d(TAG, "Enter");
		super.onStop();
		Clog.d(TAG, "Exit");
	}

	@Override
	public void onDestroy() {
		Clog.d(TAG, "Enter");
		super.onDestroy();
		Clog.d(TAG, "Exit");
	}

	public void setNetworkObserver(NetworkObserver networkObserver) {
		this.networkObserver = networkObserver;
	}
}
