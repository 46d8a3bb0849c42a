// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// loads stubs/server/data: the shipped images (files/<key>.png, served at /files/<key>) and
// catalog.json (brands with their models, posters, app versions, withdrawal limits, and the seed
// users, follows, posts, replies, likes and features the start shows).
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {

    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    private Catalog() {
    }

    static void load(StubServer server, File dataDir) throws IOException, JSONException {
        File[] shipped = new File(dataDir, "files").listFiles();
        if (shipped != null) {
            for (File file : shipped) {
                String name = file.getName();
                if (name.endsWith(".png")) {
                    server.storeFile(name.substring(0, name.length() - 4),
                            StubServer.readAll(new FileInputStream(file)), 0, "shipped");
                }
            }
        }
        JSONObject catalog = new JSONObject(new String(
                StubServer.readAll(new FileInputStream(new File(dataDir, "catalog.json"))), Call.UTF8));
        loadBrands(server, catalog.getJSONArray("brands"));
        loadPosters(server, catalog.getJSONArray("posters"));
        JSONArray versions = catalog.getJSONObject("app").getJSONArray("versions");
        for (int i = 0; i < versions.length(); i++) {
            JSONObject json = versions.getJSONObject(i);
            Entities.AppVersion version = new Entities.AppVersion();
            version.version = json.getString("version");
            version.prompt = json.optString("prompt");
            version.mandatory = json.optBoolean("mandatory");
            server.versions.add(version);
        }
        JSONObject payment = catalog.getJSONObject("payment");
        server.minimalCents = Math.round(payment.getDouble("minimalAmount") * 100);
        server.maximalCents = Math.round(payment.getDouble("maximalAmount") * 100);
        server.settleMillis = Math.round(payment.getDouble("withdrawSettleHours") * 60 * MINUTE);
        loadSeed(server, catalog);
    }

    private static void loadBrands(StubServer server, JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Entities.Brand brand = new Entities.Brand();
            brand.id = json.getLong("id");
            brand.name = json.getString("name");
            brand.displayName = json.getString("displayName");
            strings(json.getJSONArray("initials"), brand.initials);
            strings(json.getJSONArray("searchKey"), brand.searchKey);
            strings(json.optJSONArray("alias"), brand.alias);
            brand.featured = json.optBoolean("featured");
            brand.featurePos = json.optInt("feature_pos");
            brand.logo = json.getString("logo");
            brand.logoThumb = json.getString("logo_thumb");
            brand.commodityCount = json.optInt("commodity_count");
            server.brands.put(brand.id, brand);
            JSONArray models = json.optJSONArray("models");
            for (int j = 0; models != null && j < models.length(); j++) {
                JSONObject m = models.getJSONObject(j);
                Entities.BrandModel model = new Entities.BrandModel();
                model.id = m.getLong("id");
                model.brandId = brand.id;
                model.model = m.getString("model");
                model.name = m.optString("name");
                model.commodityCount = m.optInt("commodity_count");
                server.models.put(model.id, model);
            }
        }
    }

    private static void loadPosters(StubServer server, JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Entities.Poster poster = new Entities.Poster();
            poster.id = json.getLong("id");
            poster.inventory = json.getString("inventory");
            poster.image = json.getString("image");
            poster.url = json.getString("url").replace("{base}", server.baseUrl());
            poster.title = json.getString("title");
            poster.text = json.optString("text");
            server.posters.add(poster);
        }
    }

    /** Seed records are dated back from the start ("minutesAgo", "daysAgo"). */
    private static void loadSeed(StubServer server, JSONObject catalog) throws JSONException {
        long now = server.now();
        Map<String, Entities.User> byNick = new HashMap<String, Entities.User>();
        JSONArray users = catalog.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject json = users.getJSONObject(i);
            Entities.User user = server.createUser(json.getString("nick"), json.getString("password"),
                    now - json.optLong("daysAgo") * DAY);
            user.introduction = json.optString("introduction");
            if (json.has("icon")) {
                user.icon = json.getString("icon");
            }
            byNick.put(user.nick, user);
        }
        JSONArray follows = catalog.optJSONArray("follows");
        for (int i = 0; follows != null && i < follows.length(); i++) {
            JSONObject json = follows.getJSONObject(i);
            Entities.Follow follow = new Entities.Follow();
            follow.follower = user(byNick, json.getString("follower")).id;
            follow.followee = user(byNick, json.getString("followee")).id;
            follow.timestamp = now - (follows.length() - i) * MINUTE;
            server.follows.add(follow);
        }
        // posts get their ids oldest first, as posts made through the paths do
        List<JSONObject> seedPosts = new ArrayList<JSONObject>();
        JSONArray posts = catalog.optJSONArray("posts");
        for (int i = 0; posts != null && i < posts.length(); i++) {
            seedPosts.add(posts.getJSONObject(i));
        }
        Collections.sort(seedPosts, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("minutesAgo"), a.optLong("minutesAgo"));
            }
        });
        Map<String, Entities.Post> byRef = new HashMap<String, Entities.Post>();
        for (JSONObject json : seedPosts) {
            List<String> photos = new ArrayList<String>();
            List<String> handtags = new ArrayList<String>();
            strings(json.optJSONArray("photos"), photos);
            strings(json.optJSONArray("handtags"), handtags);
            Entities.Post post = server.newPost(user(byNick, json.getString("owner")).id,
                    json.getString("desc"), photos, handtags, json.optLong("brandid"),
                    json.has("modelInfo") ? json.getString("modelInfo") : null,
                    now - json.optLong("minutesAgo") * MINUTE);
            byRef.put(json.getString("ref"), post);
        }
        for (JSONObject json : dated(catalog.optJSONArray("replies"))) {
            server.addReply(post(byRef, json.getString("post")), user(byNick, json.getString("owner")).id,
                    json.getString("desc"), now - json.optLong("minutesAgo") * MINUTE);
        }
        for (JSONObject json : dated(catalog.optJSONArray("likes"))) {
            server.addLike(post(byRef, json.getString("post")), user(byNick, json.getString("owner")).id,
                    now - json.optLong("minutesAgo") * MINUTE);
        }
        for (JSONObject json : dated(catalog.optJSONArray("features"))) {
            server.feature(post(byRef, json.getString("post")), json.optInt("reward"),
                    now - json.optLong("minutesAgo") * MINUTE);
        }
    }

    /** The entries oldest first, so ids follow time. */
    private static List<JSONObject> dated(JSONArray list) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; list != null && i < list.length(); i++) {
            result.add(list.getJSONObject(i));
        }
        Collections.sort(result, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("minutesAgo"), a.optLong("minutesAgo"));
            }
        });
        return result;
    }

    private static Entities.User user(Map<String, Entities.User> byNick, String nick) throws JSONException {
        Entities.User user = byNick.get(nick);
        if (user == null) {
            throw new JSONException("seed data names unknown user " + nick);
        }
        return user;
    }

    private static Entities.Post post(Map<String, Entities.Post> byRef, String ref) throws JSONException {
        Entities.Post post = byRef.get(ref);
        if (post == null) {
            throw new JSONException("seed data names unknown post " + ref);
        }
        return post;
    }

    private static void strings(JSONArray array, List<String> into) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(array.getString(i));
        }
    }
}
