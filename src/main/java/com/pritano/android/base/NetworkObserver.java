/*
 * Maps network-state notifications onto an optional state view and two optional callbacks. Once
 * the observable has initialized, an active network hides the view and runs the active callback,
 * and an inactive one shows the view and runs the inactive callback; null members are skipped.
 */
package com.pritano.android.base;

import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class NetworkObserver implements Observer {

	private final View stateView;
	private Runnable activeCallback, inactiveCallback;

	public NetworkObserver(View stateView) {
		this.stateView = stateView;
	}

	public NetworkObserver(View stateView, Runnable activeCallback, Runnable inactiveCallback) {
		this.stateView = stateView;
		this.activeCallback = activeCallback;
		this.inactiveCallback = inactiveCallback;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The cast throws unless this observer is registered only with a NetworkObservable.
		CupApplication.NetworkObservable networkObservable = (CupApplication.NetworkObservable) observable;
		// Notifications that arrive before init change nothing.
		if (networkObservable.hasInit()) {
			if (networkObservable.isActive()) {
				if (stateView != null) {
					stateView.setVisibility(View.GONE);
				}
				if (activeCallback != null) {
					activeCallback.run();
				}
			} else {
				if (stateView != null) {
					stateView.setVisibility(View.VISIBLE);
				}
				if (inactiveCallback != null) {
					inactiveCallback.run();
				}
			}
		}
	}
}
