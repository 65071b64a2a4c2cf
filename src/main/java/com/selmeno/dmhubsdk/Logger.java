/*
 * Static wrapper over android.util.Log that prints only messages at or above a settable level,
 * which defaults to WARN. The ignore methods discard their arguments. logMissingPermission writes
 * a warning and an info hint with the manifest line to add.
 */
package com.selmeno.dmhubsdk;

import android.util.Log;

class Logger {

    static void setLogLevel(int logLevel) {
        Logger.logLevel = logLevel;
    }

    static void verbose(String tag, String message) {
        if (isLoggable(Log.VERBOSE)) {
            android.util.Log.v(tag, message);
        }
    }

    /**
     * Both ignore methods have empty bodies, so anything passed to them is dropped.
     */
    static void ignore(String message) {}

    static void ignoreWithThrowable(String message, Throwable throwable) {}

    static void info(String tag, String message) {
        if (isLoggable(Log.INFO)) {
            android.util.Log.i(tag, message);
        }
    }

    static void info(String tag, String message, Throwable err) {
        if (isLoggable(Log.INFO)) {
            android.util.Log.i(tag, message, err);
        }
    }

    static void warn(String tag, String message) {
        if (isLoggable(Log.WARN)) {
            android.util.Log.w(tag, message);
        }
    }

    static void error(String tag, String message) {
        if (isLoggable(Log.ERROR)) {
            android.util.Log.e(tag, message);
        }
    }

    static void error(String tag, String message, Throwable err) {
        if (isLoggable(Log.ERROR)) {
            android.util.Log.e(tag, message, err);
        }
    }

    static void logMissingPermission(String permission, String helpString) {
        warn("DMHubSDK.Permission", "Package does not have permission " + permission + " - " + helpString);
        info("DMHubSDK.Permission", "You can fix this by adding the following to your AndroidManifest.xml file:\n" +
                "<uses-permission android:name=\"" + permission + "\" />");
    }

    /**
     * The level is compared with the android.util.Log constants. With the default WARN (5), an
     * info message (4) is skipped and an error (6) is printed.
     */
    private static boolean isLoggable(int level) {
        return logLevel <= level;
    }

    private static int logLevel = android.util.Log.WARN;
}
