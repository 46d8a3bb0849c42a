/*
 * Lets the user edit the nickname and introduction of the profile returned by getPersonalProfile.
 * onCreate binds the views and sends that request; its response stores the user and fills in the
 * avatar, texts and creation date. On OK, submitChanges builds the changed keys through
 * createJson, which compares each edited field against the stored user via setJsonValue. It then
 * sends those keys with updatePersonalProfile. A success status shows a toast and closes; a false
 * status goes to triggerError; a network error shows a failure toast.
 */
package com.pritano.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.DataStore;
import com.pritano.android.util.Util;
import com.google.common.base.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends CupActivity implements View.OnClickListener {
	private ImageView avatarImg;
	private EditText nickEdit;
	private EditText introEdit;
	private Button okBtn;
	private Button cancelBtn;
	private TextView timeCreatedTxt;

	/**
	 * The profile as last loaded. It stays null until the request succeeds and is the baseline for
	 * detecting changes.
	 */
	private Proto.User user;

	public static void start(Activity context) {
		Intent intent = new Intent(context, EditProfileActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_profile);
		locateView();
		registerListener();
		if (savedInstanceState == null) {
			getIntent().getExtras();
		}
		getProfile();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	private void getProfile() {
		application.getClient().getPersonalProfile(
				new ProtoResponseHandler.GetPersonalProfileHandler() {

					@Override
					protected void processResponse() {
						user = getResponse().getUser();
						// assignData finds the avatar by looking up the user's photo key in
						// dataStore.
						assignData(user, dataStore);
					}

					@Override
					protected void processError(VolleyError error) {
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_profile_ok:
			submitChanges();
			break;
		case R.id.edit_profile_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void locateView() {
		avatarImg = (ImageView) findViewById(R.id.edit_profile_avatar);
		nickEdit = (EditText) findViewById(R.id.edit_profile_nickname);
		introEdit = (EditText) findViewById(R.id.edit_profile_intro);
		okBtn = (Button) findViewById(R.id.edit_profile_ok);
		cancelBtn = (Button) findViewById(R.id.edit_profile_cancel);
		timeCreatedTxt = (TextView) findViewById(R.id.edit_profile_time_created);
	}

	@Override
	protected void registerListener() {
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
	}

	private void assignData(Proto.User user, DataStore dataStore) {
		Proto.Photo photo = dataStore.getPhotoByKey(user.getPhotoKey());
		application.displayImage(photo, Proto.Photo.ImageType.AVATAR, avatarImg,
				R.drawable.tab_profile_unselected);
		nickEdit.setText(user.getNickname());
		introEdit.setText(user.getIntroduction());
		timeCreatedTxt.setText(Util.formatDate(this, user.getTimeCreated()));
	}

	private void submitChanges() {
		// user is read here and in createJson, so nothing is sent until the profile has loaded
		// (never, when its request failed).
		if (user == null) {
			return;
		}
		JSONObject jsonTobeUpdated = createJson();

		// jsonTobeUpdated is null when no field changed.
		application.getClient().updatePersonalProfile(user.getUid(),
				jsonTobeUpdated, new ProtoResponseHandler.StatusResponseHandler() {

					@Override
					protected void processResponse() {
						if (getResponse().getSuccess()) {
							showToast("修改成功");
							finish();
						} else {
							triggerError("Failed to update personal profile");
						}
					}

					@Override
					protected void processError(VolleyError error) {
						showToast("修改失败");
					}
				});
	}

	private JSONObject createJson() {
		try {
			JSONObject result = new JSONObject();
			boolean dataChanged = false;
			// The non-short-circuit |= makes sure both fields are checked and written to the JSON
			// even when the first one already changed.
			dataChanged |= setJsonValue(result, "nickname",
					user.getNickname(), nickEdit.getText());
			dataChanged |= setJsonValue(result,
					"introduction", user.getIntroduction(),
					introEdit.getText());
			// null means no field differs from the loaded profile.
			return dataChanged ? result : null;
		} catch (JSONException e) {
			Clog.e("Should not reach here!");
		}
		return null;
	}

	private boolean setJsonValue(JSONObject json, String key, String oldValue,
			CharSequence newValue) throws JSONException {
		boolean changed = false;

		// An empty edit counts as a change only when the old value was non-empty. Old null and new
		// "" gives no change. Old "Bob" and new "" puts "" and counts as changed. Old "Bob" and
		// new "Bob" gives no change.
		if (newValue.length() != 0 || !Strings.isNullOrEmpty(oldValue)) {
			if (!newValue.toString().equals(oldValue)) {
				json.put(key, newValue);
				changed = true;
			}
		}
		return changed;
	}
}
