package com.pritano.android.client;

import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the answer to a login: {uid, sessionToken, persistToken}. The session is stored through
 * the client; loginFailure gets the HTTP status of a failed request (400 malformed, 401 wrong name
 * or password, 402 bad captcha), or a code that is none of those when there is no status or the
 * answer could not be stored as a session.
 */
public abstract class LoginResponseHandler extends CupResponseHandler {

	/** Not an HTTP status: no status came back, or the answer did not make a session. */
	private static final int LOGIN_NOT_STORED = -1;

	protected abstract void loginSuccess();

	protected abstract void loginFailure(int statusCode);

	@Override
	protected final void processResponse() {
		JSONObject json = getJsonResponse();
		Map<String, Object> data = new HashMap<String, Object>();
		if (json.has("uid") && !json.isNull("uid")) {
			data.put("uid", Integer.valueOf(json.optInt("uid")));
		}
		if (json.has("sessionToken") && !json.isNull("sessionToken")) {
			data.put("sessionToken", json.optString("sessionToken"));
		}
		if (json.has("persistToken") && !json.isNull("persistToken")) {
			data.put("persistToken", json.optString("persistToken"));
		}
		if (request.getClient().onLogin(data)) {
			loginSuccess();
		} else {
			loginFailure(LOGIN_NOT_STORED);
		}
	}

	@Override
	protected final void processError(VolleyError error) {
		if (error.networkResponse != null) {
			loginFailure(error.networkResponse.statusCode);
		} else {
			loginFailure(LOGIN_NOT_STORED);
		}
	}
}
