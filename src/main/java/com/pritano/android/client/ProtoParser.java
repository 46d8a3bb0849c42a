/*
 * Converts server JSON objects into built message objects (posts, replies, photos, users, likes,
 * payments, brands, models, logos, posters, images), and turns posts and replies back into JSON
 * objects. Each parse method fills a builder field by field with lenient opt accessors, so a
 * missing or malformed field becomes a default (0, "", false or an empty list) rather than an
 * error. The private helpers optLong and optStrings handle ids sent either as numbers or as quoted
 * text, and arrays of keys. Each list parser walks a JSONArray in order and calls the matching
 * single-item parser on every entry. All methods are static and share no state.
 */
package com.pritano.android.client;

import com.pritano.android.base.Clog;
import com.pritano.android.base.Proto;
import com.pritano.android.base.Proto.Brand;
import com.pritano.android.base.Proto.Image;
import com.pritano.android.base.Proto.Like;
import com.pritano.android.base.Proto.Logo;
import com.pritano.android.base.Proto.Model;
import com.pritano.android.base.Proto.Payment;
import com.pritano.android.base.Proto.Photo;
import com.pritano.android.base.Proto.Post;
import com.pritano.android.base.Proto.Poster;
import com.pritano.android.base.Proto.Reply;
import com.pritano.android.base.Proto.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtoParser {

	/**
	 * Returns null only when json is null. Otherwise every field is read leniently, so a missing
	 * "id" gives 0, a missing "desc" gives "" and a missing "photos" gives an empty key list. The
	 * nested "replies" array goes through parseReplyList.
	 */
	public static Post parsePost(JSONObject json) {
		Post post = null;
		if (json != null) {
			Post.Builder builder = Post.newBuilder();
			// Ids and timestamps go through optLong, which reads the value as text first, so both
			// 1234 and "1234" give 1234.
			builder.setId(optLong(json, "id"));
			builder.setUid(optLong(json, "owner"));
			builder.setDesc(json.optString("desc"));
			builder.addAllPhotoKey(optStrings(json, "photos"));
			builder.setNumReply(json.optInt("reply_count"));
			builder.setNumLike(json.optInt("like_count"));
			builder.setTimestamp(optLong(json, "timestamp"));
			builder.addAllReply(parseReplyList(json.optJSONArray("replies")));
			builder.setModelId(optLong(json, "modelid"));
			builder.setModel(json.optString("model"));
			builder.setModelInfo(json.optString("modelInfo"));
			builder.addAllHandTagKey(optStrings(json, "handtags"));
			
			builder.setLiked(json.optBoolean("liked"));
			builder.setBrandId(optLong(json, "brandid"));
			
			builder.setReward(json.optInt("reward"));
			builder.setRewardId(optLong(json, "rewardid"));

			post = builder.build();
		}
		return post;
	}

	/**
	 * An entry that is not a JSON object comes back null from optJSONObject, so parsePost returns
	 * null and the entry is dropped. A null array, or one with no object entries, gives an empty
	 * list.
	 */
	public static List<Post> parsePostList(JSONArray postRichMapArray) {
		List<Post> plist = new ArrayList<Post>();
		if (postRichMapArray != null) {
			for (int i = 0; i < postRichMapArray.length(); ++i) {
				Post p = parsePost(postRichMapArray.optJSONObject(i));
				if (p != null)
					plist.add(p);
			}
		}
		return plist;
	}

	/**
	 * Writes only what this method chooses: desc always, photos and handtags only when non-empty,
	 * modelInfo only when present, and brandid only when set and not -1. Id, owner, timestamp and
	 * the counts are not written. post must be non-null.
	 */
	public static JSONObject toJson(Post post) {
		JSONObject json = new JSONObject();
		try {
			json.put("desc", post.getDesc());
			if (post.getPhotoKeyCount() > 0)
				json.put("photos", new JSONArray(post.getPhotoKeyList()));
			if (post.getHandTagKeyCount() > 0)
				json.put("handtags", new JSONArray(post.getHandTagKeyList()));
			if (post.hasModelInfo())
				json.put("modelInfo", post.getModelInfo());
			if ( post.hasBrandId() && post.getBrandId() != -1)
				setLong(json, "brandid", post.getBrandId());
		} catch (JSONException e) {
			// The keys are literals and the values are strings or arrays, so put is not expected
			// to throw here. The checked exception becomes an unchecked one, so callers need not
			// declare it.
			throw new RuntimeException("Should not happend!");
		}
		return json;
	}

	/**
	 * Expects a non-null object, because the first optLong call dereferences json. Missing fields
	 * fall back to 0, "" or false.
	 */
	public static Reply parseReply(JSONObject json) {
		Reply.Builder builder = Reply.newBuilder();
		builder.setRid(optLong(json, "id"));
		builder.setDesc(json.optString("desc"));
		builder.setTimestamp(optLong(json, "timestamp"));
		builder.setUid(optLong(json, "owner"));
		builder.setPid(optLong(json, "pid"));
		builder.setPostUid(optLong(json, "puid"));
		builder.setUnread(json.optBoolean("unread"));
		return builder.build();
	}

	/**
	 * Parses the entries in array order. A null array gives an empty list, which parsePost then
	 * adds as no replies.
	 */
	public static List<Reply> parseReplyList(JSONArray replyMapArray) {
		List<Reply> replies = new ArrayList<Reply>();
		if (replyMapArray != null) {
			for (int i = 0; i < replyMapArray.length(); ++i) {
				Reply reply = parseReply(replyMapArray.optJSONObject(i));
				if (reply != null)
					replies.add(reply);
			}
		}
		return replies;
	}

	/**
	 * Only the reply text is serialized. Ids, owner and timestamps are not sent.
	 */
	public static JSONObject toJson(Reply reply) {
		JSONObject json = new JSONObject();
		try {
			json.put("desc", reply.getDesc());
		} catch (JSONException e) {
			throw new RuntimeException("Should not happend!");
		}
		return json;
	}

	/**
	 * The key comes from the caller, not from the JSON. Each URL variant that is absent becomes
	 * "". json must be non-null.
	 */
	public static Photo parsePhoto(JSONObject json, String photoKey) {
		Photo.Builder builder = Photo.newBuilder();
		builder.setKey(photoKey);
		builder.setUrlBase(json.optString("url_base"));
		builder.setRaw(json.optString("raw"));
		builder.setDisplay(json.optString("display"));
		builder.setDisplayLarge(json.optString("display_large"));
		builder.setThumb(json.optString("thumb"));
		builder.setAvatar(json.optString("avatar"));
		builder.setSquare(json.optString("square"));
		return builder.build();
	}

	public static User parseUser(JSONObject json) {
		// "id":1234,
		// "nickname":"test test",
		// "icon":"",
		// "following":"True",
		// "follower":"True",
		// "introduction":"test test test test test test test test",
		// "time_created":"12",
		// "follower_count":"0",
		// "following_count":"0",
		// "post_count":"152",
		// "like_count":"34"

		// TODO The "is_complete" field is omitted for the moment.
		User.Builder builder = User.newBuilder();
		builder.setUid(optLong(json, "id"));
		builder.setNickname(json.optString("nickname"));
		builder.setPhotoKey(json.optString("icon"));
		builder.setFollowing(json.optBoolean("following"));
		builder.setFollower(json.optBoolean("follower"));
		builder.setFriend(json.optBoolean("friend"));

		builder.setIntroduction(json.optString("introduction"));
		// Quoted numbers such as "12" in the sample above still parse, because optLong works on
		// the text form. Counts read with optInt give 0 when absent.
		builder.setTimeCreated(optLong(json, "time_created"));

		builder.setFollowingCount(json.optInt("following_count"));
		builder.setFollowerCount(json.optInt("follower_count"));
		builder.setFriendCount(json.optInt("friend_count"));

		builder.setPostCount(json.optInt("post_count"));
		builder.setLikeCount(json.optInt("like_count"));

		builder.setTimeCreated(optLong(json, "time_created"));

		return builder.build();
	}

	/**
	 * Builds one User for each array index, in order. A null array gives an empty list.
	 */
	public static List<User> parseUserList(JSONArray userArray) {
		List<User> ulist = new ArrayList<User>();
		if (userArray != null) {
			for (int i = 0; i < userArray.length(); ++i) {

				User user = parseUser(userArray.optJSONObject(i));
				if (user != null)
					ulist.add(user);
			}
		}
		return ulist;
	}

	/**
	 * Same shape as parseReply: json must be non-null, and absent ids or a missing timestamp
	 * become 0.
	 */
	public static Like parseLike(JSONObject json) {
		Like.Builder builder = Like.newBuilder();
		builder.setLid(optLong(json, "id"));
		builder.setUid(optLong(json, "owner"));
		builder.setUnread(json.optBoolean("unread"));
		builder.setPid(optLong(json, "pid"));
		builder.setPostUid(optLong(json, "puid"));
		builder.setTimestamp(optLong(json, "timestamp"));
		return builder.build();
	}

	public static List<Like> parseLikeList(JSONArray likeArray) {
		List<Like> alist = new ArrayList<Like>();
		if (likeArray != null) {
			for (int i = 0; i < likeArray.length(); ++i) {

				Like like = parseLike(likeArray.optJSONObject(i));
				if (like != null)
					alist.add(like);
			}
		}
		return alist;
	}

	/**
	 * A missing "amount" gives NaN, the default of optDouble. When "action" is absent, action and
	 * status both stay unset and nothing is logged.
	 */
	public static Payment parsePayment(JSONObject json) {
		Payment.Builder builder = Payment.newBuilder();
		builder.setId(optLong(json, "id"));
		builder.setPid(optLong(json, "postid"));
		builder.setUid(optLong(json, "uid"));
		builder.setTimestamp(optLong(json, "timestamp"));
		builder.setAmount(json.optDouble("amount"));
		builder.setAlipay(json.optString("alipay"));
		builder.setName(json.optString("name"));
		// Status is read only for withdrawals. For deposits any status value, whatever its text,
		// maps to DEPOSIT_CANCELLED. Any other action leaves both action and status unset and is
		// logged.
		if (json.has("action")) {
			String action = json.optString("action");
			if (action.equals("withdraw")) {
				builder.setAction(Proto.Payment.Action.WITHDRAW);
				if(json.has("status")) { 
					String status = json.optString("status");
					if (status.equals("accepted")) {
						builder.setStatus(Proto.Payment.Status.ACCEPTED);
					} else if (status.equals("processing")) {
						builder.setStatus(Proto.Payment.Status.PROCESSING);
					} else if (status.equals("cancelled")) {
						builder.setStatus(Proto.Payment.Status.CANCELLED);
					} else if (status.equals("denied")) {
						builder.setStatus(Proto.Payment.Status.DENIED);
					} else if (status.equals("done")) {
						builder.setStatus(Proto.Payment.Status.DONE);
					} else {
						Clog.e("Unrecognized payment status:" + status);
					}
				}
			} else if (action.equals("deposit")) {
				builder.setAction(Proto.Payment.Action.DEPOSIT);
				if(json.has("status")) { 
					builder.setStatus(Proto.Payment.Status.DEPOSIT_CANCELLED);
				}
			} else {
				Clog.e("Unrecognized payment action:" + action);
			}
		}
		// Owner and unread are read after the action branch, so they are set whatever the action
		// turned out to be.
		builder.setOwner(optLong(json, "owner"));
		builder.setUnread(json.optBoolean("unread"));
		return builder.build();
	}
	
	/**
	 * Uses getJSONObject, so an entry that is not an object throws JSONException to the caller
	 * instead of being skipped as in parsePostList.
	 */
	public static List<Payment> parsePaymentList(
			JSONArray paymentArray) throws JSONException {
		List<Payment> alist = new ArrayList<Payment>();
		if (paymentArray != null) {
			for (int i = 0; i < paymentArray.length(); ++i) {

				Payment payment = parsePayment(paymentArray.getJSONObject(i));
				if (payment != null)
					alist.add(payment);
			}
		}
		return alist;
	}
	
	/**
	 * Returns null when the key is absent, is not an array, is empty, or when its first entry is
	 * not an object. Only index 0 is looked at, e.g. {"a":[{"x":1},{"x":2}]} with key "a" gives
	 * {"x":1}.
	 */
	public static JSONObject optFirstOfJsonArray(JSONObject json, String key) {
		JSONArray arr = json.optJSONArray(key);
		return arr == null || arr.length() == 0 ? null : arr.optJSONObject(0);
	}
	
	//////////////////////////////parse 标签信息：品牌信息、型号信息、//////////////////////////////////////////
	public static Brand parseBrand(JSONObject tagBrandMap) throws JSONException {
		// The alias, initials and searchKey arrays become empty lists when missing, and each of
		// their entries is stored in its string form.
		Brand.Builder builder = Brand.newBuilder();
		builder.setId(optLong(tagBrandMap, "id"));
		builder.setName(tagBrandMap.optString("name"));
		builder.setType(tagBrandMap.optString("type"));
		builder.addAllAlias(optStrings(tagBrandMap, "alias"));
		builder.addAllInitials(optStrings(tagBrandMap, "initials"));
		builder.setFeatured(tagBrandMap.optBoolean("featured"));
		builder.setLogo(tagBrandMap.optString("logo"));
		builder.setLogoThumb(tagBrandMap.optString("logo_thumb"));
		builder.setFeaturePos(tagBrandMap.optInt("feature_pos"));
		builder.setModelCount(tagBrandMap.optInt("model_count"));
		builder.setPostCount(tagBrandMap.optInt("post_count"));
		builder.setCommodityCount(tagBrandMap.optInt("commodity_count"));
		builder.setDisplayName(tagBrandMap.optString("displayName"));
		builder.addAllSearchKey(optStrings(tagBrandMap, "searchKey"));
		return builder.build();
	}
	/**
	 * The id is read with the library's own optLong rather than the text-based helper. Any "type"
	 * other than "model", including a missing one (""), is logged and leaves the type unset.
	 */
	public static Model parseModel(JSONObject tagModelMap) throws JSONException{
		Model.Builder builder = Model.newBuilder();
		builder.setBrandId(optLong(tagModelMap, "brandid"));
		builder.setModel(tagModelMap.optString("model"));
		builder.setName(tagModelMap.optString("name"));
		builder.setId(tagModelMap.optLong("id"));
		builder.setCommodityCount(tagModelMap.optInt("commodity_count"));
		builder.setPostCount(tagModelMap.optInt("post_count"));
		String type = tagModelMap.optString("type");
		if (type.equals("model")) {
			builder.setType(Proto.Model.Type.MODEL);
		} else {
			Clog.e("Unrecognized payment status:" + type);
		}
		return builder.build();
	}
	
	//////////////////////////////parse 品牌列表信息
	public static List<Brand> parseBrandList(JSONArray brandArray) throws JSONException
	{
		// Does not filter entries: a non-object entry makes getJSONObject throw JSONException. A
		// null array gives an empty list.
		List<Brand> alist = new ArrayList<Brand>();
		if (brandArray != null) {
			for (int i = 0; i < brandArray.length(); i++) {
				alist.add(parseBrand(brandArray.getJSONObject(i)));
			}
		}
		return alist;
	}
	
	//////////////////////////logo信息构造//////////////////////////////////////////
	public static Logo parseLogo(JSONObject logoMap, String logoKey) {
		// Only url_base is read from the map. The key is supplied by the caller, and logoMap must
		// be non-null.
		Logo.Builder builder = Logo.newBuilder();
		builder.setKey(logoKey);
		builder.setUrlBase(logoMap.optString("url_base"));
		return builder.build();
	}
	
	
	//////////////////////////Poster Detail信息构造//////////////////////////////////////////
	
	public static List<Poster> parsePosterList( JSONArray posterMapArray) {
		List<Poster> plist = new ArrayList<Poster>();
		if (posterMapArray != null) {
			for (int i = 0; i < posterMapArray.length(); ++i) {	
				Poster poster = parsePoster(posterMapArray.optJSONObject(i));
				if (poster != null)
					plist.add(poster);
			}
		}
		return plist;
	}
	/**
	 * Returns null for a null map. The "image" field is stored as the photo key and "url" as the
	 * uri.
	 */
	public static Poster parsePoster(JSONObject posterInfoMap) {
		Poster poster = null;
		if (posterInfoMap != null) {
			Poster.Builder builder = Poster.newBuilder();
			builder.setId(optLong(posterInfoMap, "id"));
			builder.setPhotoKey(posterInfoMap.optString("image"));
			builder.setUri(posterInfoMap.optString("url"));
			builder.setTitle(posterInfoMap.optString("title"));
			String type = posterInfoMap.optString("type");
			// Only the exact text "poster" maps to a type. Anything else, including a missing
			// type, is logged and leaves the type unset.
			if (type.equals("poster")) {
				builder.setType(Proto.Poster.Type.poster);
			} else {
				Clog.e("Unrecognized payment status:" + type);
			}
			poster = builder.build();
		}
		return poster;
	}
	
	//////////////////////////Image信息构造//////////////////////////////////////////
	
	public static Image parseImage(JSONObject imageMap, String imageKey) {
		// Mirrors parseLogo: the key comes from the caller and only url_base is taken from the
		// map.
		Image.Builder builder = Image.newBuilder();
		builder.setKey(imageKey);
		builder.setUrlBase(imageMap.optString("url_base"));
		return builder.build();
	}
	
	
	
	//////////////////////////////一些辅助代码/////////////////////////////////////////
	private static void verifyParsedKeys(String protoType,
			JSONObject json,
			Set<String> parsedKeys,
			Set<String> ignoredKeys) {
	}
	
	private static void setLong(JSONObject json, String name, long value) throws JSONException
	{
		// Concatenating with "" gives the decimal text, so 42 is stored as the string "42", not as
		// a number.
		json.put(name, "" + value);
	}

	/**
	 * A missing key gives "" from optString, and Long.valueOf("") throws, so the result is 0. Text
	 * such as "1.5" or "abc", or a value outside the long range, also falls back to 0. A JSON
	 * number 1234 reads as "1234" and parses to 1234.
	 */
	private static long optLong(JSONObject json, String key) {
		String value = json.optString(key);
		if (value != null) {
			try {
				return Long.valueOf(value);
			} catch (NumberFormatException ex) {
			}
		}
		return 0;  // the default value
	}
	/**
	 * A missing key, or a value that is not an array, gives an empty list. Each element is taken
	 * in its string form, so a number 7 becomes "7".
	 */
	private static List<String> optStrings(JSONObject map, String key) {
		List<String> result = new ArrayList<String>();
		JSONArray array = map.optJSONArray(key);
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optString(i));
		}
		return result;
	}
	

	/**
	 * Uses the array's own optLong, so an entry that cannot be read as a number becomes 0 rather
	 * than being dropped. The list keeps the array's length.
	 */
	private static List<Long> optLongs(JSONObject map, String key) {
		List<Long> result = new ArrayList<Long>();
		JSONArray array = map.optJSONArray(key);
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optLong(i));
		}
		return result;
	}

	/**
	 * Same pattern as optLongs: a missing or non-array key gives an empty list, and each
	 * unreadable entry becomes 0.
	 */
	private static List<Integer> optInts(JSONObject map, String key) {
		List<Integer> result = new ArrayList<Integer>();
		JSONArray array = map.optJSONArray(key);
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optInt(i));
		}
		return result;
	}

}
