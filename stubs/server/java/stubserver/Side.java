// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// the side data every listing answer carries beside its main list ("people", "photos", "logos",
// "images", "brands"), gathered from the items the route lists.
package stubserver;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Side {

    private final StubServer server;
    private final Entities.User viewer;
    private final Set<Long> users = new LinkedHashSet<Long>();
    private final Set<Long> brands = new LinkedHashSet<Long>();
    private final Set<String> photos = new LinkedHashSet<String>();
    private final Set<String> logos = new LinkedHashSet<String>();
    private final Set<String> images = new LinkedHashSet<String>();

    Side(StubServer server, Entities.User viewer) {
        this.server = server;
        this.viewer = viewer;
    }

    /** The post's owner (and icon), its photos and hand tags, its brand (and logos). */
    Side post(Entities.Post post) {
        user(post.owner);
        photos.addAll(post.photos);
        photos.addAll(post.handtags);
        if (post.brandId != 0) {
            brand(post.brandId);
        }
        return this;
    }

    /** The reply's author and the owner of the post it answers. */
    Side reply(Entities.Reply reply) {
        user(reply.owner);
        user(reply.puid);
        return this;
    }

    Side like(Entities.Like like) {
        user(like.owner);
        user(like.puid);
        return this;
    }

    /** A user and the user's icon photo. */
    Side user(long uid) {
        Entities.User user = server.users.get(uid);
        if (user != null && users.add(uid)) {
            photos.add(user.icon);
        }
        return this;
    }

    Side brand(long brandId) {
        Entities.Brand brand = server.brands.get(brandId);
        if (brand != null && brands.add(brandId)) {
            logos.add(brand.logo);
            logos.add(brand.logoThumb);
        }
        return this;
    }

    Side image(String key) {
        images.add(key);
        return this;
    }

    /**
     * Adds the side data to an answer. A "people" or "brands" key the answer already has is its
     * main list and is left as it is.
     */
    JSONObject into(JSONObject answer) throws JSONException {
        if (!answer.has("people")) {
            JSONArray people = new JSONArray();
            for (long uid : users) {
                people.put(server.userJson(server.users.get(uid), viewer));
            }
            answer.put("people", people);
        }
        if (!answer.has("brands")) {
            JSONArray list = new JSONArray();
            for (long id : brands) {
                list.put(server.brandJson(server.brands.get(id)));
            }
            answer.put("brands", list);
        }
        JSONObject photoMap = new JSONObject();
        for (String key : photos) {
            if (key != null && !key.isEmpty()) {
                photoMap.put(key, server.photoJson(key));
            }
        }
        answer.put("photos", photoMap);
        answer.put("logos", urlMap(logos));
        answer.put("images", urlMap(images));
        return answer;
    }

    private JSONObject urlMap(Set<String> keys) throws JSONException {
        JSONObject map = new JSONObject();
        for (String key : keys) {
            if (key != null && !key.isEmpty()) {
                map.put(key, new JSONObject().put("url_base", server.fileUrl(key)));
            }
        }
        return map;
    }
}
