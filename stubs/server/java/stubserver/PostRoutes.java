// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// posts, replies and likes, and the post feeds (latest, featured, followed, one user's).
package stubserver;

import stubserver.StubServer.Auth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PostRoutes {

    static final int MAX_PHOTOS = 6;
    static final int MAX_POST_LENGTH = 3584;
    static final int MIN_REPLY_LENGTH = 3;
    static final int MAX_REPLY_LENGTH = 3584;
    static final int MAX_MODEL_INFO = 100;

    private PostRoutes() {
    }

    static void register(final StubServer s) {
        // {desc, photos?, handtags?, modelInfo?, brandid? (a string)}: the photos and hand tags are
        // the caller's own uploads; a model text naming one of the catalog's models links it.
        s.route("POST", "/api/posts", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            JSONObject body = call.body();
            String desc = call.bodyString("desc");
            if (desc.trim().isEmpty() || desc.length() > MAX_POST_LENGTH) {
                throw HttpError.badRequest("bad desc");
            }
            List<String> photos = ownUploads(s, me, body.optJSONArray("photos"));
            List<String> handtags = ownUploads(s, me, body.optJSONArray("handtags"));
            long brandId = 0;
            if (body.has("brandid")) {
                try {
                    brandId = Long.parseLong(body.get("brandid").toString());
                } catch (NumberFormatException e) {
                    throw HttpError.badRequest("bad brandid");
                }
                if (!s.brands.containsKey(brandId)) {
                    throw HttpError.badRequest("no such brand");
                }
            }
            String modelInfo = null;
            if (body.has("modelInfo")) {
                modelInfo = call.bodyString("modelInfo");
                if (modelInfo.length() > MAX_MODEL_INFO) {
                    throw HttpError.badRequest("modelInfo too long");
                }
            }
            Entities.Post post = s.newPost(me.id, desc, photos, handtags, brandId, modelInfo, s.now());
            return new JSONObject().put("id", post.id);
        });

        s.route("GET", "/api/posts/{pid}", Auth.OPTIONAL, call -> {
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            List<Entities.Post> list = new ArrayList<Entities.Post>();
            list.add(post);
            return s.postList(list, call.caller);
        });

        // the text as the client counts it: 3..3584 UTF-16 units
        s.route("POST", "/api/posts/{pid}/replies", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            String desc = call.bodyString("desc");
            if (desc.length() < MIN_REPLY_LENGTH || desc.length() > MAX_REPLY_LENGTH) {
                throw HttpError.badRequest("bad reply length");
            }
            Entities.Reply reply = s.addReply(post, me.id, desc, s.now());
            return new Side(s, me).reply(reply)
                    .into(new JSONObject().put("activities", new JSONArray().put(s.replyJson(reply))));
        });

        // newest first; after=<reply id>
        s.route("GET", "/api/posts/{pid}/replies", Auth.OPTIONAL, call -> {
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            List<Entities.Reply> all = new ArrayList<Entities.Reply>();
            for (Entities.Reply reply : s.replies) {
                if (reply.pid == post.id) {
                    all.add(0, reply);
                }
            }
            JSONArray activities = new JSONArray();
            Side side = new Side(s, call.caller);
            for (Entities.Reply reply : s.page(call, all, r -> r.id)) {
                activities.put(s.replyJson(reply));
                side.reply(reply);
            }
            return side.into(new JSONObject().put("activities", activities));
        });

        // the likers, newest like first; after=<uid of a liker>
        s.route("GET", "/api/posts/{pid}/likes", Auth.OPTIONAL, call -> {
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            return likers(s, call, post);
        });

        // likes once (again: no change) and answers the likers' first page
        s.route("PUT", "/api/posts/{pid}/likes", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            s.addLike(post, me.id, s.now());
            return likers(s, call, post);
        });

        // success: whether there was a like to take back
        s.route("DELETE", "/api/posts/{pid}/likes", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            Entities.Post post = s.post(call.pathLong("pid"), call.queryLong("owner", -1));
            boolean removed = false;
            for (Iterator<Entities.Like> it = s.likes.iterator(); it.hasNext();) {
                Entities.Like like = it.next();
                if (like.pid == post.id && like.owner == me.id) {
                    it.remove();
                    removed = true;
                }
            }
            return StubServer.success(removed);
        });

        s.route("GET", "/api/activitystream/latest", Auth.OPTIONAL, call ->
                s.postList(s.page(call, s.posts(p -> true, StubServer.NEWEST_FIRST), p -> p.id), call.caller));

        // featured posts, the latest featured first; paged by offset (or after=<post id>)
        s.route("GET", "/api/activitystream/featured", Auth.OPTIONAL, call ->
                s.postList(s.page(call, s.posts(p -> p.featuredAt != 0, StubServer.FEATURED_FIRST), p -> p.id),
                        call.caller));

        // posts of the people the caller follows
        s.route("GET", "/api/activitystream", Auth.REQUIRED, call -> {
            final Entities.User me = call.me();
            return s.postList(s.page(call, s.posts(p -> s.follows(me.id, p.owner), StubServer.NEWEST_FIRST),
                    p -> p.id), me);
        });

        s.route("GET", "/api/timelines/{uid}/posts", Auth.OPTIONAL, call -> {
            final long uid = user(s, call).id;
            return s.postList(s.page(call, s.posts(p -> p.owner == uid, StubServer.NEWEST_FIRST), p -> p.id),
                    call.caller);
        });

        s.route("GET", "/api/timelines/{uid}/posts/count", Auth.NONE, call -> {
            final long uid = user(s, call).id;
            return new JSONObject().put("count", s.posts(p -> p.owner == uid, StubServer.NEWEST_FIRST).size());
        });
    }

    private static JSONObject likers(StubServer s, Call call, Entities.Post post) throws Exception {
        List<Long> uids = new ArrayList<Long>();
        for (Entities.Like like : s.page(call, s.likesOf(post.id), l -> l.owner)) {
            uids.add(like.owner);
        }
        return s.userList(uids, call.caller);
    }

    /** The keys, each a distinct upload of the caller's; at most six. */
    private static List<String> ownUploads(StubServer s, Entities.User me, JSONArray keys) throws HttpError {
        List<String> result = new ArrayList<String>();
        for (int i = 0; keys != null && i < keys.length(); i++) {
            String key = keys.optString(i);
            Entities.StoredFile file = s.files.get(key);
            if (file == null || file.owner != me.id || result.contains(key)) {
                throw HttpError.badRequest("not an upload of yours: " + key);
            }
            result.add(key);
        }
        if (result.size() > MAX_PHOTOS) {
            throw HttpError.badRequest("too many photos");
        }
        return result;
    }

    static Entities.User user(StubServer s, Call call) throws HttpError {
        Entities.User user = s.users.get(call.pathLong("uid"));
        if (user == null) {
            throw HttpError.notFound("no such user");
        }
        return user;
    }
}
