/*
 * Checks the order in which a response handler's callbacks run: processData, then processResponse,
 * then onFinish on success, and processError, then onFinish on failure. The Profile handler
 * records each callback as a string in calls. waitForFinish polls until "finish" appears, so the
 * list is complete before it is compared. Tests clear calls between phases, and JUnit 4 builds a
 * fresh instance for each test, so no entries carry across tests.
 */
package com.pritano.android.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.android.volley.VolleyError;
import com.pritano.android.AppTestCase;
import com.pritano.android.client.ProtoResponseHandler.GetActivityStreamHandler;
import com.pritano.android.client.ProtoResponseHandler.GetPersonalProfileHandler;
import com.pritano.android.client.ProtoResponseHandler.GetPostersHandler;
import com.pritano.android.data.DataStore;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The rules every answer goes through: handler order, triggerError, the session refresh, side data. */
public class CupRequestTest extends AppTestCase {

	/**
	 * Callbacks append here in the order they run, and "finish" marks the end of a request.
	 */
	private final List<String> calls = new ArrayList<String>();

	private void waitForFinish() {
		waitFor(() -> calls.contains("finish"));
	}

	private static String describe(VolleyError error) {
		// Errors raised by triggerError carry no network response and read "error:none"; a refused
		// request reads its HTTP status, such as "error:401".
		return "error:" + (error.networkResponse == null ? "none" : error.networkResponse.statusCode);
	}

	/** Records what the handler is called with. */
	private class Profile extends GetPersonalProfileHandler {
		@Override
		protected void processData(JSONObject response) {
			// The call is recorded first, then super runs the base handler's own data step.
			calls.add("data");
			super.processData(response);
		}

		@Override
		protected void processResponse() {
			calls.add("response:" + getResponse().getUser().getNickname());
		}

		@Override
		protected void processError(VolleyError error) {
			calls.add(describe(error));
		}

		@Override
		protected void onFinish() {
			// super runs before "finish" is recorded, so the wait ends only after the base
			// handler's finish step is done.
			super.onFinish();
			calls.add("finish");
		}
	}

	@Test
	public void successAndFailureRunInOrderAndFinishOnce() {
		// Before any login the profile request is refused with 401 and goes straight to
		// processError, with no data step.
		client().getPersonalProfile(new Profile());
		waitForFinish();
		assertEquals(asList("error:401", "finish"), calls);

		calls.clear();
		logIn("alice", "alice123");
		client().getPersonalProfile(new Profile());
		waitForFinish();
		assertEquals(asList("data", "response:alice", "finish"), calls);
	}

	/** triggerError turns a success into one processError without a status; nothing after it runs. */
	@Test
	public void triggerErrorStopsTheSuccessPath() {
		logIn("alice", "alice123");
		client().getPersonalProfile(new Profile() {
			@Override
			protected void processData(JSONObject response) {
				super.processData(response);
				// An error raised in processData keeps processResponse from running.
				triggerError("refused in processData");
			}
		});
		waitForFinish();
		assertEquals(asList("data", "error:none", "finish"), calls);

		calls.clear();
		client().getPersonalProfile(new Profile() {
			@Override
			protected void processResponse() {
				super.processResponse();
				triggerError("refused in processResponse", new IllegalStateException());
				// "after" is missing from the expected list, so control does not come back to this
				// line after triggerError.
				calls.add("after");
			}
		});
		waitForFinish();
		assertEquals(asList("data", "response:alice", "error:none", "finish"), calls);
	}

	/**
	 * An idle session: the request is refreshed and sent again, and its handler runs once. When the
	 * persist token is gone too, the refresh is refused: logged out, and the request fails once.
	 */
	@Test
	public void sessionRefresh() {
		logIn("alice", "alice123");
		String session = client().loggedOnSessionToken();
		String persist = client().loggedOnPersistToken();
		// The server clock moves forward 3601 s, which the test expects to idle the session but
		// not the persist token; the request then succeeds once under a new session token while
		// the persist token stays the same.
		server.advanceClock(3601 * 1000L);
		client().getPersonalProfile(new Profile());
		waitForFinish();
		assertEquals(asList("data", "response:alice", "finish"), calls);
		assertNotEquals(session, client().loggedOnSessionToken());
		assertEquals(persist, client().loggedOnPersistToken());

		calls.clear();
		// A far larger jump is expected to end the persist token as well: the refresh is refused,
		// the request fails once with 401, and both logged-on checks turn false.
		server.advanceClock(1051201 * 1000L);
		client().getPersonalProfile(new Profile());
		waitForFinish();
		assertEquals(asList("error:401", "finish"), calls);
		assertFalse(client().loggedOn());
		assertFalse(client().loggedOnPersist());
	}

	/** people, photos, brands and logos of a feed, images of the posters: all in the DataStore. */
	@Test
	public void sideDataGoesIntoTheDataStore() {
		final DataStore[] stores = new DataStore[2];
		// Both requests are sent before any wait, and each handler stores its own DataStore in its
		// own slot.
		client().getLatestStream(null, new GetActivityStreamHandler() {
			@Override
			protected void processResponse() {
				stores[0] = getDataStore();
			}
		});
		client().getPosters(new GetPostersHandler() {
			@Override
			protected void processResponse() {
				stores[1] = getDataStore();
			}
		});
		waitFor(() -> stores[0] != null && stores[1] != null);
		DataStore feed = stores[0];
		// Photo, avatar and image bases are the server's files path, while a brand logo's base
		// adds the logo key.
		String files = server.baseUrl() + "/files/";
		assertEquals("alice", feed.getUserById(1001).getNickname());
		assertEquals("carol", feed.getUserById(1003).getNickname());
		assertEquals(files, feed.getPhotoByKey("seed-photo-1").getUrlBase());
		assertEquals(files, feed.getPhotoByKey("avatar-alice").getUrlBase());
		assertEquals("Aster", feed.getBrandById(1).getDisplayName());
		assertEquals(files + "logo-aster", feed.getBrandLogo(feed.getBrandById(1)).getUrlBase());
		assertEquals(files + "poster-1", stores[1].getImageByKey("poster-1").getUrlBase());
		// The posters' DataStore holds only its own data, not the feed's photos.
		assertNull(stores[1].getPhotoByKey("seed-photo-1"));
	}
}
