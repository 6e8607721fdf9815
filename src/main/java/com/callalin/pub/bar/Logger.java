/*
 * Sends the patcher's info, warning, error and debug messages to the Android log, all under one
 * shared tag.
 */
package com.callalin.pub.bar;

import android.util.Log;

/**
 * The patcher's own log output, under one tag.
 */
final class Logger {
    private static final String TAG = "NXPatcher";

    static void info(String msg) {
        Log.i(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }

    static void error(String msg) {
        Log.e(TAG, msg);
    }

    static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
