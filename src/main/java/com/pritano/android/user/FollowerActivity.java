/*
 * Lists the followers of the user whose uid arrives in the start intent. The uid is also written
 * to saved state, so a recreated activity requests the same list. onCreate attaches a
 * FollowerAdatper to the list view and calls refresh. The response hands the returned UserBox to
 * the adapter. A failed request leaves the list unchanged.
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

public class FollowerActivity extends CupActivity {
	/**
	 * The same key names the uid in both the start intent and the saved-state bundle.
	 */
	private static final String INTENT_KEY_UID = "uid";

	private PullAndLoadListView listView;
	private FollowerAdatper followerAdapter;
	private long uid;

	public static void start(Context context, long uid) {
		Intent intent = new Intent(context, FollowerActivity.class);
		intent.putExtra(INTENT_KEY_UID, uid);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putLong(INTENT_KEY_UID, uid);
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
		// The adapter reports zero rows until refresh answers, so the list starts out empty.
		followerAdapter = new FollowerAdatper(application, this);
		listView.setAdapter(followerAdapter);

		refresh();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void refresh() {
		application.getClient().getFollowers(uid,
				new ProtoResponseHandler.GetFollowerHandler() {

					@Override
					protected void processResponse() {
						followerAdapter.onDataChanged(userBox);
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
