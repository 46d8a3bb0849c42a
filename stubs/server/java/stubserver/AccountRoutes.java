// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// accounts and sessions (captcha, nickname availability, signup, login, session refresh,
// password change) and upload authorization (the storage itself is in StubServer).
package stubserver;

import stubserver.StubServer.Auth;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(final StubServer s) {
        // The app sends the captcha text "" with the token: only the token is checked (single
        // use, 10 minutes on the stub clock), so no challenge text is handed out.
        s.route("GET", "/captcha", Auth.NONE, call ->
                new JSONObject().put("token", s.issueCaptcha()).put("captcha", ""));

        s.route("GET", "/accounts/availability", Auth.NONE, call -> {
            String nick = call.query("nick");
            if (nick == null) {
                throw HttpError.badRequest("missing nick");
            }
            String reason = StubServer.nickProblem(nick);
            if (reason == null && s.userByNick(nick) != null) {
                reason = "Occupied";
            }
            JSONObject answer = new JSONObject().put("available", reason == null);
            if (reason != null) {
                answer.put("reason", reason);
            }
            return answer;
        });

        // 400 malformed, bad nickname or short password; 402 captcha; 409 nickname taken
        s.route("POST", "/accounts/users", Auth.NONE, call -> {
            String nick = call.bodyString("nick");
            String password = call.bodyString("password");
            String token = call.bodyString("token");
            s.useCaptcha(token);
            if (StubServer.nickProblem(nick) != null) {
                throw HttpError.badRequest("invalid nickname");
            }
            if (password.length() < StubServer.MIN_PASSWORD) {
                throw HttpError.badRequest("password too short");
            }
            if (s.userByNick(nick) != null) {
                throw HttpError.conflict("nickname taken");
            }
            Entities.User user = s.createUser(nick, password, s.now());
            return new JSONObject().put("uid", user.id);
        });

        // 400 malformed; 402 captcha; 401 wrong name or password. The session idles out after
        // "idle" seconds unused; the persist token lives "persist" seconds (none when 0).
        s.route("POST", "/auth/sessions", Auth.NONE, call -> {
            String nick = call.bodyString("nick");
            String password = call.bodyString("password");
            String token = call.bodyString("token");
            long idle = call.queryLong("idle", 3600);
            long persist = call.queryLong("persist", 0);
            if (idle <= 0 || persist < 0) {
                throw HttpError.badRequest("bad idle or persist");
            }
            s.useCaptcha(token);
            Entities.User user = s.userByNick(nick);
            if (user == null || !s.checkPassword(user, password)) {
                throw HttpError.unauthorized("wrong name or password");
            }
            Entities.Session session = s.openSession(user.id, idle * 1000);
            JSONObject answer = new JSONObject()
                    .put("uid", user.id)
                    .put("sessionToken", session.token);
            if (persist > 0) {
                session.persist = s.openPersist(user.id, idle * 1000, persist * 1000).token;
                answer.put("persistToken", session.persist);
            }
            return answer;
        });

        // A new session for a live persist token. The persist token stays the same, so requests
        // that were refused together can all refresh with it.
        s.route("POST", "/auth/sessions/refresh", Auth.NONE, call -> {
            Entities.Persist persist = s.livePersist(call.header(StubServer.PERSIST_HEADER));
            if (persist == null) {
                throw HttpError.unauthorized("persist token unknown or expired");
            }
            Entities.Session session = s.openSession(persist.uid, persist.idleMillis);
            session.persist = persist.token;
            return new JSONObject()
                    .put("sessionToken", session.token)
                    .put("persistToken", persist.token);
        });

        // 401 without a session or with a wrong old password; 402 captcha; 400 short new one.
        // Every other session and persist token of the user ends: the caller keeps its session and
        // the persist token that came with it, so its session can still be refreshed.
        s.route("PUT", "/accounts/passwords", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            String oldPassword = call.bodyString("oldPassword");
            String newPassword = call.bodyString("newPassword");
            String token = call.bodyString("token");
            s.useCaptcha(token);
            if (!s.checkPassword(me, oldPassword)) {
                throw HttpError.unauthorized("wrong password");
            }
            if (newPassword.length() < StubServer.MIN_PASSWORD) {
                throw HttpError.badRequest("password too short");
            }
            s.setPassword(me, newPassword);
            s.closeSessionsOf(me.id, call.session.token, call.session.persist);
            return StubServer.success(true);
        });

        s.route("GET", "/api/upload/{cat}/authorize", Auth.REQUIRED, call -> {
            Entities.UploadTicket ticket = s.issueUpload(call.me().id, category(call));
            return new JSONObject().put("key", ticket.key).put("token", ticket.token);
        });

        // Deletes the caller's own uploads of that category that no post or icon uses. Volley
        // sends no body with DELETE: then there is nothing to delete.
        s.route("DELETE", "/api/upload/{cat}/authorize", Auth.REQUIRED, call -> {
            Entities.User me = call.me();
            String category = category(call);
            JSONArray keys = call.body().optJSONArray("photos");
            for (int i = 0; keys != null && i < keys.length(); i++) {
                String key = keys.optString(i);
                Entities.StoredFile file = s.files.get(key);
                if (file != null && file.owner == me.id && category.equals(file.category) && !s.fileInUse(key)) {
                    s.files.remove(key);
                }
            }
            return StubServer.success(true);
        });
    }

    private static String category(Call call) throws HttpError {
        String category = call.params.get("cat");
        if (!"photo".equals(category) && !"avatar".equals(category)) {
            throw HttpError.notFound("no such upload category");
        }
        return category;
    }
}
