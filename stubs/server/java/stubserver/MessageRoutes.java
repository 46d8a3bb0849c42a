// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// notifications: replies and likes others leave on the caller's posts, payment messages, their
// unread counts and read marks. Linking (requests/responses) exists in no path that creates
// anything, so its list is always empty.
package stubserver;

import stubserver.StubServer.Auth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageRoutes {

    private MessageRoutes() {
    }

    static void register(final StubServer s) {
        s.route("GET", "/api/notifications/summary", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            int replies = 0;
            int likes = 0;
            int payments = 0;
            for (Entities.Reply reply : replyNotices(s, me)) {
                replies += reply.unread ? 1 : 0;
            }
            for (Entities.Like like : likeNotices(s, me)) {
                likes += like.unread ? 1 : 0;
            }
            for (Entities.Payment payment : paymentNotices(s, me, false)) {
                payments += payment.unread ? 1 : 0;
            }
            return new JSONObject().put("like", likes).put("reply", replies).put("payment", payments);
        });

        // newest first; after=<reply id>
        s.route("GET", "/api/notifications/replies", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            JSONArray activities = new JSONArray();
            Side side = new Side(s, me);
            for (Entities.Reply reply : s.page(call, replyNotices(s, me), r -> r.id)) {
                activities.put(s.replyJson(reply));
                side.reply(reply);
            }
            return side.into(new JSONObject().put("activities", activities));
        });

        // newest first; after=<like id>
        s.route("GET", "/api/notifications/likes", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            JSONArray activities = new JSONArray();
            Side side = new Side(s, me);
            for (Entities.Like like : s.page(call, likeNotices(s, me), l -> l.id)) {
                activities.put(s.likeJson(like));
                side.like(like);
            }
            return side.into(new JSONObject().put("activities", activities));
        });

        s.route("GET", "/api/notifications/responses", Auth.REQUIRED, call -> {
            call.me();
            return new Side(s, call.caller).into(new JSONObject().put("activities", new JSONArray()));
        });

        // deposits, and withdrawals once settled; newest first; after=<payment id>;
        // unread=true lists only the unread ones
        s.route("GET", "/api/notifications/payment", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            boolean unreadOnly = "true".equalsIgnoreCase(call.query("unread"));
            JSONArray activities = new JSONArray();
            for (Entities.Payment payment : s.page(call, paymentNotices(s, me, unreadOnly), p -> p.id)) {
                activities.put(s.paymentJson(payment));
            }
            return new JSONObject().put("activities", activities);
        });

        s.route("PUT", "/api/notifications/replies/read", Auth.REQUIRED, call -> {
            for (Entities.Reply reply : replyNotices(s, call.me())) {
                reply.unread = false;
            }
            return StubServer.success(true);
        });

        s.route("PUT", "/api/notifications/likes/read", Auth.REQUIRED, call -> {
            for (Entities.Like like : likeNotices(s, call.me())) {
                like.unread = false;
            }
            return StubServer.success(true);
        });

        s.route("PUT", "/api/notifications/payment/read", Auth.REQUIRED, call -> {
            for (Entities.Payment payment : paymentNotices(s, call.me(), false)) {
                payment.unread = false;
            }
            return StubServer.success(true);
        });

        s.route("PUT", "/api/notifications/requests/read", Auth.REQUIRED, call -> {
            call.me();
            return StubServer.success(true);
        });

        s.route("PUT", "/api/notifications/responses/read", Auth.REQUIRED, call -> {
            call.me();
            return StubServer.success(true);
        });
    }

    /** Replies others left on the user's posts, newest first. */
    private static List<Entities.Reply> replyNotices(StubServer s, Entities.User user) {
        List<Entities.Reply> result = new ArrayList<Entities.Reply>();
        for (Entities.Reply reply : s.replies) {
            if (reply.puid == user.id && reply.owner != user.id) {
                result.add(0, reply);
            }
        }
        return result;
    }

    /** Likes others gave the user's posts, newest first. */
    private static List<Entities.Like> likeNotices(StubServer s, Entities.User user) {
        List<Entities.Like> result = new ArrayList<Entities.Like>();
        for (Entities.Like like : s.likes) {
            if (like.puid == user.id && like.owner != user.id) {
                result.add(0, like);
            }
        }
        return result;
    }

    private static List<Entities.Payment> paymentNotices(StubServer s, Entities.User user, boolean unreadOnly) {
        List<Entities.Payment> result = new ArrayList<Entities.Payment>();
        for (Entities.Payment payment : s.payments) {
            if (payment.uid == user.id && payment.message && (!unreadOnly || payment.unread)) {
                result.add(payment);
            }
        }
        PaymentRoutes.sortNewestFirst(result);
        return result;
    }
}
