// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// profiles, follows, feedback and the app update check.
package stubserver;

import stubserver.StubServer.Auth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class ProfileRoutes {

    static final int MAX_INTRODUCTION = 200;
    static final int MAX_FEEDBACK = 3584;

    private ProfileRoutes() {
    }

    static void register(final StubServer s) {
        // registered before /api/profiles/{uid} so that "information" is not read as a uid
        s.route("GET", "/api/profiles/information", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            List<Long> uids = new ArrayList<Long>();
            uids.add(me.id);
            return s.userList(uids, me);
        });

        // {nickname?, introduction?, icon?}; an empty body changes nothing. The nickname follows
        // the signup rules (400, 409 when someone else has it); the icon is one of the caller's
        // uploads or the default avatar.
        s.route("PUT", "/api/profiles/information", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            JSONObject body = call.body();
            String nick = body.has("nickname") ? call.bodyString("nickname") : null;
            String introduction = body.has("introduction") ? call.bodyString("introduction") : null;
            String icon = body.has("icon") ? call.bodyString("icon") : null;
            if (nick != null) {
                if (StubServer.nickProblem(nick) != null) {
                    throw HttpError.badRequest("invalid nickname");
                }
                Entities.User holder = s.userByNick(nick);
                if (holder != null && holder != me) {
                    throw HttpError.conflict("nickname taken");
                }
            }
            if (introduction != null && introduction.length() > MAX_INTRODUCTION) {
                throw HttpError.badRequest("introduction too long");
            }
            if (icon != null && !StubServer.DEFAULT_AVATAR.equals(icon)) {
                Entities.StoredFile file = s.files.get(icon);
                if (file == null || file.owner != me.id) {
                    throw HttpError.badRequest("not an upload of yours: " + icon);
                }
            }
            if (nick != null) {
                me.nick = nick;
            }
            if (introduction != null) {
                me.introduction = introduction;
            }
            if (icon != null) {
                me.icon = icon;
            }
            return StubServer.success(true);
        });

        s.route("GET", "/api/profiles/{uid}", Auth.OPTIONAL, call -> {
            List<Long> uids = new ArrayList<Long>();
            uids.add(PostRoutes.user(s, call).id);
            return s.userList(uids, call.caller);
        });

        s.route("PUT", "/api/friends/{uid}/following", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            Entities.User other = PostRoutes.user(s, call);
            if (other == me) {
                throw HttpError.badRequest("cannot follow oneself");
            }
            if (!s.follows(me.id, other.id)) {
                Entities.Follow follow = new Entities.Follow();
                follow.follower = me.id;
                follow.followee = other.id;
                follow.timestamp = s.now();
                s.follows.add(follow);
            }
            return StubServer.success(true);
        });

        s.route("DELETE", "/api/friends/{uid}/following", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            Entities.User other = PostRoutes.user(s, call);
            for (Iterator<Entities.Follow> it = s.follows.iterator(); it.hasNext();) {
                Entities.Follow follow = it.next();
                if (follow.follower == me.id && follow.followee == other.id) {
                    it.remove();
                }
            }
            return StubServer.success(true);
        });

        // the people the user follows, latest follow first; after=<uid>
        s.route("GET", "/api/friends/{uid}/following", Auth.OPTIONAL, call -> {
            Entities.User user = PostRoutes.user(s, call);
            List<Long> uids = new ArrayList<Long>();
            for (Entities.Follow follow : s.follows) {
                if (follow.follower == user.id) {
                    uids.add(0, follow.followee);
                }
            }
            return s.userList(s.page(call, uids, uid -> uid), call.caller);
        });

        s.route("GET", "/api/friends/{uid}/followers", Auth.OPTIONAL, call -> {
            Entities.User user = PostRoutes.user(s, call);
            List<Long> uids = new ArrayList<Long>();
            for (Entities.Follow follow : s.follows) {
                if (follow.followee == user.id) {
                    uids.add(0, follow.follower);
                }
            }
            return s.userList(s.page(call, uids, uid -> uid), call.caller);
        });

        s.route("POST", "/api/feedbacks", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            String text = call.bodyString("feedback");
            if (text.trim().isEmpty() || text.length() > MAX_FEEDBACK) {
                throw HttpError.badRequest("bad feedback");
            }
            Entities.Feedback feedback = new Entities.Feedback();
            feedback.uid = me.id;
            feedback.client = call.body().optString("client");
            feedback.text = text;
            feedback.timestamp = s.now();
            s.feedbacks.add(feedback);
            return StubServer.success(true);
        });

        // v: the app's version. "mandatory" when a newer version in the data file is marked so
        // (its prompt), "optional" when only optional ones are newer (the newest one's prompt),
        // "latest" otherwise. A version that is not dotted numbers counts as older than all.
        s.route("GET", "/selfupdate/check", Auth.NONE, call -> {
            String version = call.query("v");
            if (version == null) {
                throw HttpError.badRequest("missing v");
            }
            Entities.AppVersion newest = null;
            Entities.AppVersion mandatory = null;
            for (Entities.AppVersion known : s.versions) {
                if (compareVersions(known.version, version) > 0) {
                    if (newest == null || compareVersions(known.version, newest.version) > 0) {
                        newest = known;
                    }
                    if (known.mandatory && (mandatory == null || compareVersions(known.version, mandatory.version) > 0)) {
                        mandatory = known;
                    }
                }
            }
            if (mandatory != null) {
                return new JSONObject().put("result", "mandatory").put("prompt", mandatory.prompt);
            }
            if (newest != null) {
                return new JSONObject().put("result", "optional").put("prompt", newest.prompt);
            }
            return new JSONObject().put("result", "latest").put("prompt", "");
        });
    }

    /** Dotted numbers compared part by part ("1.10" &gt; "1.9"); other text reads as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
