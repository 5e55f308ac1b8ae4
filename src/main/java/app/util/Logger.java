package app.util;

import android.util.Log;

import platform.client.common.util.AppLog;

/**
 * The app's logging calls: each writes to the Android log and to the app's own log (AppLog).
 */
public class Logger {

    /**
     * log is an alias for the debug level.
     */
    public static void log(String tag, String message) {
        d(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
        AppLog.add("D", tag, message);
    }

    public static void d(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
        // AppLog gets the throwable only as text after a colon, while Log also receives its stack
        // trace.
        AppLog.add("D", tag, message + ": " + e);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        AppLog.add("I", tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
        AppLog.add("E", tag, message + ": " + e);
    }

    public static void e(Throwable e) {
        AppLog.error(e);
    }
}
