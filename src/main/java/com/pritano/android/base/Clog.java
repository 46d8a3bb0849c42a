/*
 * Wraps android.util.Log in static methods. Each level flag is fixed once from Config.LOG_LEVEL
 * when the class loads. Messages are prefixed with the calling class's simple name, method and
 * line, read from the current stack trace. Overloads without a tag use that simple class name as
 * the tag.
 */
package com.pritano.android.base;

import android.annotation.SuppressLint;
import android.util.Log;

public class Clog {

    private static final String DEFAULT_TAG = "CUP";

    /**
     * Index of the caller's frame in Thread.getStackTrace(). It assumes exactly one public Clog
     * method sits between the caller and buildLog or formatMsg. Adding another wrapper layer would
     * report the wrong frame.
     */
    private static final int STACK_TRACE_DEPTH = 4;

    /**
     * Log priorities rise from VERBOSE (2) to ERROR (6). With LOG_LEVEL at ERROR, only this flag
     * is true and every other level is dropped.
     */
    private static final boolean ERROR = Config.LOG_LEVEL <= Log.ERROR;

    private static final boolean WARN = Config.LOG_LEVEL <= Log.WARN;

    private static final boolean INFO = Config.LOG_LEVEL <= Log.INFO;

    private static final boolean DEBUG = Config.LOG_LEVEL <= Log.DEBUG;

    private static final boolean VERBOSE = Config.LOG_LEVEL <= Log.VERBOSE;

    /**
     * What you get is 'tag' is default as 'CUP' and message is like
     * "TabBar.onCreate():29 - MobclickAgent appKey is null or empty, please check!".
     * 
     * @param message
     *            log info.
     */
    @Deprecated
    public static void p(String message) {
        // Logs at debug level whatever LOG_LEVEL is, under the fixed default tag rather than the
        // class name.
        Log.d(DEFAULT_TAG, buildLog(message).message);
    }

    /**
     * Took the advantage of built in log lib, only when the statement runs, it will print stack trace.
     */
    public static void v(String tag, String message) {
        if (VERBOSE)
            Log.v(tag, buildLog(message).message);
    }

    public static void v(String message) {
        if (VERBOSE) {
            CupLog cupLog = buildLog(message);
            Log.v(cupLog.tag, cupLog.message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG)
            Log.d(tag, buildLog(message).message);
    }

    /**
     * The level check comes before buildLog, so a disabled level never pays for the stack walk and
     * String.format.
     */
    public static void d(String message) {
        if (DEBUG) {
            CupLog cupLog = buildLog(message);
            Log.d(cupLog.tag, cupLog.message);
        }
    }

    @Deprecated
    public static void d(String tag, Class<?> clazz, String message) {
        if (DEBUG)
            Log.d(tag, formatMsg(message));
    }

    public static void i(String tag, String message) {
        if (INFO)
            Log.i(tag, buildLog(message).message);
    }

    public static void i(String message) {
        if (INFO) {
            CupLog cupLog = buildLog(message);
            Log.i(cupLog.tag, cupLog.message);
        }
    }

    public static void i(String tag, Class<?> clazz, String message) {
        if (INFO)
            Log.i(tag, formatMsg(message));
    }

    public static void w(String tag, String message) {
        if (WARN)
            Log.w(tag, buildLog(message).message);
    }

    public static void w(String message) {
        if (WARN) {
            CupLog cupLog = buildLog(message);
            Log.w(cupLog.tag, cupLog.message);
        }
    }

    @Deprecated
    public static void w(String tag, Class<?> clazz, String message) {
        if (WARN)
            Log.w(tag, formatMsg(message));
    }

    public static void e(String tag, String message) {
        if (ERROR)
            Log.e(tag, buildLog(message).message);
    }

    public static void e(String message) {
        if (ERROR) {
            CupLog cupLog = buildLog(message);
            Log.e(cupLog.tag, cupLog.message);
        }
    }

    @Deprecated
    public static void e(String tag, Class<?> clazz, String message) {
        if (ERROR)
            Log.e(tag, formatMsg(message));
    }

    @SuppressLint("DefaultLocale")
    @Deprecated
    private static String formatMsg(String msg) {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[STACK_TRACE_DEPTH];

        String fullClassName = caller.getClassName();
        // lastIndexOf gives -1 for a class with no package, so the substring starts at 0 and keeps
        // the whole name. "com.pritano.android.TabBar" becomes "TabBar".
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();

        return String.format("%s.%s():%d - %s", className, methodName, lineNumber, msg);
    }

    @SuppressLint("DefaultLocale")
    private static CupLog buildLog(String msg) {
        StackTraceElement caller = Thread.currentThread().getStackTrace()[STACK_TRACE_DEPTH];

        String fullClassName = caller.getClassName();
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        String message = String.format("%s.%s():%d - %s", className, methodName, lineNumber, msg);
        // The simple class name doubles as the tag for the overloads that take none.
        return new CupLog(className, message);
    }

    /**
     * Holds the tag and formatted message built by buildLog, so one stack walk serves both.
     */
    static class CupLog {
        String tag;

        String message;

        CupLog(String tag, String message) {
            this.tag = tag;
            this.message = message;
        }
    }
}
