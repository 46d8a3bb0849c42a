/*
 * Handles the reply to a session-refresh request and then runs an optional follow-up request. On
 * success, each top-level JSON field that getString can read is copied into a map, and the map is
 * handed to the client as logged-on data. The follow-up is then sent on the queue the refresh
 * used. On failure, a 401 on a REQUIRED_PERSIST request logs the client out, and the error is
 * passed to the follow-up instead of sending it.
 */
package com.pritano.android.client;

import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.pritano.android.base.Proto;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshSessionHandler extends CupResponseHandler {

  private static final String TAG = RefreshSessionHandler.class.getSimpleName();
  /**
   * May be null. When set, it is either sent after a successful refresh or failed with the
   * refresh's error, never both.
   */
  private CupRequest followupRequest;

  public RefreshSessionHandler(CupRequest followupRequest) {
    this.followupRequest = followupRequest;
  }

  @Override
  protected final void processResponse() {
    JSONObject json = getJsonResponse();
    Map<String, String> data = new HashMap<String, String>();
    for (final Iterator<String> iter = json.keys(); iter.hasNext();) {
      final String key = iter.next();
      try {
        final String value = json.getString(key);
        data.put(key, value);
      } catch (final JSONException e) {
        Log.e(TAG, "Failed to parse key " + key + " from " + json.toString());
      }
    }
    // The client is updated before the follow-up is sent, so the follow-up goes out after the
    // refreshed data is stored.
    request.getClient().updateLoggedOnData(data);
    if (followupRequest != null) {
      RequestQueue queue = request.getQueue();
      followupRequest.send(queue);
    }
  }

  @Override
  protected final void processError(VolleyError error) {
    // networkResponse is null when no HTTP response came back, so it is checked before reading the
    // status code.
    if (request.getAuthType() == Proto.AuthType.REQUIRED_PERSIST
        && error.networkResponse != null
        && 401 == error.networkResponse.statusCode) {
      request.getClient().logout();
    }
    if (followupRequest != null) {
      followupRequest.failWithError(error);
    }
  }
}
