/*
 * Picks the build's environment. A static block that runs when the class is first used then sets
 * the server host, port, cache switch and log level for that environment. Because environment is a
 * final PRODUCTION constant, only the first branch runs unless that line changes.
 */
package com.pritano.android.base;

import android.util.Log;

import com.nostra13.universalimageloader.utils.L;

public class Config {

    enum ENVIRONMENT {
        PRODUCTION, STAGING, TESTING
    }

    public static final ENVIRONMENT environment = ENVIRONMENT.PRODUCTION;

    public static String DEFAULT_HOST;

    public static int DEFAULT_PORT;

    public static int LOG_LEVEL;

    public static class Cache {

        public static final long EXPIRED = 1471228928;

        public static final long HIT_BUT_REFRESHED = 500;

        public static boolean ON = true;
    }

    static {
        if (environment == ENVIRONMENT.PRODUCTION) {
            // Silences the image loader library's own logging in production.
            L.disableLogging();
            
            DEFAULT_HOST = "www.app-service.example";
            DEFAULT_PORT = 8192;

            Cache.ON = true;
            // Clog reads this once when it loads, so only error logs pass in production.
            LOG_LEVEL = Log.ERROR;
        } else if (environment == ENVIRONMENT.STAGING) {
            DEFAULT_HOST = "staging.app-service.example";
            DEFAULT_PORT = 8192;

            Cache.ON = true;
            LOG_LEVEL = Log.DEBUG;
        } else if (environment == ENVIRONMENT.TESTING) {
            DEFAULT_HOST = "testing.dev-host.example";
            DEFAULT_PORT = 8192;

            Cache.ON = true;
            LOG_LEVEL = Log.DEBUG;
        }
    }
}
