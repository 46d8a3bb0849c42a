/*
 * Holds app-wide constants. These include layout and timing values, shared-preference keys and the
 * gallery indicator view ids. There are also enums that pair each constant with a lowercase name
 * string, and the request codes passed with activity results.
 */
package com.pritano.android.base;

import com.pritano.android.R;

public class Constants {

    public final static int Title_Bar_Height = 50;
    
    public final static int REFRESH_MIN_DURATION = 400;
    
    /**
     * 20000 ms, that is 20 seconds.
     */
    public final static int IMAGE_UPLOAD_TIMEOUT_IN_MILLIS = 20000;

    public final static String SHARE_KEY_LAUNCH_COUNT = "launch_count";
    
    public final static String SHARE_KEY_ALIPAY_ACCOUNT = "alipay_account";
    
    /**
     * Eight ids in order, so index i maps to gallery_index_i for i from 0 to 7. A larger index
     * throws ArrayIndexOutOfBoundsException.
     */
    public final static int[] GALLERY_IND = { R.id.gallery_index_0, R.id.gallery_index_1, R.id.gallery_index_2,
            R.id.gallery_index_3, R.id.gallery_index_4, R.id.gallery_index_5, R.id.gallery_index_6, R.id.gallery_index_7 };

    /**
     * getName returns the lowercase string, not the constant's name(). For example, PHOTO gives
     * "photo".
     */
    public enum ImageCategory {
        PHOTO("photo"),
        AVATAR("avatar");

        private String name;

        private ImageCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }        
    }
    
    /**
     * Each type carries the name string it stands for and the string resource used to show it.
     */
    public static enum NotificationType {
        REPLY("reply", R.string.notification_type_reply),
        LIKE("like", R.string.notification_type_like),
        LINK_REQUEST("link_request", R.string.notification_type_link_request),
        LINK_RESPONSE("link_response", R.string.notification_type_link_response);

        private final String name;

        private final int resId;

        public String getName() {
            return name;
        }

        public int getResId() {
            return resId;
        }

        private NotificationType(String name, int resId) {
            this.name = name;
            this.resId = resId;
        }
    }
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; TabBar switches on
     * 117, 118 and 119. The values are all distinct but not in declaration order. A new code needs
     * an unused number, since a switch cannot tell two equal codes apart and Java rejects
     * duplicate case labels.
     */
    public static class RequestCode {
        
        public static final int UPLOAD_PHOTO_CAMERA = 101;

        public static final int UPLOAD_PHOTO_GALLERY = 102;

        public static final int RESULT_CODE_BRANDOFPOST = 113;

        public static final int RESULT_CODE_CHOOSE_BRAND = 114;

        public static final int RESULT_CODE_DRAW_MONEY = 115;

        public static final int RESULT_CODE_SYSTEM_MESSAGE = 116;

        public static final int RESULT_CODE_MYPOST =112;

        public static final int LOGIN_FROM_COMPOSE_TAB = 117;

        public static final int LOGIN_FROM_PROFILE_TAB = 118;

        public static final int COMPOSE_FROM_NAVI_TAB = 119;

        public static final int COMPOSE_TAKE_TAG = 110;

        public static final int LOGIN_FROM_RECOMMEND_POST_FRAGMENT = 120;
        
        public static final int LOGIN_FROM_LATEST_POST_FRAGMENT = 121;

        public static final int RESULT_CODE_COMPOSE_REPLY = 122;
        
        public static final int RESULT_CODE_LOGIN_FROM_NEWESTPOST_COMMENT = 123;

        public static final int SETTING_LOGOUT = 111;

        public static final int CHANGE_AVATAR_CAMERA = 108;

        public static final int CHANGE_AVATAR_GALLERY = 109;

        public static final int SIGNUP_FROM_LOGIN = 124;
        
        public static final int LOGIN_FROM_BRAND_POSTS_LIKE = 125;

        public static final int LOGIN_FROM_BRAND_POSTS_COMMENT = 126;

        public static final int LOGIN_FROM_BRAND_POSTS_NEW_POST = 127;

        public static final int LOGIN_FROM_POST_DETAIL_LIKE = 128;

        public static final int LOGIN_FROM_POST_DETAIL_COMMENT = 129;

        public static final int COMPOSE_FROM_BRAND_POST = 130;

        public static final int VIEW_POST_FROM_NEWEST_LIST = 131;

        public static final int VIEW_POST_FROM_RECOMMEND_LIST = 132;

        public static final int VIEW_POST_FROM_BRAND_POST_LIST = 133;
        
        public static final int VIEW_POST_FROM_MYPOST_LIST = 134;
    }
}
