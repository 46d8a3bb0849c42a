/*
 * Wraps the server's REST API for the Android app and keeps the login session on the device. Every
 * request method follows one pattern: a QueryBuilder sets the path and any paging, owner or flag
 * parameters, an optional JSONObject becomes the body, and a CupRequest combines them with an HTTP
 * method, a response handler, an auth type and this client before being sent on the shared Volley
 * queue. Session state lives in the private SharedPreferences file SessionData under three keys
 * (user id, session token, persist token), which loggedOn and the related getters read afresh on
 * every call. login clears that state through logout before sending, because onLogin stores a new
 * session only when none is present. Token refreshes go through updateLoggedOnData, which writes
 * only while a session exists.
 */
package com.pritano.android.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants.ImageCategory;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler.*;
import com.pritano.android.client.Query.QueryBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One client per CupApplication: it owns a Volley queue and the session preferences, and passes
 * itself to every CupRequest it builds. The lint suppression silences the check for string
 * formatting or case conversion done without an explicit locale.
 */
@SuppressLint("DefaultLocale")
public class CupClient {
	
	// session management
	private static final String SessionName = "SessionData";
	/**
	 * These key names also serve as the map keys that onLogin and updateLoggedOnData read from
	 * their argument, so renaming one changes both the stored entry and the key expected in
	 * incoming data.
	 */
	private static final String SessionToken = "sessionToken";
	private static final String SessionPersist = "persistToken";
	private static final String SessionUserID = "uid";
	
	/**
	 * Created once in the constructor; every request method enqueues on this same queue.
	 */
	private final RequestQueue queue;
	private final CupApplication application;

	public CupClient(CupApplication application) {
		this.application = application;
		// Volley.newRequestQueue builds and starts a queue with its own cache and network
		// dispatchers, using the application as the context.
		this.queue = Volley.newRequestQueue(application);
	}
	
	/**
	 * Exposes the same queue the request methods use, so callers can add or cancel their own
	 * Volley requests on it.
	 */
	public RequestQueue getQueue() {
		return queue;
	}
	
	/**
	 * Send /auth/sessions request to server.
	 * @param name username
	 * @param token captcha token
	 */
	public void login(
			String name, String password, String captcha, String token,
			LoginResponseHandler responseHandler) {
		// clear pending session (if any)
		logout();
		
		// Any JSONException from building the body is logged and rethrown unchecked; every method
		// below that builds a body by hand wraps it the same way.
		JSONObject json = new JSONObject();
		try {
			json.put("nick", name);
			json.put("password", password);
			json.put("captcha", captcha);
			json.put("token", token);
		} catch (JSONException e) {
			Clog.e(e.toString());
			throw new RuntimeException(e);
		}
		// The idle and persist values travel as query parameters set through the builder; 60 * 60
		// evaluates to 3600. The request is FREE because no session exists yet at this point.
		Query query = Query.newBuilder()
						   .setPath("/auth/sessions")
						   .setIdle(60 * 60)
						   .setPersist(1051200)
						   .build();
		// Each CupRequest is given this client as its last argument, so it holds a reference to
		// the client and its session state.
		CupRequest request = new CupRequest(
				Method.POST,
				query,
				json,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		
		request.send(queue);
	}
	
	/**
	 * Check if session cookie has been established
	 */
	public boolean loggedOn() {
		// A session counts only when both entries are present and the uid is positive: a stored
		// uid of 0, which is also the default when the key is missing, or a missing token makes
		// this false. The persist token plays no part here.
		SharedPreferences sessionData = this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE);
		int myuid = sessionData.getInt(SessionUserID, 0);
		String token = sessionData.getString(SessionToken,  null);
		return myuid > 0 && token != null;
	}
	
