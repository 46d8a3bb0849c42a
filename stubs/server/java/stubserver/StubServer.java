// Stands in for the app's own server, which can't be had (see ../shared/SERVER.md): a small
// working replacement with in-memory state and real rules, run in-process on a loopback port by
// the tests and the start. This file is the core: lifecycle, routing, the stub's own clock,
// sessions, captcha tokens, passwords, stored files and uploads, side data and the JSON of every
// record, paging, and the editor's featurePost. The paths live in the *Routes files, one per area.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    static final int DEFAULT_LIMIT = 20;
    static final int MAX_LIMIT = 100;
    static final String SESSION_HEADER = "X-Session-Token";
    static final String PERSIST_HEADER = "X-Persist-Token";
    static final String DEFAULT_AVATAR = "avatar-default";
    static final long CAPTCHA_LIFETIME = 10 * 60 * 1000L;
    static final int MIN_NICK = 3;
    static final int MAX_NICK = 10;
    static final int MIN_PASSWORD = 6;
    private static final int HASH_ROUNDS = 1000;

    /** How a route treats the session token. */
    enum Auth {
        /** The token is not looked at. */
        NONE,
        /** Works logged out; a token that is sent must be live (401 otherwise). */
        OPTIONAL,
        /** 401 without a live session. */
        REQUIRED
    }

    /** A route's work: answers a JSONObject, a Call.Raw, or throws HttpError. */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Auth auth;
        final Handler handler;

        Route(String method, String pattern, Auth auth, Handler handler) {
            this.method = method;
            this.parts = split(pattern);
            this.auth = auth;
            this.handler = handler;
        }

        boolean matches(String[] path, Map<String, String> params) {
            if (path.length != parts.length) {
                return false;
            }
            Map<String, String> found = new HashMap<String, String>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    found.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return false;
                }
            }
            params.clear();
            params.putAll(found);
            return true;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private int port;
    private long clockOffset;

    private long nextUserId = 1001;
    private long nextPostId = 1;
    private long nextReplyId = 1;
    private long nextLikeId = 1;
    private long nextPaymentId = 1;

    // State, read and changed by the route files only while they hold this server's lock (every
    // route runs inside it).
    final Map<Long, Entities.User> users = new LinkedHashMap<Long, Entities.User>();
    final Map<Long, Entities.Post> posts = new LinkedHashMap<Long, Entities.Post>();
    final List<Entities.Reply> replies = new ArrayList<Entities.Reply>();
    final List<Entities.Like> likes = new ArrayList<Entities.Like>();
    final List<Entities.Follow> follows = new ArrayList<Entities.Follow>();
    final List<Entities.Payment> payments = new ArrayList<Entities.Payment>();
    final List<Entities.Feedback> feedbacks = new ArrayList<Entities.Feedback>();
    final Map<Long, Entities.Brand> brands = new LinkedHashMap<Long, Entities.Brand>();
    final Map<Long, Entities.BrandModel> models = new LinkedHashMap<Long, Entities.BrandModel>();
    final List<Entities.Poster> posters = new ArrayList<Entities.Poster>();
    final List<Entities.AppVersion> versions = new ArrayList<Entities.AppVersion>();
    final Map<String, Entities.StoredFile> files = new HashMap<String, Entities.StoredFile>();
    private final Map<String, Entities.Session> sessions = new HashMap<String, Entities.Session>();
    private final Map<String, Entities.Persist> persists = new HashMap<String, Entities.Persist>();
    private final Map<String, Long> captchas = new HashMap<String, Long>();
    private final Map<String, Entities.UploadTicket> tickets = new HashMap<String, Entities.UploadTicket>();
    /** Withdrawal limits and the time a withdrawal takes to settle, from the data file. */
    long minimalCents;
    long maximalCents;
    long settleMillis;

    private StubServer() {
    }

    // ------------------------------------------------------------------ public API

    /**
     * A running server on 127.0.0.1 and a free port, loaded with stubs/server/data/catalog.json.
     * The data folder is the system property "stubserver.data" when set, else stubs/server/data
     * under the working directory or one of its parents.
     */
    public static StubServer start() {
        StubServer server = new StubServer();
        File dataDir = locateDataDir();
        try {
            server.http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.port = server.http.getAddress().getPort();
            AccountRoutes.register(server);
            PostRoutes.register(server);
            BrandRoutes.register(server);
            ProfileRoutes.register(server);
            MessageRoutes.register(server);
            PaymentRoutes.register(server);
            server.registerFileRoutes();
            synchronized (server) {
                Catalog.load(server, dataDir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad stub data in " + dataDir, e);
        }
        server.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stubserver");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.http.setExecutor(server.pool);
        server.http.createContext("/", exchange -> server.serve(exchange));
        server.http.start();
        return server;
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:&lt;port&gt;, no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Where the Qiniu stand-in sends files (its "qiniu.upload.url" setting). */
    public String uploadUrl() {
        return baseUrl() + "/storage";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The editor's call: the post enters the featured feed (once; featuring again keeps its place)
     * and, when reward &gt; 0, its owner gets a deposit of that amount for it.
     */
    public synchronized void featurePost(long pid, int reward) {
        Entities.Post post = posts.get(pid);
        if (post == null) {
            throw new IllegalArgumentException("no post " + pid);
        }
        if (reward < 0) {
            throw new IllegalArgumentException("negative reward");
        }
        feature(post, reward, now());
    }

    /** Moves the stub's clock forward: sessions idle out, captcha tokens expire, withdrawals settle. */
    public synchronized void advanceClock(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("the clock only goes forward");
        }
        clockOffset += millis;
    }

    // ------------------------------------------------------------------ routing

    void route(String method, String pattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            URI uri = exchange.getRequestURI();
            Call call = new Call(exchange.getRequestMethod().toUpperCase(Locale.ROOT), uri.getPath(),
                    uri.getRawQuery(), exchange.getRequestHeaders(), body);
            synchronized (this) {
                answer = dispatch(call);
            }
        } catch (HttpError e) {
            status = e.status;
            answer = errorJson(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = errorJson(e.toString());
        }
        byte[] bytes;
        String type;
        if (answer instanceof Call.Raw) {
            Call.Raw raw = (Call.Raw) answer;
            status = raw.status;
            bytes = raw.bytes;
            type = raw.contentType;
        } else {
            bytes = String.valueOf(answer).getBytes(Call.UTF8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // Every answer reflects the state of the moment: nothing is for a cache to keep.
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private Object dispatch(Call call) throws Exception {
        settleWithdrawals();
        String[] path = split(call.path);
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!route.matches(path, call.params)) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(call.method)) {
                continue;
            }
            authenticate(call, route.auth);
            return route.handler.handle(call);
        }
        if (pathKnown) {
            throw new HttpError(405, call.method + " not allowed on " + call.path);
        }
        throw HttpError.notFound("no such path " + call.path);
    }

    private void authenticate(Call call, Auth auth) throws HttpError {
        if (auth == Auth.NONE) {
            return;
        }
        String token = call.header(SESSION_HEADER);
        if (token == null) {
            if (auth == Auth.REQUIRED) {
                throw HttpError.unauthorized("login required");
            }
            return;
        }
        Entities.Session session = liveSession(token);
        Entities.User user = session == null ? null : users.get(session.uid);
        if (user == null) {
            throw HttpError.unauthorized("session expired");
        }
        call.session = session;
        call.caller = user;
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    static JSONObject errorJson(String message) {
        try {
            return new JSONObject().put("error", message == null ? "error" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject success(boolean success) throws JSONException {
        return new JSONObject().put("success", success);
    }

    // ------------------------------------------------------------------ clock, tokens, sessions

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    Entities.Session openSession(long uid, long idleMillis) {
        Entities.Session session = new Entities.Session();
        session.token = newToken();
        session.uid = uid;
        session.idleMillis = idleMillis;
        session.lastUsed = now();
        sessions.put(session.token, session);
        return session;
    }

    /** The session of the token, touched; null when unknown or idle for longer than it may be. */
    Entities.Session liveSession(String token) {
        Entities.Session session = sessions.get(token);
        if (session == null) {
            return null;
        }
        long now = now();
        if (now - session.lastUsed > session.idleMillis) {
            sessions.remove(token);
            return null;
        }
        session.lastUsed = now;
        return session;
    }

    Entities.Persist openPersist(long uid, long idleMillis, long lifetimeMillis) {
        Entities.Persist persist = new Entities.Persist();
        persist.token = newToken();
        persist.uid = uid;
        persist.idleMillis = idleMillis;
        persist.expiresAt = now() + lifetimeMillis;
        persists.put(persist.token, persist);
        return persist;
    }

    /** The persist token's record; null when unknown or past its lifetime. */
    Entities.Persist livePersist(String token) {
        Entities.Persist persist = token == null ? null : persists.get(token);
        if (persist == null) {
            return null;
        }
        if (now() >= persist.expiresAt || !users.containsKey(persist.uid)) {
            persists.remove(token);
            return null;
        }
        return persist;
    }

    /** Ends every session and persist token of the user except the two given (either may be null). */
    void closeSessionsOf(long uid, String keepSession, String keepPersist) {
        for (Iterator<Entities.Session> it = sessions.values().iterator(); it.hasNext();) {
            Entities.Session session = it.next();
            if (session.uid == uid && !session.token.equals(keepSession)) {
                it.remove();
            }
        }
        for (Iterator<Entities.Persist> it = persists.values().iterator(); it.hasNext();) {
            Entities.Persist persist = it.next();
            if (persist.uid == uid && !persist.token.equals(keepPersist)) {
                it.remove();
            }
        }
    }

    String issueCaptcha() {
        String token = newToken();
        captchas.put(token, now() + CAPTCHA_LIFETIME);
        return token;
    }

    /** Uses up a captcha token: 402 when it was never issued, is used or has expired. */
    void useCaptcha(String token) throws HttpError {
        Long expiresAt = token == null ? null : captchas.remove(token);
        if (expiresAt == null || now() >= expiresAt) {
            throw HttpError.captcha();
        }
    }

    // ------------------------------------------------------------------ users and passwords

    /** Why a nickname can't be used ("TooShort", "TooLong", "InvalidChar"), or null. */
    static String nickProblem(String nick) {
        if (nick.length() < MIN_NICK) {
            return "TooShort";
        }
        if (nick.length() > MAX_NICK) {
            return "TooLong";
        }
        for (int i = 0; i < nick.length();) {
            int cp = nick.codePointAt(i);
            if (!Character.isLetterOrDigit(cp) && cp != '_' && cp != '-') {
                return "InvalidChar";
            }
            i += Character.charCount(cp);
        }
        return null;
    }

    /** The user of that nickname, compared without regard to case; null when none. */
    Entities.User userByNick(String nick) {
        for (Entities.User user : users.values()) {
            if (user.nick.equalsIgnoreCase(nick)) {
                return user;
            }
        }
        return null;
    }

    Entities.User createUser(String nick, String password, long created) {
        Entities.User user = new Entities.User();
        user.id = nextUserId++;
        user.nick = nick;
        user.icon = DEFAULT_AVATAR;
        user.created = created;
        setPassword(user, password);
        users.put(user.id, user);
        return user;
    }

    /** Keeps only a salted, iterated SHA-256 of the password. */
    void setPassword(Entities.User user, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        user.salt = salt;
        user.passwordHash = hashPassword(salt, password);
    }

    boolean checkPassword(Entities.User user, String password) {
        return MessageDigest.isEqual(user.passwordHash, hashPassword(user.salt, password));
    }

    private static byte[] hashPassword(byte[] salt, String password) {
        MessageDigest digest = sha("SHA-256");
        digest.update(salt);
        byte[] hash = digest.digest(password.getBytes(Call.UTF8));
        for (int i = 0; i < HASH_ROUNDS; i++) {
            digest.update(salt);
            hash = digest.digest(hash);
        }
        return hash;
    }

    // ------------------------------------------------------------------ files and uploads

    String fileUrl(String key) {
        return baseUrl() + "/files/" + key;
    }

    Entities.StoredFile storeFile(String key, byte[] bytes, long owner, String category) {
        Entities.StoredFile file = new Entities.StoredFile();
        file.key = key;
        file.bytes = bytes;
        file.owner = owner;
        file.category = category;
        file.contentType = contentType(bytes);
        file.sha1 = hex(sha("SHA-1").digest(bytes));
        files.put(key, file);
        return file;
    }

    /** A new key in the category and a token the storage accepts once, for that key. */
    Entities.UploadTicket issueUpload(long uid, String category) {
        byte[] bytes = new byte[6];
        random.nextBytes(bytes);
        Entities.UploadTicket ticket = new Entities.UploadTicket();
        ticket.token = newToken();
        ticket.key = category + "-" + uid + "-" + hex(bytes);
        ticket.category = category;
        ticket.uid = uid;
        tickets.put(ticket.token, ticket);
        return ticket;
    }

    /** True when a stored file is a photo of a post, a hand tag or someone's icon. */
    boolean fileInUse(String key) {
        for (Entities.Post post : posts.values()) {
            if (post.photos.contains(key) || post.handtags.contains(key)) {
                return true;
            }
        }
        for (Entities.User user : users.values()) {
            if (key.equals(user.icon)) {
                return true;
            }
        }
        return false;
    }

    private void registerFileRoutes() {
        // the stored bytes: uploads and the shipped images
        route("GET", "/files/{key}", Auth.NONE, call -> {
            Entities.StoredFile file = files.get(call.params.get("key"));
            if (file == null) {
                throw HttpError.notFound("no such file");
            }
            return new Call.Raw(200, file.contentType, file.bytes);
        });
        // the storage part the Qiniu stand-in sends files to
        route("POST", "/storage", Auth.NONE, call -> {
            String token = call.query("token");
            String key = call.query("key");
            Entities.UploadTicket ticket = token == null ? null : tickets.get(token);
            if (ticket == null || !ticket.key.equals(key)) {
                throw HttpError.unauthorized("bad upload token");
            }
            if (call.body.length == 0) {
                throw HttpError.badRequest("empty file");
            }
            tickets.remove(token);
            Entities.StoredFile file = storeFile(key, call.body, ticket.uid, ticket.category);
            return new JSONObject().put("uid", ticket.uid).put("name", key).put("hash", file.sha1);
        });
    }

    // ------------------------------------------------------------------ posts and their parts

    static final Comparator<Entities.Post> NEWEST_FIRST = new Comparator<Entities.Post>() {
        @Override
        public int compare(Entities.Post a, Entities.Post b) {
            int byTime = Long.compare(b.timestamp, a.timestamp);
            return byTime != 0 ? byTime : Long.compare(b.id, a.id);
        }
    };

    static final Comparator<Entities.Post> FEATURED_FIRST = new Comparator<Entities.Post>() {
        @Override
        public int compare(Entities.Post a, Entities.Post b) {
            int byTime = Long.compare(b.featuredAt, a.featuredAt);
            return byTime != 0 ? byTime : Long.compare(b.id, a.id);
        }
    };

    static final Comparator<Entities.Post> LATEST_REPLY_FIRST = new Comparator<Entities.Post>() {
        @Override
        public int compare(Entities.Post a, Entities.Post b) {
            int byTime = Long.compare(b.lastReply, a.lastReply);
            return byTime != 0 ? byTime : Long.compare(b.id, a.id);
        }
    };

    List<Entities.Post> posts(Predicate<Entities.Post> filter, Comparator<Entities.Post> order) {
        List<Entities.Post> result = new ArrayList<Entities.Post>();
        for (Entities.Post post : posts.values()) {
            if (filter.test(post)) {
                result.add(post);
            }
        }
        Collections.sort(result, order);
        return result;
    }

    /** The post, checked against the owner the client names; 404 when either does not fit. */
    Entities.Post post(long pid, long owner) throws HttpError {
        Entities.Post post = posts.get(pid);
        if (post == null || post.owner != owner) {
            throw HttpError.notFound("no such post");
        }
        return post;
    }

    Entities.Post newPost(long owner, String desc, List<String> photos, List<String> handtags,
            long brandId, String modelInfo, long time) {
        Entities.Post post = new Entities.Post();
        post.id = nextPostId++;
        post.owner = owner;
        post.desc = desc;
        post.photos.addAll(photos);
        post.handtags.addAll(handtags);
        post.brandId = brandId;
        post.modelInfo = modelInfo;
        Entities.BrandModel model = matchModel(brandId, modelInfo);
        post.modelId = model == null ? 0 : model.id;
        post.timestamp = time;
        post.lastReply = time;
        posts.put(post.id, post);
        return post;
    }

    /**
     * The model the text names, compared on letters and digits only and without regard to case
     * ("as100" names "AS-100"): among the brand's models when a brand is given, else among all.
     */
    Entities.BrandModel matchModel(long brandId, String text) {
        String wanted = modelKey(text);
        if (wanted.isEmpty()) {
            return null;
        }
        for (Entities.BrandModel model : models.values()) {
            if ((brandId == 0 || model.brandId == brandId)
                    && (wanted.equals(modelKey(model.model)) || wanted.equals(modelKey(model.name)))) {
                return model;
            }
        }
        return null;
    }

    private static String modelKey(String text) {
        StringBuilder key = new StringBuilder();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c)) {
                    key.append(Character.toLowerCase(c));
                }
            }
        }
        return key.toString();
    }

    Entities.Reply addReply(Entities.Post post, long owner, String desc, long time) {
        Entities.Reply reply = new Entities.Reply();
        reply.id = nextReplyId++;
        reply.pid = post.id;
        reply.puid = post.owner;
        reply.owner = owner;
        reply.desc = desc;
        reply.timestamp = time;
        reply.unread = owner != post.owner;
        replies.add(reply);
        post.lastReply = Math.max(post.lastReply, time);
        return reply;
    }

    Entities.Like likeOf(long pid, long uid) {
        for (Entities.Like like : likes) {
            if (like.pid == pid && like.owner == uid) {
                return like;
            }
        }
        return null;
    }

    /** Likes the post once; a second like by the same user changes nothing. */
    Entities.Like addLike(Entities.Post post, long uid, long time) {
        Entities.Like like = likeOf(post.id, uid);
        if (like == null) {
            like = new Entities.Like();
            like.id = nextLikeId++;
            like.pid = post.id;
            like.puid = post.owner;
            like.owner = uid;
            like.timestamp = time;
            like.unread = uid != post.owner;
            likes.add(like);
        }
        return like;
    }

    /** The post's likes, newest first. */
    List<Entities.Like> likesOf(long pid) {
        List<Entities.Like> result = new ArrayList<Entities.Like>();
        for (Entities.Like like : likes) {
            if (like.pid == pid) {
                result.add(like);
            }
        }
        Collections.sort(result, new Comparator<Entities.Like>() {
            @Override
            public int compare(Entities.Like a, Entities.Like b) {
                int byTime = Long.compare(b.timestamp, a.timestamp);
                return byTime != 0 ? byTime : Long.compare(b.id, a.id);
            }
        });
        return result;
    }

    int replyCount(long pid) {
        int count = 0;
        for (Entities.Reply reply : replies) {
            if (reply.pid == pid) {
                count++;
            }
        }
        return count;
    }

    boolean follows(long follower, long followee) {
        for (Entities.Follow follow : follows) {
            if (follow.follower == follower && follow.followee == followee) {
                return true;
            }
        }
        return false;
    }

    void feature(Entities.Post post, int reward, long time) {
        if (post.featuredAt == 0) {
            post.featuredAt = time;
        }
        if (reward > 0) {
            Entities.Payment payment = newPayment(post.owner, Entities.DEPOSIT, reward * 100L, time);
            payment.postId = post.id;
            payment.owner = post.owner;
            payment.message = true;
            payment.unread = true;
            post.reward += reward;
            post.rewardId = payment.id;
        }
    }

    Entities.Payment newPayment(long uid, String action, long cents, long time) {
        Entities.Payment payment = new Entities.Payment();
        payment.id = nextPaymentId++;
        payment.uid = uid;
        payment.action = action;
        payment.cents = cents;
        payment.timestamp = time;
        payments.add(payment);
        return payment;
    }

    /** A withdrawal is paid out (done) once it has waited settleMillis on the stub's clock. */
    private void settleWithdrawals() {
        long now = now();
        for (Entities.Payment payment : payments) {
            if (Entities.PROCESSING.equals(payment.status) && now - payment.timestamp >= settleMillis) {
                payment.status = Entities.DONE;
                payment.message = true;
                payment.unread = true;
            }
        }
    }

    // ------------------------------------------------------------------ paging

    /**
     * One page of a list already in its order: "after" starts behind the item with that id
     * (nothing when no item has it), "offset" then skips that many, "limit" (20 unless given, at
     * most 100) caps the count.
     */
    <T> List<T> page(Call call, List<T> ordered, ToLongFunction<T> id) throws HttpError {
        int from = 0;
        if (call.query("after") != null) {
            long after = call.queryLong("after", 0);
            from = ordered.size();
            for (int i = 0; i < ordered.size(); i++) {
                if (id.applyAsLong(ordered.get(i)) == after) {
                    from = i + 1;
                    break;
                }
            }
        }
        int offset = call.queryInt("offset", 0);
        int limit = call.queryInt("limit", DEFAULT_LIMIT);
        if (offset < 0 || limit <= 0) {
            throw HttpError.badRequest("bad offset or limit");
        }
        from = (int) Math.min((long) from + offset, ordered.size());
        int to = Math.min(ordered.size(), from + Math.min(limit, MAX_LIMIT));
        return new ArrayList<T>(ordered.subList(from, to));
    }

    /** {activities: [post...]} and the side data of the posts. */
    JSONObject postList(List<Entities.Post> list, Entities.User viewer) throws JSONException {
        JSONArray activities = new JSONArray();
        Side side = new Side(this, viewer);
        for (Entities.Post post : list) {
            activities.put(postJson(post, viewer));
            side.post(post);
        }
        return side.into(new JSONObject().put("activities", activities));
    }

    /** {people: [user...]} and the users' icons. */
    JSONObject userList(List<Long> uids, Entities.User viewer) throws JSONException {
        JSONArray people = new JSONArray();
        Side side = new Side(this, viewer);
        for (long uid : uids) {
            Entities.User user = users.get(uid);
            if (user != null) {
                people.put(userJson(user, viewer));
                side.user(uid);
            }
        }
        return side.into(new JSONObject().put("people", people));
    }

    // ------------------------------------------------------------------ JSON of the records

    /** following: the viewer follows this user; follower: this user follows the viewer. */
    JSONObject userJson(Entities.User user, Entities.User viewer) throws JSONException {
        int postCount = 0;
        int likeCount = 0;
        for (Entities.Post post : posts.values()) {
            if (post.owner == user.id) {
                postCount++;
            }
        }
        for (Entities.Like like : likes) {
            if (like.puid == user.id) {
                likeCount++;
            }
        }
        int followers = 0;
        int following = 0;
        int friends = 0;
        for (Entities.Follow follow : follows) {
            if (follow.followee == user.id) {
                followers++;
                if (follows(user.id, follow.follower)) {
                    friends++;
                }
            }
            if (follow.follower == user.id) {
                following++;
            }
        }
        boolean iFollow = viewer != null && follows(viewer.id, user.id);
        boolean followsMe = viewer != null && follows(user.id, viewer.id);
        return new JSONObject()
                .put("id", user.id)
                .put("nickname", user.nick)
                .put("icon", user.icon)
                .put("following", iFollow)
                .put("follower", followsMe)
                .put("friend", iFollow && followsMe)
                .put("introduction", user.introduction)
                .put("time_created", user.created)
                .put("following_count", following)
                .put("follower_count", followers)
                .put("friend_count", friends)
                .put("post_count", postCount)
                .put("like_count", likeCount);
    }

    /** liked: the viewer likes it (false logged out). */
    JSONObject postJson(Entities.Post post, Entities.User viewer) throws JSONException {
        Entities.BrandModel model = models.get(post.modelId);
        JSONObject json = new JSONObject()
                .put("id", post.id)
                .put("owner", post.owner)
                .put("desc", post.desc)
                .put("photos", new JSONArray(post.photos))
                .put("handtags", new JSONArray(post.handtags))
                .put("reply_count", replyCount(post.id))
                .put("like_count", likesOf(post.id).size())
                .put("timestamp", post.timestamp)
                .put("liked", viewer != null && likeOf(post.id, viewer.id) != null)
                .put("reward", post.reward);
        if (post.modelInfo != null) {
            json.put("modelInfo", post.modelInfo);
        }
        if (model != null) {
            json.put("modelid", model.id).put("model", model.model);
        }
        if (post.brandId != 0) {
            json.put("brandid", post.brandId);
        }
        if (post.rewardId != 0) {
            json.put("rewardid", post.rewardId);
        }
        return json;
    }

    JSONObject replyJson(Entities.Reply reply) throws JSONException {
        return new JSONObject()
                .put("id", reply.id)
                .put("pid", reply.pid)
                .put("puid", reply.puid)
                .put("owner", reply.owner)
                .put("desc", reply.desc)
                .put("timestamp", reply.timestamp)
                .put("unread", reply.unread);
    }

    JSONObject likeJson(Entities.Like like) throws JSONException {
        return new JSONObject()
                .put("id", like.id)
                .put("pid", like.pid)
                .put("puid", like.puid)
                .put("owner", like.owner)
                .put("timestamp", like.timestamp)
                .put("unread", like.unread);
    }

    /** Deposits carry no status (the client reads any status on a deposit as cancelled). */
    JSONObject paymentJson(Entities.Payment payment) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", payment.id)
                .put("uid", payment.uid)
                .put("action", payment.action)
                .put("amount", payment.cents / 100.0)
                .put("timestamp", payment.timestamp)
                .put("unread", payment.unread);
        if (payment.status != null) {
            json.put("status", payment.status);
        }
        if (payment.postId != 0) {
            json.put("postid", payment.postId).put("owner", payment.owner);
        }
        if (Entities.WITHDRAW.equals(payment.action)) {
            json.put("alipay", payment.alipay).put("name", payment.name);
        }
        return json;
    }

    JSONObject brandJson(Entities.Brand brand) throws JSONException {
        int modelCount = 0;
        int postCount = 0;
        for (Entities.BrandModel model : models.values()) {
            if (model.brandId == brand.id) {
                modelCount++;
            }
        }
        for (Entities.Post post : posts.values()) {
            if (post.brandId == brand.id) {
                postCount++;
            }
        }
        return new JSONObject()
                .put("id", brand.id)
                .put("name", brand.name)
                .put("type", "brand")
                .put("alias", new JSONArray(brand.alias))
                .put("initials", new JSONArray(brand.initials))
                .put("featured", brand.featured)
                .put("feature_pos", brand.featurePos)
                .put("logo", brand.logo)
                .put("logo_thumb", brand.logoThumb)
                .put("model_count", modelCount)
                .put("post_count", postCount)
                .put("commodity_count", brand.commodityCount)
                .put("displayName", brand.displayName)
                .put("searchKey", new JSONArray(brand.searchKey));
    }

    JSONObject modelJson(Entities.BrandModel model) throws JSONException {
        int postCount = 0;
        for (Entities.Post post : posts.values()) {
            if (post.modelId == model.id) {
                postCount++;
            }
        }
        return new JSONObject()
                .put("id", model.id)
                .put("brandid", model.brandId)
                .put("model", model.model)
                .put("name", model.name)
                .put("commodity_count", model.commodityCount)
                .put("post_count", postCount)
                .put("type", "model");
    }

    JSONObject posterJson(Entities.Poster poster) throws JSONException {
        return new JSONObject()
                .put("id", poster.id)
                .put("image", poster.image)
                .put("url", poster.url)
                .put("title", poster.title)
                .put("type", "poster");
    }

    /** One stored size: every type names the key, so each URL is url_base + key. */
    JSONObject photoJson(String key) throws JSONException {
        return new JSONObject()
                .put("url_base", baseUrl() + "/files/")
                .put("raw", key)
                .put("display", key)
                .put("display_large", key)
                .put("thumb", key)
                .put("avatar", key)
                .put("square", key);
    }

    // ------------------------------------------------------------------ helpers

    private static File locateDataDir() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null) {
            return new File(configured);
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (; dir != null; dir = dir.getParentFile()) {
            File data = new File(dir, "stubs/server/data");
            if (new File(data, "catalog.json").isFile()) {
                return data;
            }
        }
        throw new IllegalStateException("stubs/server/data/catalog.json not found above "
                + System.getProperty("user.dir") + " (set -Dstubserver.data)");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String contentType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (bytes.length > 2 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    private static MessageDigest sha(String name) {
        try {
            return MessageDigest.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
