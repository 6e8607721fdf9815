package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's logcat output under one tag. A debuggable application gets every level, any other
 * application only warnings and errors.
 */
class NxLogcat {
    private static final String TAG = "NexonAnalytics";

    private static int logcatLevel = Log.WARN;

    /**
     * Sets the lowest level printed from the application's debuggable flag.
     */
    static void initLogcatLevel(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        logcatLevel = debuggable ? Log.VERBOSE : Log.WARN;
    }

    static void d(String message) {
        print(Log.DEBUG, message);
    }

    static void i(String message) {
        print(Log.INFO, message);
    }

    static void w(String message) {
        print(Log.WARN, message);
    }

    static void e(String message) {
        print(Log.ERROR, message);
    }

    private static void print(int level, String message) {
        if (level >= logcatLevel) {
            Log.println(level, TAG, String.valueOf(message));
        }
    }
}
