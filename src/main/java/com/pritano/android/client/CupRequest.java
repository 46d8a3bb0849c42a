package com.pritano.android.client;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Proto;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call to the server: the method, the query, an optional JSON body, the handler of the answer
 * and how the call authenticates.
 *
 * Headers: "X-Session-Token" while a session is stored, whatever the AuthType; "X-Persist-Token"
 * on REQUIRED_PERSIST requests. A REQUIRED_SESSION request answered 401 while a persist token is
 * stored is held back once: a REQUIRED_PERSIST refresh (POST /auth/sessions/refresh, handled by
 * RefreshSessionHandler) goes first, and that handler sends this request again or fails it.
 *
 * Volley requests are single use (a request carries its delivery state and retry state), so every
 * send puts a fresh Volley request on the queue that takes its url, headers, body and caching
 * from this one and hands its outcome back here. The handler runs on the main thread, once.
 */
public class CupRequest extends Request<JSONObject> {

	public static final String HEADER_SESSION_TOKEN = "X-Session-Token";
	public static final String HEADER_PERSIST_TOKEN = "X-Persist-Token";
	static final String REFRESH_SESSION_PATH = "/auth/sessions/refresh";

	private static final String PROTOCOL_CHARSET = "utf-8";
	private static final String PROTOCOL_CONTENT_TYPE =
			String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	private final Query query;
	private final JSONObject body;
	private final CupResponseHandler handler;
	private final Proto.AuthType authType;
	private final CupClient client;
	private RequestQueue queue;
	/** Set once the session has been refreshed for this request, so a second 401 fails it. */
	private boolean sessionRefreshed = false;

	public CupRequest(int method, Query query, JSONObject body,
			CupResponseHandler handler, Proto.AuthType authType, CupClient client) {
		super(method, query.getUrl(), null);
		this.query = query;
		this.body = body;
		this.handler = handler;
		this.authType = authType;
		this.client = client;
		if (handler != null) {
			handler.request = this;
		}
	}

	/**
	 * Puts the request on the queue. It may be called again after an answer (the session refresh
	 * does); each call is a new attempt.
	 */
	public void send(RequestQueue queue) {
		this.queue = queue;
		queue.add(new Attempt());
	}

	public CupClient getClient() {
		return client;
	}

	/** The queue of the last send, null before the first. */
	public RequestQueue getQueue() {
		return queue;
	}

	public Proto.AuthType getAuthType() {
		return authType;
	}

	public Query getQuery() {
		return query;
	}

	/** Ends the request with the error: the handler's processError, then its onFinish. */
	public void failWithError(VolleyError error) {
		if (handler != null) {
			handler.dispatchCupError(error);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		String sessionToken = client.loggedOnSessionToken();
		if (sessionToken != null) {
			headers.put(HEADER_SESSION_TOKEN, sessionToken);
		}
		if (authType == Proto.AuthType.REQUIRED_PERSIST) {
			String persistToken = client.loggedOnPersistToken();
			if (persistToken != null) {
				headers.put(HEADER_PERSIST_TOKEN, persistToken);
			}
		}
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return body == null ? super.getBodyContentType() : PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (body == null) {
			return super.getBody();
		}
		try {
			return body.toString().getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs on a network thread. An empty body reads as an empty object. The cache entry follows
	 * the answer's own cache headers, except that it expires when it would go stale: Volley
	 * delivers a stale-but-usable hit twice (cached, then refreshed), and the handler runs once.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			JSONObject json;
			if (response.data == null || response.data.length == 0) {
				json = new JSONObject();
			} else {
				String text = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
				json = new JSONObject(text);
			}
			Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
			if (entry != null) {
				entry.ttl = entry.softTtl;
			}
			return Response.success(json, entry);
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	/** Main thread. */
	@Override
	protected void deliverResponse(JSONObject response) {
		if (handler != null) {
			handler.dispatchCupResponse(response);
		}
	}

	/** Main thread. A 401 to a REQUIRED_SESSION request refreshes the session first, once. */
	@Override
	public void deliverError(VolleyError error) {
		if (authType == Proto.AuthType.REQUIRED_SESSION
				&& !sessionRefreshed
				&& error.networkResponse != null
				&& error.networkResponse.statusCode == 401
				&& client.loggedOnPersist()) {
			sessionRefreshed = true;
			Clog.d("Session rejected, refreshing it before sending again: " + getUrl());
			Query refreshQuery = Query.newBuilder().setPath(REFRESH_SESSION_PATH).build();
			CupRequest refresh = new CupRequest(Method.POST, refreshQuery, null,
					new RefreshSessionHandler(this), Proto.AuthType.REQUIRED_PERSIST, client);
			refresh.send(queue);
		} else {
			failWithError(error);
		}
	}

	/** The Volley request of one send; everything it is asked goes to the CupRequest. */
	private class Attempt extends Request<JSONObject> {

		Attempt() {
			super(CupRequest.this.getMethod(), CupRequest.this.getUrl(), null);
			setShouldCache(CupRequest.this.shouldCache());
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			return CupRequest.this.getHeaders();
		}

		@Override
		public String getBodyContentType() {
			return CupRequest.this.getBodyContentType();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			return CupRequest.this.getBody();
		}

		@Override
		public Priority getPriority() {
			return CupRequest.this.getPriority();
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			return CupRequest.this.parseNetworkResponse(response);
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			CupRequest.this.deliverResponse(response);
		}

		@Override
		public void deliverError(VolleyError error) {
			CupRequest.this.deliverError(error);
		}
	}
}
