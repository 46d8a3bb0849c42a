// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// an answer other than 200, thrown by a route and sent as {"error": message}.
package stubserver;

final class HttpError extends Exception {

    private static final long serialVersionUID = 1L;

    final int status;

    HttpError(int status, String message) {
        super(message);
        this.status = status;
    }

    static HttpError badRequest(String message) {
        return new HttpError(400, message);
    }

    static HttpError unauthorized(String message) {
        return new HttpError(401, message);
    }

    /** 402: a captcha token that was never issued, has expired or was used already. */
    static HttpError captcha() {
        return new HttpError(402, "bad captcha token");
    }

    static HttpError notFound(String message) {
        return new HttpError(404, message);
    }

    static HttpError conflict(String message) {
        return new HttpError(409, message);
    }
}
