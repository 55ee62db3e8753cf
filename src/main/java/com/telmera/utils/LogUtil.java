package com.telmera.utils;

import android.util.Log;

/**
 * android.util.Log behind the app's debug flag: d, i and w are written only in debug builds,
 * e always.
 */
public class LogUtil {

    private static boolean sDebug = false;

    public static void setBuildConfigDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String message) {
        if (sDebug) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (sDebug) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (sDebug) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
