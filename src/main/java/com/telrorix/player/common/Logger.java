/*
 * Forwards each call straight to android.util.Log at the matching level: d to debug, w to warn, e
 * to error, each with an optional throwable whose stack trace is logged too.
 */
package com.telrorix.player.common;

import android.util.Log;

/**
 * The player's log.
 */
public final class Logger {

    /**
     * Never instantiated; every member is static.
     */
    private Logger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
