/*
 * Turns JSON response bodies into protocol buffer messages for a family of response handlers. The
 * base class overrides processData to call the abstract parseJson, keeps the built message, and
 * exposes it through getResponse, which throws until processData has run. Each nested handler
 * fixes the message type and maps its own JSON keys into a builder. Several also override
 * processData: they call super first, then wrap a repeated field of the parsed message in a box
 * object built with the inherited dataStore. Such overrides must call super.processData before
 * getResponse, or getResponse throws IllegalStateException.
 */
package com.pritano.android.client;

import com.pritano.android.base.Clog;
import com.pritano.android.base.Proto;
import com.pritano.android.data.LikeBox;
import com.pritano.android.data.PaymentBox;
import com.pritano.android.data.PostBox;
import com.pritano.android.data.PosterBox;
import com.pritano.android.data.ReplyBox;
import com.pritano.android.data.UserBox;
import com.google.protobuf.GeneratedMessageLite;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProtoResponseHandler<T extends GeneratedMessageLite> extends CupResponseHandler {
	
	/**
	 * Set to true once processData finishes, whether parsing succeeded or not; getResponse checks
	 * it to catch reads made before processData has run.
	 */
	private boolean parsed = false;
	/**
	 * Holds the message from the last successful parseJson; a JSONException skips the assignment,
	 * so the field keeps its previous value, which is null on a first call.
	 */
	protected T protoResponse;

	/**
	 * Guards against reading before processing, not against a failed parse: after a JSONException
	 * parsed is still true, so this returns whatever protoResponse already held.
	 */
	protected T getResponse() {
		if (!parsed) {
			throw new IllegalStateException(
					"Data not parsed, you may forgot to call super.processData()");
		}
		return protoResponse;
	}

	/**
	 * A JSONException from parseJson is passed to the inherited triggerError, with the raw JSON
	 * included in the message text.
	 */
	@Override
	protected void processData(JSONObject response) {
		try {
			protoResponse = parseJson(response);
		} catch (JSONException e) {
			triggerError("Failed to parse Json to Proto:" + response, e);
		} finally {
			// In finally so the handler counts as processed on both the success and the error
			// path; getResponse stops throwing either way.
			parsed = true;
		}
	}

	/**
	 * Each subclass copies the JSON keys it expects into a message builder. getString, getBoolean,
	 * getLong and getJSONArray throw JSONException on a missing key, while the opt variants fall
	 * back to defaults.
	 */
	protected abstract T parseJson(JSONObject response) throws JSONException;	

	/**
	 * A callback handler deals with the Json to Protocol Buffer parsing.
	 */
	public abstract static class CaptchaResponseHandler extends
			ProtoResponseHandler<Proto.CaptchaResponse> {

		@Override
		protected Proto.CaptchaResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.CaptchaResponse.Builder b = Proto.CaptchaResponse
					.newBuilder();
			// Both token and captcha are required: getString throws JSONException if either key is
			// absent, and processData then reports it through triggerError.
			b.setToken(data.getString("token"));
			b.setCaptcha(data.getString("captcha"));
			return b.build();
		}

		/**
		 * Final so subclasses receive the two fields through processCaptcha instead of reading the
		 * message themselves; relies on processData having run first.
		 */
		@Override
		protected final void processResponse() {
			processCaptcha(getResponse().getCaptcha(), getResponse().getToken());
		}

		/** This will be called if everything goes fine. */
		protected abstract void processCaptcha(Object captcha, String token);
	}
	
	/**
	 * A callback handler deals with the Json to Protocol Buffer parsing.
	 */
	public abstract static class SignupResponseHandler extends
			ProtoResponseHandler<Proto.SignupResponse> {

		@Override
		protected Proto.SignupResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.SignupResponse.Builder b = Proto.SignupResponse
					.newBuilder();
			// optInt yields 0 when uid is missing or not numeric, so such a response still builds
			// a message with uid 0.
			b.setUid(data.optInt("uid"));
			return b.build();
		}
	}
	
	public abstract static class CheckAccountAvailabilityResponseHandler extends ProtoResponseHandler<Proto.CheckAccountAvailabilityResponse> {

		/**
		 * Uses only opt lookups, so it never throws JSONException; a missing available key gives
		 * false.
		 */
		@Override
		protected Proto.CheckAccountAvailabilityResponse parseJson(
				JSONObject data) {
			Proto.CheckAccountAvailabilityResponse.Builder b = 
					Proto.CheckAccountAvailabilityResponse.newBuilder();
			b.setAvailable(data.optBoolean("available"));
			// Matches the reason string to the enum exactly and case-sensitively. For example,
			// "TooLong" sets TOO_LONG, while "toolong" or a missing key falls to the else branch,
			// which passes it to Clog.e and leaves reason unset.
			String reasonStr = data.optString("reason");
			if ("TooShort".equals(reasonStr)) {
				b.setReason(Proto.CheckAccountAvailabilityResponse.Reason.TOO_SHORT);
			} else if ("TooLong".equals(reasonStr)) {
				b.setReason(Proto.CheckAccountAvailabilityResponse.Reason.TOO_LONG);
			} else if ("InvalidChar".equals(reasonStr)) {
				b.setReason(Proto.CheckAccountAvailabilityResponse.Reason.INVALID_CHAR);
			} else if ("Occupied".equals(reasonStr)) {
				b.setReason(Proto.CheckAccountAvailabilityResponse.Reason.OCCUPIED);
			} else {
				Clog.e("Unrecognized reason:" + reasonStr);
			}
			return b.build();
		}
	}

	public abstract static class PostTokenHandler extends
			ProtoResponseHandler<Proto.PostToken> {

		@Override
		protected Proto.PostToken parseJson(JSONObject data) throws JSONException {
			Proto.PostToken.Builder b = Proto.PostToken.newBuilder();
			b.setKey(data.getString("key"));
			b.setToken(data.getString("token"));
			return b.build();
		}
	}

	public static abstract class StatusResponseHandler extends
			ProtoResponseHandler<Proto.StatusResponse> {

		@Override
		protected Proto.StatusResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.StatusResponse.Builder b = Proto.StatusResponse.newBuilder();
			b.setSuccess(data.getBoolean("success"));
			return b.build();
		}

	}

	public static abstract class SubmitPostHandler extends
			ProtoResponseHandler<Proto.SubmitPostResponse> {
		@Override
		protected Proto.SubmitPostResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.SubmitPostResponse.Builder b = Proto.SubmitPostResponse
					.newBuilder();
			// The post id is read from the key "id" and stored as pid; getLong throws
			// JSONException if it is absent.
			b.setPid(data.getLong("id"));
			return b.build();
		}

	}	
	
	public static abstract class GetPersonalProfileHandler extends
			ProtoResponseHandler<Proto.GetProfileResponse> {

		@Override
		protected Proto.GetProfileResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetProfileResponse.Builder b = Proto.GetProfileResponse
					.newBuilder();
			// Only the first element of the people array is used; when optFirstOfJsonArray returns
			// null the user field stays unset rather than failing.
			JSONObject user = ProtoParser.optFirstOfJsonArray(data, "people");
			if (user != null) {
				b.setUser(ProtoParser.parseUser(user));
			}
			return b.build();
		}
	}	
	
	public static abstract class GetNotificationSummaryHandler extends
			ProtoResponseHandler<Proto.GetNotificationSummaryResponse> {
		@Override
		protected Proto.GetNotificationSummaryResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetNotificationSummaryResponse.Builder b = Proto.GetNotificationSummaryResponse
					.newBuilder();
			// Each count defaults to 0 through optInt when its key is missing.
			b.setNumLike(data.optInt("like"));
			b.setNumReply(data.optInt("reply"));
			b.setNumPayment(data.optInt("payment"));
			return b.build();
		}	
	}
	
	public static abstract class GetMyPostsHandler extends
			ProtoResponseHandler<Proto.GetMyPostsResponse> {
		protected PostBox mMyPostBox;
		public PostBox getMyPostBox() {
			return mMyPostBox;
		}
		@Override
		protected void processData(JSONObject response) {
			// Must run first: it sets protoResponse and parsed, and getResponse on the next line
			// throws IllegalStateException otherwise.
			super.processData(response);
			// Pairs the parsed post list with the inherited dataStore so callers can read it
			// through getMyPostBox after processing.
			mMyPostBox = new PostBox(getResponse().getPostList(), dataStore);
		}
		@Override
		protected Proto.GetMyPostsResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetMyPostsResponse.Builder b = Proto.GetMyPostsResponse
					.newBuilder();
			b.addAllPost(ProtoParser.parsePostList(data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	/**
	 * Shares its message type and "activities" parsing with GetActivityStreamHandler; only the
	 * class differs.
	 */
	public static abstract class GetRecommendPostsHandler extends ProtoResponseHandler<Proto.GetActivityStreamResponse> {
		protected PostBox postBox;
		public PostBox getPostBox() {
			return postBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			postBox = new PostBox(this.getResponse().getPostList(), dataStore);
		}
		@Override
		protected Proto.GetActivityStreamResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetActivityStreamResponse.Builder b = Proto.GetActivityStreamResponse
					.newBuilder();
			b.addAllPost(ProtoParser.parsePostList(
						data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class GetActivityStreamHandler extends
			ProtoResponseHandler<Proto.GetActivityStreamResponse> {
		protected PostBox postBox;
		public PostBox getPostBox() {
			return postBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			// Same order rule as the other box handlers: super.processData first, then wrap the
			// post list.
			postBox = new PostBox(getResponse().getPostList(), dataStore);
		}
		@Override
		protected Proto.GetActivityStreamResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetActivityStreamResponse.Builder b = Proto.GetActivityStreamResponse
					.newBuilder();
			b.addAllPost(ProtoParser.parsePostList(
						data.getJSONArray("activities")));
			return b.build();
		}
	}
	
	/**
	 * Adds nothing to GetFollowerHandler, so a like response is parsed as a "people" array of
	 * users and exposed through getUserBox.
	 */
	public static abstract class LikePostHandler extends 
			ProtoResponseHandler.GetFollowerHandler {
	}

	public static abstract class GetFollowerHandler extends
			ProtoResponseHandler<Proto.GetFollowerResponse> {
		/**
		 * Stays null until processData has run.
		 */
		protected UserBox userBox = null;
		public UserBox getUserBox() {
			return userBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			this.userBox = new UserBox(getResponse().getUserList(),
					dataStore);
		}
		@Override
		protected Proto.GetFollowerResponse parseJson(JSONObject data) 
				throws JSONException {
			Proto.GetFollowerResponse.Builder b = Proto.GetFollowerResponse
					.newBuilder();
			b.addAllUser(ProtoParser.parseUserList(
						data.getJSONArray("people")));
			return b.build();
		}
	}
	
	public static abstract class GetPaymentSummaryHandler extends
			ProtoResponseHandler<Proto.PaymentSummary> {
		@Override
		protected Proto.PaymentSummary parseJson(JSONObject data)
				throws JSONException {
			Proto.PaymentSummary.Builder b = Proto.PaymentSummary.newBuilder();
			// optDouble returns NaN, not 0, for a missing or non-numeric key, so an absent amount
			// appears as NaN in the summary.
			b.setTotal(data.optDouble("total"));
			b.setBalance(data.optDouble("balance"));
			b.setWithdraw(data.optDouble("withdraw"));
			b.setMinimalAmount(data.optDouble("minimalAmount"));
			b.setMaximalAmount(data.optDouble("maximalAmount"));
			return b.build();
		}	
	}	
	
	public static abstract class GetModelDetailHandler extends
			ProtoResponseHandler<Proto.GetModelDetailResponse> {

		@Override
		protected Proto.GetModelDetailResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetModelDetailResponse.Builder b = Proto.GetModelDetailResponse
					.newBuilder();
			// As with the profile handler, only the first entry of "models" is kept; with no entry
			// the model field stays unset.
			JSONObject model = ProtoParser.optFirstOfJsonArray(data, "models");
			if (model != null) {
				b.setModel(ProtoParser.parseModel(model));
			}
			return b.build();
		}
	}		
	
	public static abstract class GetPostLikeHandler extends ProtoResponseHandler<Proto.GetPostLikeResponse> {
		protected UserBox userBox;
		public UserBox getUserBox() {
			return userBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			// Built from the "people" users after super.processData has set the response.
			userBox = new UserBox(getResponse().getUserList(), dataStore);
		}
		@Override
		protected Proto.GetPostLikeResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetPostLikeResponse.Builder b = Proto.GetPostLikeResponse
					.newBuilder();
			b.addAllUser(ProtoParser.parseUserList(
					data.getJSONArray("people")));
			return b.build();
		}
	}
	
	public static abstract class SubmitReplyHandler extends
			ProtoResponseHandler<Proto.SubmitReplyResponse> {
		/**
		 * Null until processData has run.
		 */
		protected ReplyBox replyBox = null;
		public ReplyBox getReplyBox() {
			return replyBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			replyBox = new ReplyBox(getResponse().getReplyList(), dataStore);
		}
		@Override
		protected Proto.SubmitReplyResponse parseJson(JSONObject data) 
				throws JSONException {
			Proto.SubmitReplyResponse.Builder b = Proto.SubmitReplyResponse
					.newBuilder();
			// Replies come from the "activities" key, the same key the post, like and payment
			// handlers read.
			b.addAllReply(ProtoParser.parseReplyList(
					data.getJSONArray("activities")));
			return b.build();
		}
	}
	
	public static abstract class GetReplyHandler extends		
			ProtoResponseHandler<Proto.GetReplyResponse> {
		protected ReplyBox replyBox = null;
		public ReplyBox getReplyBox() {
			return replyBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			replyBox = new ReplyBox(getResponse().getReplyList(), dataStore);
		}
		@Override
		protected Proto.GetReplyResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetReplyResponse.Builder b = Proto.GetReplyResponse
					.newBuilder();
			b.addAllReply(ProtoParser.parseReplyList(
					data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class GetLikeNotificationHandler extends
			ProtoResponseHandler<Proto.GetLikeNotificationResponse> {
		protected LikeBox likeBox = null;
		public LikeBox getLikeBox() {
			return likeBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			// Wraps the like list with dataStore once super.processData has parsed it.
			likeBox = new LikeBox(getResponse().getLikeList(), dataStore);
		}
		@Override
		protected Proto.GetLikeNotificationResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetLikeNotificationResponse.Builder b = Proto.GetLikeNotificationResponse
					.newBuilder();
			b.addAllLike(ProtoParser.parseLikeList(
					data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class GetPostCountResponseHandler extends
			ProtoResponseHandler<Proto.GetPostCountResponse> {

		@Override
		protected Proto.GetPostCountResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetPostCountResponse.Builder b = 
					Proto.GetPostCountResponse.newBuilder();
			// Reads the key "count" into numPost; it is 0 when the key is missing.
			b.setNumPost(data.optInt("count"));
			return b.build();
		}
	}	
	
	public static abstract class GetReplyNotificationHandler extends
			ProtoResponseHandler<Proto.GetReplyNotificationResponse> {
		protected ReplyBox replyBox = null;
		public ReplyBox getReplyBox() {
			return replyBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			this.replyBox = new ReplyBox(getResponse().getReplyList(), dataStore);
		}
		@Override
		protected Proto.GetReplyNotificationResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetReplyNotificationResponse.Builder b = Proto.GetReplyNotificationResponse
					.newBuilder();
			b.addAllReply(ProtoParser.parseReplyList(
					data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class DislikePostHandler extends
			ProtoResponseHandler<Proto.DislikePostResponse> {
		@Override
		protected Proto.DislikePostResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.DislikePostResponse.Builder b = Proto.DislikePostResponse
					.newBuilder();
			// success is required here; getBoolean throws JSONException if it is missing or not a
			// boolean.
			b.setSuccess(data.getBoolean("success"));
			return b.build();
		}
	}	
	
	public static abstract class GetPaymentTimelineHandler extends
			ProtoResponseHandler<Proto.GetPaymentTimelineResponse> {
		/**
		 * Private, unlike the other box fields, so subclasses reach it only through getPaymentBox.
		 */
		private PaymentBox paymentBox;

		public PaymentBox getPaymentBox() {
			return paymentBox;
		}

		@Override
		protected void processData(JSONObject response) {
			super.processData(response);

			// Requires the preceding super.processData call, since getResponse throws until it has
			// run.
			paymentBox = new PaymentBox(getResponse().getPaymentList(),
					dataStore);
		}
		@Override
		protected Proto.GetPaymentTimelineResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetPaymentTimelineResponse.Builder b = Proto.GetPaymentTimelineResponse
					.newBuilder();
			b.addAllPayment(ProtoParser.parsePaymentList(
						data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class GetWalletChangedHandler extends
			ProtoResponseHandler<Proto.PaymentChangedResponse> {
		private PaymentBox paymentBox;

		public PaymentBox getPaymentBox() {
			return paymentBox;
		}

		@Override
		protected void processData(JSONObject response) {
			super.processData(response);

			// Same pattern as the payment timeline: wrap the parsed payments with dataStore after
			// super has run.
			paymentBox = new PaymentBox(getResponse().getPaymentList(),
					dataStore);
		}
		@Override
		protected Proto.PaymentChangedResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.PaymentChangedResponse.Builder b = Proto.PaymentChangedResponse
					.newBuilder();
			b.addAllPayment(ProtoParser.parsePaymentList(
						data.getJSONArray("activities")));
			return b.build();
		}
	}	

	public static abstract class GetUpdateInfoHandler extends
			ProtoResponseHandler<Proto.UpdateInfo> {
		@Override
		protected Proto.UpdateInfo parseJson(JSONObject data)
				throws JSONException {
			Proto.UpdateInfo.Builder b = Proto.UpdateInfo
					.newBuilder();
			// Both fields use optString, so missing keys do not throw.
			b.setResult(data.optString("result"));
			b.setPrompt(data.optString("prompt"));
			return b.build();
		}
	}	
	
	public static abstract class GetPostersHandler extends
			ProtoResponseHandler<Proto.GetPosterResponse> {
		protected PosterBox mPosterBox;
		public PosterBox getPosterBox() {
			return mPosterBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			mPosterBox = new PosterBox(getResponse().getPosterList(), dataStore);
		}
		@Override
		protected Proto.GetPosterResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetPosterResponse.Builder b = Proto.GetPosterResponse
					.newBuilder();
			// The poster array is read from "posters", not from "activities".
			b.addAllPoster(ProtoParser.parsePosterList(
					data.getJSONArray("posters")));
			return b.build();
		}
	}	
	
	public static abstract class GetBrandOfPostsHandler extends
			ProtoResponseHandler<Proto.GetBrandOfPostsResponse> {
		protected PostBox mBrandOfPostBox;
		public PostBox getPostBox() {
			return mBrandOfPostBox;
		}
		@Override
		protected void processData(JSONObject response) {
			super.processData(response);
			// Exposed through getPostBox once super.processData has filled the response.
			mBrandOfPostBox = new PostBox(getResponse().getPostList(), dataStore);
		}
		@Override
		protected Proto.GetBrandOfPostsResponse parseJson(
				JSONObject data) throws JSONException {
			Proto.GetBrandOfPostsResponse.Builder b = Proto.GetBrandOfPostsResponse
					.newBuilder();
			b.addAllPost(ProtoParser.parsePostList(
						data.getJSONArray("activities")));
			return b.build();
		}
	}	
	
	public static abstract class GetAllBrandsResponseHandler extends
			ProtoResponseHandler<Proto.GetAllBrandsResponse> {
		@Override
		protected Proto.GetAllBrandsResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.GetAllBrandsResponse.Builder b = 
					Proto.GetAllBrandsResponse.newBuilder();
			b.addAllBrand(ProtoParser.parseBrandList(data.getJSONArray("brands")));
			return b.build();
		}
		
		/**
		 * Widens getResponse from protected to public so code outside the handler can read the
		 * brand list; it still throws IllegalStateException before processData has run.
		 */
		@Override
		public Proto.GetAllBrandsResponse getResponse() {
			return super.getResponse();
		}
	}

	public static abstract class ApplyForWithDrawHandler extends
			ProtoResponseHandler<Proto.WithDrawResponse> {
		@Override
		protected Proto.WithDrawResponse parseJson(JSONObject data)
				throws JSONException {
			Proto.WithDrawResponse.Builder b = Proto.WithDrawResponse
					.newBuilder();
			// Matched exactly in lowercase; a missing or unknown result is passed to Clog.e and
			// the result field is left unset, with no exception thrown.
			String result = data.optString("result");
			if (result.equals("accepted")) {
				b.setResult(Proto.WithDrawResponse.Result.ACCEPTED);
			} else if (result.equals("rejected")) {
				b.setResult(Proto.WithDrawResponse.Result.REJECTED);
			} else if (result.equals("conflict")) {
				b.setResult(Proto.WithDrawResponse.Result.CONFLICT);
			} else {
				Clog.e("Unrecognized payment status:" + result);
			}
			return b.build();
		}
	}	
	
}
