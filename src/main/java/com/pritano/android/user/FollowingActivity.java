/*
 * Lists the users that the uid from the start intent follows. It reuses the follower layout and
 * the GetFollowerHandler response type. The uid is kept in saved state, so a recreated activity
 * asks for the same list. onCreate builds a FollowingAdatper from the application, this activity
 * and the list's inner view, then calls refresh. A successful response passes the UserBox to the
 * adapter; a failed one leaves the list unchanged.
 */
package com.pritano.android.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.view.PullAndLoadListView;

public class FollowingActivity extends CupActivity {
	private static final String INTENT_KEY_UID = "uid";

	private PullAndLoadListView listView;
	private FollowingAdatper adapter;
	private long uid;

	public static void start(Context context, long uid) {
		Intent intent = new Intent(context, FollowingActivity.class);
		intent.putExtra(INTENT_KEY_UID, uid);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong(INTENT_KEY_UID, uid);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follower);

		// Saved state takes priority over the intent, so a recreated activity keeps the uid it was
		// showing.
		if (savedInstanceState != null) {
			uid = savedInstanceState.getLong(INTENT_KEY_UID);
		} else {
			uid = getIntent().getExtras().getLong(INTENT_KEY_UID);
		}
		locateView();
		// Besides the application and context, the adapter also gets the view that
		// getRefreshableView returns from the pull-to-refresh list.
		adapter = new FollowingAdatper(application, this,
				listView.getRefreshableView());
		listView.setAdapter(adapter);

		refresh();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void refresh() {
		application.getClient().getFollowings(uid,
				new ProtoResponseHandler.GetFollowerHandler() {

					@Override
					protected void processResponse() {
						// The whole UserBox from the response replaces whatever the adapter held
						// before.
						adapter.onDataChanged(userBox);
					}

					@Override
					protected void processError(VolleyError error) {
					}
				});

	}

	@Override
	protected void locateView() {
		listView = (PullAndLoadListView) findViewById(R.id.follower_list);
	}

	@Override
	protected void registerListener() {
	}

}