	/**
	 * Get current logged on user id (null if not logged on)
	 */
	public Integer getLoggedOnUserId() {
		// Returns null rather than 0 when no session exists; the uid is read from preferences
		// again after the check.
		if (!loggedOn())
			return null;
		return
			this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE)
							.getInt(SessionUserID, 0);
	}
	
	/**
	 * Get currently active session token (null if invalid)
	 */
	public String loggedOnSessionToken() {
		// Same guard as getLoggedOnUserId, so a token left behind without a positive uid is never
		// returned.
		if (!loggedOn())
			return null;
		return this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE)
							   .getString(SessionToken, null);
	}
	
	/**
	 * Independent of loggedOn: true whenever a persist token is stored, even if the uid or session
	 * token is missing.
	 */
	public boolean loggedOnPersist() {
		return this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE)
							   .getString(SessionPersist, null) != null;
	}
	
	public String loggedOnPersistToken() {
		if (!loggedOnPersist())
			return null;
		return this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE)
							   .getString(SessionPersist, null);
	}
	
	/**
	 * Update session status, including sessionToken/persistToken, etc
	 * @param data	new token values
	 */
	boolean updateLoggedOnData(Map<String, String> data) {
		// Returns false without writing when data is null, no session is stored, or neither token
		// key is present. Entries whose value is null are skipped, so a map holding only
		// sessionToken replaces the session token and keeps the stored persist token, while a map
		// whose token keys all map to null still returns true without changing anything. The uid
		// is never changed here.
		Clog.d("Entering updateLoggedOnData()");
		if (data == null || !loggedOn())
			return false;
		boolean needUpdate = data.containsKey(SessionToken) || data.containsKey(SessionPersist);
		Clog.d("needUpdate = " + needUpdate);
		if (!needUpdate)
			return false;
		
		SharedPreferences sessionData =
				this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE);
		Editor dataEditor = sessionData.edit();
		final String newSessionToken = data.get(SessionToken);
		final String newPersistToken = data.get(SessionPersist);
		if (newSessionToken != null) {
			Clog.d("Session token updated");
			dataEditor.putString(SessionToken, newSessionToken);
		}
		if (newPersistToken != null) {
			Clog.d("Persist token updated");
			dataEditor.putString(SessionPersist, newPersistToken);
		}
		// apply writes asynchronously and reports no failure, so true only means the update was
		// handed to the editor; onLogin and logout use commit and return its outcome instead.
		dataEditor.apply();
		return true;
	}
	
	/**
	 * Process successful login
	 */
	boolean onLogin(Map<String, Object> data) {
		Clog.d("Entering onLogin()");
		if (data == null) {
			Clog.w("data is null");
			return false;
		}
		// The casts expect an Integer and two Strings; a value of another type throws
		// ClassCastException here, before any of the checks below run.
		Integer userId = (Integer)	data.get(SessionUserID);
		String token = (String)		data.get(SessionToken);
		String persistToken = (String) data.get(SessionPersist);
		// Rejected when a session is already stored, so a later login result cannot overwrite the
		// first, or when the uid is missing or not positive, or the token is missing. The persist
		// token is optional.
		if (loggedOn() ||
			userId == null ||
			userId <= 0 ||
			token == null) {
			Clog.w("data is invalid");
			return false;
		}
		
		SharedPreferences sessionData = this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE);
		Editor dataEditor = sessionData.edit();
		dataEditor.putInt(SessionUserID, userId);
		dataEditor.putString(SessionToken, token);
		// Without a new persist token, a persist token already in preferences stays, since this
		// edit does not remove it.
		if (persistToken != null)
			dataEditor.putString(SessionPersist, persistToken);
		// commit writes synchronously and returns whether the write succeeded, which becomes the
		// result of onLogin.
		return dataEditor.commit();
	}
	
	/**
	 * Returns the result of commit; login calls this and ignores that result.
	 */
	public boolean logout() {
		Clog.d("Entering logout()");
		SharedPreferences sessionData = this.application.getSharedPreferences(SessionName, Context.MODE_PRIVATE);
		Editor dataEditor = sessionData.edit();
		// All three entries are removed in one commit. Afterwards loggedOn() and loggedOnPersist()
		// both return false, and onLogin() will accept a new session.
		dataEditor.remove(SessionUserID);
		dataEditor.remove(SessionToken);
		dataEditor.remove(SessionPersist);
		return dataEditor.commit();
	}
	
	/********************************************************************
	 * 
	 *		Authentication & Accounts Management
	 * 
	 ********************************************************************/
	public void checkAccountAvailability(String name, CheckAccountAvailabilityResponseHandler responseHandler) {
		// The name goes in the query string as nick rather than in a body, and the request needs
		// no session.
		Query query = Query.newBuilder()
						   .setPath("/accounts/availability")
						   .add("nick", name)
						   .build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		request.send(queue);
	}
	
	/**
	 * Same body fields as login, but posted to the accounts collection without idle or persist
	 * parameters and without clearing the stored session first.
	 */
	public void signup(String name, String password, String captcha, String token, SignupResponseHandler responseHandler) {
		JSONObject json = new JSONObject();
		try {
			json.put("nick", name);
			json.put("password", password);
			json.put("captcha", captcha);
			json.put("token", token);
		} catch (JSONException e) {
			Clog.e(e.toString());
			throw new RuntimeException(e);
		}
		Query query = Query.newBuilder().setPath("/accounts/users").build();
		CupRequest request = new CupRequest(
				Method.POST,
				query,
				json,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		request.send(queue);
	}
	
	/**
	 * The captcha token is sent under the key token, as in login and signup, and the request is
	 * sent with AuthType FREE.
	 */
	public void changePassword(String oldPassword, String newPassword, String captcha, String captchaToken, StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/accounts/passwords").build();
		JSONObject json = new JSONObject();
		try {
			json.put("oldPassword", oldPassword);
			json.put("newPassword", newPassword);
			json.put("captcha", captcha);
			json.put("token", captchaToken);
		} catch (JSONException e) {
			Clog.e(e.toString());
			throw new RuntimeException(e);
		}
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				json,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Image Upload
	 * 
	 ********************************************************************/
	public void getUploadToken(ImageCategory category, PostTokenHandler postTokenHandler) {
		// The category's name fills the %s in the path, so each ImageCategory has its own
		// authorize endpoint.
		Query query = Query.newBuilder()
						   .setPath("/api/upload/%s/authorize", category.getName())
						   .build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				postTokenHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		// Caching is switched off for this request, so each call asks the server for a token
		// instead of reusing an earlier response.
		request.setShouldCache(false);
		request.send(queue);
	}
	
	public void deletePhoto(ImageCategory category, List<String> keys, StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder()
						   .setPath("/api/upload/%s/authorize", category.getName())
						   .build();
	    // Targets the same authorize path as getUploadToken, but with DELETE and a body holding
	    // the photo keys as a JSON array under photos; an empty list still sends an empty array.
	    JSONObject json = new JSONObject();
		try {
		    json.put("photos", new JSONArray(keys));
		} catch (JSONException e) {
		    Clog.e(e.toString());
		    throw new RuntimeException(e);
		}
		CupRequest request = new CupRequest(
				Method.DELETE,
				query,
				json,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Posts Management
	 * 
	 ********************************************************************/
	public void submitPost(Proto.Post post, SubmitPostHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/posts").build();
		// The body is whatever ProtoParser.toJson produces for the post.
		JSONObject json = ProtoParser.toJson(post);
		CupRequest request = new CupRequest(
				Method.POST,
				query,
				json,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Post Interactions (Commenting, Liking)
	 * 
	 ********************************************************************/
	public void submitReply(Proto.Reply reply, SubmitReplyHandler responseHandler) {
		// The post id fills the path and the post owner's uid goes in through setOwner, so both
		// must be set on the Reply before the call.
		Query query = Query.newBuilder()
						   .setPath("/api/posts/%d/replies", reply.getPid())
						   .setOwner(reply.getPostUid())
						   .build();
		JSONObject json = ProtoParser.toJson(reply);
		CupRequest request = new CupRequest(
				Method.POST,
				query,
				json,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Fetching Posts
	 * 
	 ********************************************************************/
	private static final int DEFAULT_LIMIT = 20;
	
	/**
	 * With afterPost null the query carries neither cursor nor limit, leaving the first page size
	 * to the server; with a cursor such as 1234 it asks for at most DEFAULT_LIMIT, 20, items after
	 * it. getLatestStream, getMyPosts and the notification lists page the same way.
	 */
	public void getActivityStream(Long afterPost, GetActivityStreamHandler responseHandler) {
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/activitystream");
		if (afterPost != null)
			queryBuilder = queryBuilder.setAfter(afterPost).setLimit(DEFAULT_LIMIT);
		CupRequest request = new CupRequest(
				Method.GET,
				queryBuilder.build(),
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getLatestStream(Long afterPost, GetActivityStreamHandler responseHandler) {
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/activitystream/latest");
		if (afterPost != null)
			queryBuilder = queryBuilder.setAfter(afterPost).setLimit(DEFAULT_LIMIT);
		CupRequest request = new CupRequest(
				Method.GET,
				queryBuilder.build(),
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getPost(long pid, long uid, GetActivityStreamHandler responseHandler) {
		// Fetches one post; the owner uid is sent with the post id, as for replies and likes.
		Query query = Query.newBuilder()
						   .setPath("/api/posts/%d", pid)
						   .setOwner(uid)
						   .build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getMyPosts(Long afterPost, long myuid, GetMyPostsHandler responseHandler) {
		// The uid placed in the timeline path is taken as an argument, not read from the stored
		// session.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/timelines/%d/posts", myuid);
		if (afterPost != null)
			queryBuilder = queryBuilder.setAfter(afterPost).setLimit(DEFAULT_LIMIT);
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getPostCount(int uid, GetPostCountResponseHandler responseHandler) {
		// Unlike the other timeline calls, this one is sent with AuthType FREE.
		Query query = Query.newBuilder().setPath("/api/timelines/%d/posts/count", uid).build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		request.send(queue);
	}
	
	public void getReply(long pid, long uid, Long afterReply, GetReplyHandler responseHandler) {
		// Here the limit and the mobile=1 flag are always sent and only the cursor is optional, so
		// even the first page is capped at 20 replies.
		QueryBuilder queryBuilder = Query.newBuilder()
										 .setPath("/api/posts/%d/replies", pid)
										 .setOwner(uid)
										 .setLimit(DEFAULT_LIMIT)
										 .add("mobile", 1);
		if (afterReply != null)
			queryBuilder = queryBuilder.setAfter(afterReply);
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void likePost(long pid, long uid, LikePostHandler responseHandler) {
		// likePost and dislikePost share this path and differ only in method, PUT to add the like
		// and DELETE to remove it; neither sends a body.
		Query query = Query.newBuilder().setPath("/api/posts/%d/likes", pid).setOwner(uid).build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void dislikePost(long pid, long uid, DislikePostHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/posts/%d/likes", pid).setOwner(uid).build();
		CupRequest request = new CupRequest(
				Method.DELETE,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Personalized Contents (Follow, Profiles)
	 * 
	 ********************************************************************/
	public void getProfile(long uid, GetFollowerHandler responseHandler) {
		// The profile response is delivered to a GetFollowerHandler, the same handler type the
		// follower lists use.
		Query query = Query.newBuilder().setPath("/api/profiles/%d", uid).build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getPersonalProfile(GetPersonalProfileHandler responseHandler) {
		// Reads the same path that updatePersonalProfile writes with PUT; no uid is sent.
		Query query = Query.newBuilder().setPath("/api/profiles/information").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
    public void updatePersonalProfile(long myuid, JSONObject json, StatusResponseHandler responseHandler) {
        // The caller's JSONObject is sent as the body exactly as passed in.
        Query query = Query.newBuilder().setPath("/api/profiles/information").build();
        CupRequest request = new CupRequest(
                Method.PUT,
                query,
                json,
                responseHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
    }
	
	public void follow(long uid, StatusResponseHandler responseHandler) {
		// follow and unfollow use this path with PUT and DELETE, and getFollowings reads the same
		// path with GET.
		Query query = Query.newBuilder().setPath("/api/friends/%d/following", uid).build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void unfollow(long uid, StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/friends/%d/following", uid).build();
		CupRequest request = new CupRequest(
				Method.DELETE,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getFollowers(long uid, GetFollowerHandler responseHandler){
	    Query query = Query.newBuilder().setPath("/api/friends/%d/followers", uid).build();
	    CupRequest request = new CupRequest(
	    		Method.GET,
	    		query,
	    		null,
	    		responseHandler,
	    		Proto.AuthType.REQUIRED_SESSION,
	    		this);
	    request.send(queue);
	}
	
	public void getFollowings(long uid, GetFollowerHandler responseHandler){
	    Query query = Query.newBuilder().setPath("/api/friends/%d/following", uid).build();
	    CupRequest request = new CupRequest(
	    		Method.GET,
	    		query,
	    		null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
	    request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Linking Operations (not implemented)
	 * 
	 ********************************************************************/
	public void getLinkResponse() {
		return;
	}
	
	/********************************************************************
	 * 
	 *		Message Notification
	 * 
	 ********************************************************************/
	public void getNotificationSummary(GetNotificationSummaryHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/notifications/summary").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getReplyNotification(Long cursor, GetReplyNotificationHandler responseHandler) {
		// Same paging rule as getActivityStream: cursor and limit are sent together or not at all.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/notifications/replies");
		if (cursor != null) {
			queryBuilder.setAfter(cursor);
			queryBuilder.setLimit(DEFAULT_LIMIT);
		}
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void makeReplyNotificationAsRead(StatusResponseHandler responseHandler) {
		// Each notification kind has its own read endpoint, marked with a PUT and no body.
		Query query = Query.newBuilder().setPath("/api/notifications/replies/read").build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getLikeNotification(Long cursor, CupResponseHandler responseHandler) {
		// Delivered to the generic CupResponseHandler rather than a typed handler, as is
		// getLinkResponseNotification.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/notifications/likes");
		if (cursor != null) {
			queryBuilder.setAfter(cursor);
			queryBuilder.setLimit(DEFAULT_LIMIT);
		}
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void makeLikeNotificationAsRead(StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/notifications/likes/read").build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void makeLinkRequestNotificationAsRead(StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/notifications/requests/read").build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getLinkResponseNotification(Long cursor, CupResponseHandler responseHandler) {
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/notifications/responses");
		if (cursor != null) {
			queryBuilder.setAfter(cursor);
			queryBuilder.setLimit(DEFAULT_LIMIT);
		}
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void makeLinkResponseNotificationAsRead(StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/notifications/responses/read").build();
		CupRequest request = new CupRequest(
				Method.PUT,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Brands
	 * 
	 ********************************************************************/
	public void getCaptcha(CaptchaResponseHandler responseHandler) {
		// Needs no session, so it works before login or signup, which like changePassword each
		// take a captcha answer and its token; caching is off so each call yields a new captcha
		// rather than an earlier response.
		Query query = Query.newBuilder().setPath("/captcha").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.FREE,
				this);
		request.setShouldCache(false);
		request.send(queue);
	}
	
	public void getAllBrands(GetAllBrandsResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/brands").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getBrandOfPosts(
			Long afterPost, long brandId, String sort, int offset,
			GetBrandOfPostsHandler responseHandler) {
		// Offset is sent when it is zero or more, so -1 omits it, and the limit of 20 is always
		// sent. With a sort given and afterPost 500, only offset, sort and limit go out; with sort
		// null, cursor and offset can both be sent.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/brands/%d/posts", brandId);
		// "after" is only sent when no sort order is given
		if (sort == null && afterPost != null)
			queryBuilder.setAfter(afterPost);
		if (offset >= 0)
			queryBuilder.setOffset(offset);
		if (sort != null)
			queryBuilder.setSort(sort);
		queryBuilder.setLimit(DEFAULT_LIMIT);
		Query query = queryBuilder.build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getFeaturedBrands(GetAllBrandsResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/brands/featured").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Payment
	 * 
	 ********************************************************************/
	public void getPaymentSummary(GetPaymentSummaryHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/payment/summary").build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void getPaymentTimeline(Long afterPayment, GetPaymentTimelineHandler responseHandler) {
		// The limit is always sent here, so even the first page asks for at most 20 entries.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/payment/timeline");
		queryBuilder.setLimit(DEFAULT_LIMIT);
		if (afterPayment != null)
			queryBuilder.setAfter(afterPayment);
		CupRequest request = new CupRequest(
				Method.GET,
				queryBuilder.build(),
				null,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	/********************************************************************
	 * 
	 *		Feedback & Misc
	 * 
	 ********************************************************************/
	public void submitFeedback(String feedback, StatusResponseHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/feedbacks").build();
		JSONObject json = new JSONObject();
		try {
			// The client field is always the literal android; the feedback text is sent unchanged.
			json.put("client", "android");
			json.put("feedback", feedback);
		} catch (JSONException e) {
			Clog.e(e.toString());
			throw new RuntimeException(e);
		}
		CupRequest request = new CupRequest(
				Method.POST,
				query,
				json,
				responseHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	
	public void applyForWithDraw(String amount, String alipay, String name, ApplyForWithDrawHandler responseHandler) {

	    // amount, alipay and name are all sent as strings, with no checks in this method.
	    JSONObject json = new JSONObject();
        try {
            json.put("amount", amount);
            json.put("alipay", alipay);
            json.put("name", name);
        } catch (JSONException e) {
            Clog.e(e.toString());
            throw new RuntimeException(e);
        }
        Query query = Query.newBuilder().setPath("/api/payment/withdraw").build();
        CupRequest request = new CupRequest(
                Method.POST,
                query,
                json,
                responseHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
	}
	
	public void getWalletChanged(Long after, String unread, GetWalletChangedHandler responseHandler) {
		// unread is passed through as a string only when non-null; after and limit behave as in
		// getPaymentTimeline.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/notifications/payment");
		queryBuilder.setLimit(DEFAULT_LIMIT);
		if (after != null) {
		    queryBuilder.setAfter(after);
		}
		if (unread != null) {
		    queryBuilder.setUnread(unread);
		}
		CupRequest request = new CupRequest(
		        Method.GET,
		        queryBuilder.build(),
		        null,
		        responseHandler,
		        Proto.AuthType.REQUIRED_SESSION,
		        this);
		request.send(queue);
	}
	

	/********************************************************************
	 * 
	 *		Specific Behaviors
	 * 
	 ********************************************************************/
	public void getRecommendPosts(Long postsCursor, int offset, GetRecommendPostsHandler responseHandler) {
	    // The offset is sent only when greater than zero, so 0 and negatives are dropped, unlike
	    // getBrandOfPosts which also sends 0. Cursor and offset may both be sent, and the limit
	    // always is.
	    QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/activitystream/featured");
	    if(postsCursor != null) {
	        queryBuilder.setAfter(postsCursor);
	    }
	    if (offset > 0) {
	        queryBuilder.setOffset(offset);
	    }
	    queryBuilder.setLimit(DEFAULT_LIMIT);
	    CupRequest request = new CupRequest(
                Method.GET,
                queryBuilder.build(),
                null,
                responseHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
	}

	public void getPostLike(Long likeCursor, long pid, long uid, GetPostLikeHandler responseHandler) {
		// Lists likes on one post: same path as likePost but with GET, with the owner uid always
		// set and a limit of 20 on every page.
		QueryBuilder queryBuilder = Query.newBuilder().setPath("/api/posts/%d/likes",pid);
		queryBuilder.setOwner(uid);
		if( likeCursor != null ) {
	        queryBuilder.setAfter(likeCursor);
	    }
		queryBuilder.setLimit(DEFAULT_LIMIT);
		CupRequest request = new CupRequest(
                Method.GET,
                queryBuilder.build(),
                null,
                responseHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
	}
	public void getModelDetail(Long modelId, GetModelDetailHandler modelDetailHandler) {
		// modelId fills the %d in the model path; no body is sent.
		Query query = Query.newBuilder().setPath("/api/models/%d", modelId).build();
		CupRequest request = new CupRequest(
				Method.GET,
				query,
				null,
				modelDetailHandler,
				Proto.AuthType.REQUIRED_SESSION,
				this);
		request.send(queue);
	}
	/**
	 * The single inventory name that getPosters places in its path.
	 */
	private static final String InventoriesName = "android-homepage-top";
	public void getPosters(final GetPostersHandler responseHandler) {
		Query query = Query.newBuilder().setPath("/api/inventories/%s/posters", InventoriesName).build();
		CupRequest request = new CupRequest(
			Method.GET,
	        query,
	        null,
	        responseHandler,
	        Proto.AuthType.REQUIRED_SESSION,
	        this);
        request.send(queue);
    }

    public void getUpdateInfo(String version, GetUpdateInfoHandler updateHandler) {
        // Sends the given app version, the device's Android release from Build.VERSION.RELEASE and
        // the platform code a as query parameters.
        QueryBuilder queryBuilder = Query.newBuilder().setPath("/selfupdate/check");
        queryBuilder.setAppVersion(version);
        queryBuilder.setOSVersion(Build.VERSION.RELEASE);
        queryBuilder.setPlatform("a");
        Query query = queryBuilder.build();
        CupRequest request = new CupRequest(
                Method.GET,
                query,
                null,
                updateHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
    }

    public void markPaymentMessageAsRead(final StatusResponseHandler appStatusHandler) {
        // Marks payment notifications read, the counterpart to the list fetched by
        // getWalletChanged.
        Query query = Query.newBuilder().setPath("/api/notifications/payment/read").build();
        CupRequest request = new CupRequest(
                Method.PUT,
                query,
                null,
                appStatusHandler,
                Proto.AuthType.REQUIRED_SESSION,
                this);
        request.send(queue);
    }
	
}
