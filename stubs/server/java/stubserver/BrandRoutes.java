// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// the catalog: brands, a brand's posts, models, the posters of an inventory and the small pages
// the posters link to.
package stubserver;

import stubserver.StubServer.Auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrandRoutes {

    static final int MAX_POSTERS = 8;

    private BrandRoutes() {
    }

    static void register(final StubServer s) {
        s.route("GET", "/api/brands", Auth.OPTIONAL, call ->
                brandList(s, new ArrayList<Entities.Brand>(s.brands.values())));

        // the featured brands in their feature_pos order
        s.route("GET", "/api/brands/featured", Auth.OPTIONAL, call -> {
            List<Entities.Brand> featured = new ArrayList<Entities.Brand>();
            for (Entities.Brand brand : s.brands.values()) {
                if (brand.featured) {
                    featured.add(brand);
                }
            }
            Collections.sort(featured, new Comparator<Entities.Brand>() {
                @Override
                public int compare(Entities.Brand a, Entities.Brand b) {
                    return Integer.compare(a.featurePos, b.featurePos);
                }
            });
            return brandList(s, featured);
        });

        // newest first, or with sort=reply by the time of the latest reply (a post without
        // replies counts from its own time); after=<post id>, offset, limit
        s.route("GET", "/api/brands/{id}/posts", Auth.OPTIONAL, call -> {
            final long brandId = call.pathLong("id");
            if (!s.brands.containsKey(brandId)) {
                throw HttpError.notFound("no such brand");
            }
            String sort = call.query("sort");
            if (sort != null && !"reply".equals(sort)) {
                throw HttpError.badRequest("unknown sort " + sort);
            }
            List<Entities.Post> all = s.posts(p -> p.brandId == brandId,
                    sort == null ? StubServer.NEWEST_FIRST : StubServer.LATEST_REPLY_FIRST);
            return s.postList(s.page(call, all, p -> p.id), call.caller);
        });

        s.route("GET", "/api/models/{id}", Auth.OPTIONAL, call -> {
            Entities.BrandModel model = s.models.get(call.pathLong("id"));
            if (model == null) {
                throw HttpError.notFound("no such model");
            }
            return new JSONObject().put("models", new JSONArray().put(s.modelJson(model)));
        });

        // the inventory's posters in the data file's order, eight at most; none for an
        // inventory the data file does not name
        s.route("GET", "/api/inventories/{name}/posters", Auth.OPTIONAL, call -> {
            String inventory = call.params.get("name");
            JSONArray list = new JSONArray();
            Side side = new Side(s, call.caller);
            for (Entities.Poster poster : s.posters) {
                if (poster.inventory.equals(inventory) && list.length() < MAX_POSTERS) {
                    list.put(s.posterJson(poster));
                    side.image(poster.image);
                }
            }
            return side.into(new JSONObject().put("posters", list));
        });

        // the page a poster's url points at
        s.route("GET", "/pages/{id}", Auth.NONE, call -> {
            long id = call.pathLong("id");
            for (Entities.Poster poster : s.posters) {
                if (poster.id == id) {
                    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + escape(poster.title) + "</title></head><body><h1>" + escape(poster.title)
                            + "</h1><p>" + escape(poster.text) + "</p></body></html>";
                    return new Call.Raw(200, "text/html; charset=utf-8", html.getBytes(Call.UTF8));
                }
            }
            throw HttpError.notFound("no such page");
        });
    }

    private static JSONObject brandList(StubServer s, List<Entities.Brand> list) throws Exception {
        JSONArray brands = new JSONArray();
        Side side = new Side(s, null);
        for (Entities.Brand brand : list) {
            brands.put(s.brandJson(brand));
            side.brand(brand.id);
        }
        return side.into(new JSONObject().put("brands", brands));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
