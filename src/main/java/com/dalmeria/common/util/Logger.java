/*
 * Writes debug-level logcat messages. The one-argument form uses a fixed tag, and the
 * three-argument form appends value to message before logging.
 */
package com.dalmeria.common.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "Installer";

    public static void log(String message) {
        log(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, String value) {
        log(tag, message + value);
    }
}
