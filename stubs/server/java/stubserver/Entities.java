// Part of the stub server that stands in for the app's server (see ../shared/SERVER.md):
// the in-memory records it keeps. Fields are read and written by StubServer and the route files
// while they hold the server's lock.
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class Entities {

    private Entities() {
    }

    static final class User {
        long id;
        String nick;
        byte[] salt;
        byte[] passwordHash;
        String introduction = "";
        String icon;
        long created;
    }

    static final class Post {
        long id;
        long owner;
        String desc;
        final List<String> photos = new ArrayList<String>();
        final List<String> handtags = new ArrayList<String>();
        long brandId;
        long modelId;
        String modelInfo;
        long timestamp;
        /** Time of the latest reply, or the post's own time while it has none (sort=reply). */
        long lastReply;
        /** When an editor featured it; 0 while not featured. */
        long featuredAt;
        int reward;
        long rewardId;
    }

    static final class Reply {
        long id;
        long pid;
        long puid;
        long owner;
        String desc;
        long timestamp;
        /** Unread by the post's owner (replies on one's own post are never unread). */
        boolean unread;
    }

    static final class Like {
        long id;
        long pid;
        long puid;
        long owner;
        long timestamp;
        boolean unread;
    }

    static final class Follow {
        long follower;
        long followee;
        long timestamp;
    }

    static final String DEPOSIT = "deposit";
    static final String WITHDRAW = "withdraw";
    static final String PROCESSING = "processing";
    static final String DONE = "done";

    static final class Payment {
        long id;
        long uid;
        String action;
        /** Withdrawals only: processing, then done. Deposits carry none. */
        String status;
        long cents;
        long postId;
        long owner;
        String alipay = "";
        String name = "";
        long timestamp;
        /** Shown among the payment messages: deposits, and withdrawals once settled. */
        boolean message;
        boolean unread;
    }

    static final class Brand {
        long id;
        String name;
        String displayName;
        final List<String> alias = new ArrayList<String>();
        final List<String> initials = new ArrayList<String>();
        final List<String> searchKey = new ArrayList<String>();
        boolean featured;
        int featurePos;
        String logo;
        String logoThumb;
        int commodityCount;
    }

    static final class BrandModel {
        long id;
        long brandId;
        String model;
        String name;
        int commodityCount;
    }

    static final class Poster {
        long id;
        String inventory;
        String image;
        String url;
        String title;
        String text;
    }

    static final class AppVersion {
        String version;
        String prompt;
        boolean mandatory;
    }

    static final class StoredFile {
        String key;
        byte[] bytes;
        String contentType;
        /** Uploader's uid; 0 for the files shipped in stubs/server/data/files. */
        long owner;
        String category;
        String sha1;
    }

    static final class Session {
        String token;
        long uid;
        long idleMillis;
        long lastUsed;
        /** The persist token given with it (at login) or that opened it (refresh); null when none. */
        String persist;
    }

    static final class Persist {
        String token;
        long uid;
        /** Idle time of the sessions a refresh opens. */
        long idleMillis;
        long expiresAt;
    }

    static final class UploadTicket {
        String token;
        String key;
        String category;
        long uid;
    }

    static final class Feedback {
        long uid;
        String client;
        String text;
        long timestamp;
    }
}
