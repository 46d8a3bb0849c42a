// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// one request as a route sees it (method, path parameters, query, body, the caller) and the
// answers a route can give besides a JSON object.
package stubserver;

import com.sun.net.httpserver.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Call {

    static final Charset UTF8 = Charset.forName("UTF-8");

    final String method;
    final String path;
    final Headers headers;
    final byte[] body;
    final Map<String, String> query;
    /** Values of the {name} segments of the matched route. */
    final Map<String, String> params = new HashMap<String, String>();
    /** The logged-on user, or null when the request carries no session token. */
    Entities.User caller;
    Entities.Session session;
    private JSONObject json;

    Call(String method, String path, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.query = parseQuery(rawQuery);
    }

    String header(String name) {
        String value = headers.getFirst(name);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** The JSON body; an empty object when there is none (Volley sends no body on DELETE). */
    JSONObject body() throws HttpError {
        if (json == null) {
            String text = new String(body, UTF8).trim();
            if (text.isEmpty()) {
                json = new JSONObject();
            } else {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    throw HttpError.badRequest("body is not a JSON object");
                }
            }
        }
        return json;
    }

    /** A string field of the body; 400 when it is missing or not a string. */
    String bodyString(String name) throws HttpError {
        Object value = body().opt(name);
        if (!(value instanceof String)) {
            throw HttpError.badRequest("missing " + name);
        }
        return (String) value;
    }

    String query(String name) {
        return query.get(name);
    }

    long queryLong(String name, long fallback) throws HttpError {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw HttpError.badRequest(name + " is not a number");
        }
    }

    int queryInt(String name, int fallback) throws HttpError {
        long value = queryLong(name, fallback);
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw HttpError.badRequest(name + " out of range");
        }
        return (int) value;
    }

    /** A numeric path parameter; 404 when it is not a number (no such item). */
    long pathLong(String name) throws HttpError {
        try {
            return Long.parseLong(params.get(name));
        } catch (NumberFormatException e) {
            throw HttpError.notFound("no such " + name);
        }
    }

    /** The caller; 401 without a valid session. */
    Entities.User me() throws HttpError {
        if (caller == null) {
            throw HttpError.unauthorized("login required");
        }
        return caller;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // an undecodable pair is left out, as if it had not been sent
            }
        }
        return result;
    }

    /** An answer that is not a JSON object: stored bytes, an HTML page. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] bytes;

        Raw(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
