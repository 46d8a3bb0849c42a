/*
 * Turns a TextView into a follow toggle for one user. onDataChanged stores the user and sets the
 * label. A tap sends unfollow or follow depending on the stored following flag, and the view stays
 * unclickable until the request ends. On a success status, updateUserStatus flips the label,
 * rebuilds the user with the new flag and calls onStatusChange. Then onUnfollowSuccess or
 * onFollowSuccess receives the updated user. onDataChanged has to run before the first tap.
 */
package com.pritano.android.user;

import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.Util;

public class FollowButton implements View.OnClickListener {
	public interface Listener {
		public void onFinish();

		public void onFollowSuccess(TextView view, Proto.User user);

		public void onUnfollowSuccess(TextView view, Proto.User user);

		public void onStatusChange(TextView view, Proto.User user);
	}

	private CupApplication application;
	private TextView textView;
	private Listener listener;

	/**
	 * The proto message is never changed in place; updateUserStatus replaces it with a rebuilt
	 * copy.
	 */
	private Proto.User user;

	public FollowButton(CupApplication application, TextView view) {
		this.application = application;
		this.textView = view;

		textView.setOnClickListener(this);
	}

	protected Proto.User getUser() {
		return user;
	}

	public void onDataChanged(Proto.User user) {
		this.user = user;
		setText(textView, user.getFollowing());
	}

	/**
	 * Set listener that will be triggered after some network requests.
	 * 
	 * @param listener
	 *            The listener to set
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The constructor registers only the wrapped view, so v is that same TextView.
		final TextView textView = (TextView) v;
		Util.checkNotNull(user);
		// Off until the request finishes, so a second tap sends no second request.
		textView.setClickable(false);

		// An already followed user gets an unfollow request; otherwise a follow request is sent.
		if (user.getFollowing()) {
			application.getClient().unfollow(user.getUid(),
					new ProtoResponseHandler.StatusResponseHandler() {

						@Override
						protected void onFinish() {
							super.onFinish();
							textView.setClickable(true);
						}

						@Override
						protected void processResponse() {
							if (this.getResponse().getSuccess()) {
								updateUserStatus(textView, false);
								// updateUserStatus runs first, so the listener receives the user
								// with the flipped flag.
								listener.onUnfollowSuccess(textView, user);
							}
						}

						@Override
						protected void processError(VolleyError error) {
						}
					});
		} else {
			application.getClient().follow(user.getUid(),
					new ProtoResponseHandler.StatusResponseHandler() {

						@Override
						protected void onFinish() {
							super.onFinish();
							textView.setClickable(true);
						}

						@Override
						protected void processResponse() {
							if (this.getResponse().getSuccess()) {
								updateUserStatus(textView, true);
								listener.onFollowSuccess(textView, user);
							}
						}

						@Override
						protected void processError(VolleyError error) {
						}
					});
		}
	}

	private void setText(TextView textView, boolean following) {
		if (following) {
			textView.setText(R.string.unfollow);
		} else {
			textView.setText(R.string.following);
		}
	}

	/**
	 * The label changes first. The user is then copied into a builder with the new flag and
	 * rebuilt, and onStatusChange sees the new message.
	 */
	private void updateUserStatus(TextView textView, boolean following) {
		setText(textView, following);
		Proto.User.Builder builder = Proto.User.newBuilder(user);
		builder.setFollowing(following);
		user = builder.build();
		listener.onStatusChange(textView, user);
	}
}
