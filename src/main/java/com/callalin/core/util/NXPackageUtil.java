package com.callalin.core.util;

import android.content.pm.PackageManager;

/**
 * Package queries for the SDK's own tools.
 */
public class NXPackageUtil {
    /**
     * The debug controller app. While it is installed the SDK also writes its log to logcat.
     */
    private static final String TOY_CONTROLLER_PACKAGE_NAME = "com.callalin.toy.controller";

    public static boolean isToyControllerAppInstalled(PackageManager packageManager) {
        if (packageManager == null) {
            return false;
        }

        try {
            packageManager.getPackageInfo(TOY_CONTROLLER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
