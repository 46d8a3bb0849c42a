package com.pritano.android.client;

import com.android.volley.VolleyError;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Proto;
import com.pritano.android.data.DataStore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the answer to one CupRequest, on the main thread. On success it builds the DataStore
 * from the answer's side data, then calls processData and processResponse; on failure it calls
 * processError. Either way onFinish follows, exactly once.
 *
 * Members not meant for subclasses are private or package-private with uncommon names, because
 * anonymous subclasses reach names of their enclosing classes.
 */
public abstract class CupResponseHandler {

	protected CupRequest request;

	/** Side data of the answer; empty for an answer without any, never null once delivered. */
	protected DataStore dataStore = new DataStore(Proto.DataHolder.getDefaultInstance());

	private JSONObject jsonResponseOfRequest;
	private boolean finishCalled = false;

	public DataStore getDataStore() {
		return dataStore;
	}

	protected JSONObject getJsonResponse() {
		return jsonResponseOfRequest;
	}

	/** Called first on success, with the whole answer. Does nothing by default. */
	protected void processData(JSONObject response) {
	}

	/** Called after processData on success. */
	protected abstract void processResponse();

	/** Called on a failed request, or once after triggerError. Logs by default. */
	protected void processError(VolleyError error) {
		Clog.w("Request failed: " + error);
	}

	/** Called once after processResponse or processError. */
	protected void onFinish() {
	}

	/**
	 * Turns the success being handled into a failure: the rest of processData/processResponse is
	 * skipped, processError gets a VolleyError without networkResponse, then onFinish runs. Only
	 * valid while the success is being handled (from processData or processResponse).
	 */
	protected void triggerError(String message) {
		throw new TriggeredError(new VolleyError(message));
	}

	protected void triggerError(String message, Exception e) {
		throw new TriggeredError(new VolleyError(message, e));
	}

	/** Unwinds the success path for triggerError; never leaves this class's dispatch. */
	private static final class TriggeredError extends RuntimeException {
		private static final long serialVersionUID = -2829106337162385372L;
		private final VolleyError error;

		TriggeredError(VolleyError error) {
			super(error.getMessage(), error);
			this.error = error;
		}
	}

	void dispatchCupResponse(JSONObject response) {
		jsonResponseOfRequest = response;
		try {
			dataStore = new DataStore(parseSideData(response));
			processData(response);
			processResponse();
		} catch (TriggeredError e) {
			Clog.w("Error triggered: " + e.getMessage());
			processError(e.error);
		}
		finishOnce();
	}

	void dispatchCupError(VolleyError error) {
		processError(error);
		finishOnce();
	}

	private void finishOnce() {
		if (!finishCalled) {
			finishCalled = true;
			onFinish();
		}
	}

	/**
	 * Reads the side data of an answer: "people" [user], "photos" {key: photo}, "logos"
	 * {key: logo}, "images" {key: image}, "brands" [brand]. Entries that are not objects are
	 * skipped.
	 */
	private static Proto.DataHolder parseSideData(JSONObject response) {
		Proto.DataHolder.Builder builder = Proto.DataHolder.newBuilder();
		if (response == null) {
			return builder.build();
		}
		builder.addAllUser(ProtoParser.parseUserList(response.optJSONArray("people")));
		JSONObject photos = response.optJSONObject("photos");
		if (photos != null) {
			for (Iterator<String> keys = photos.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject photo = photos.optJSONObject(key);
				if (photo != null) {
					builder.addPhoto(ProtoParser.parsePhoto(photo, key));
				}
			}
		}
		JSONObject logos = response.optJSONObject("logos");
		if (logos != null) {
			for (Iterator<String> keys = logos.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject logo = logos.optJSONObject(key);
				if (logo != null) {
					builder.addLogo(ProtoParser.parseLogo(logo, key));
				}
			}
		}
		JSONObject images = response.optJSONObject("images");
		if (images != null) {
			for (Iterator<String> keys = images.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject image = images.optJSONObject(key);
				if (image != null) {
					builder.addImage(ProtoParser.parseImage(image, key));
				}
			}
		}
		try {
			builder.addAllBrand(ProtoParser.parseBrandList(response.optJSONArray("brands")));
		} catch (JSONException e) {
			Clog.e("Failed to parse brands: " + e);
		}
		return builder.build();
	}
}
