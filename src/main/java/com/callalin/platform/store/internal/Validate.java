/*
 * Checks arguments and setup before store work. notNull throws NullPointerException. The
 * permission and initialization checks throw the store's own exception, with a message that says
 * how to correct the setup.
 */
package com.callalin.platform.store.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.NexonStoreException;

/**
 * Argument and setup checks. Each throws when its check fails.
 */
public class Validate {
    private static final String BILLING_PERMISSION = "com.android.vending.BILLING";

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    public static void hasInternetPermissions(Context context) {
        hasPermission(context, android.Manifest.permission.INTERNET);
    }

    public static void hasBillingPermission(Context context) {
        hasPermission(context, BILLING_PERMISSION);
    }

    public static void isInitialized() {
        if (!NexonStore.isInitialized()) {
            throw new NexonStoreException("The store has not been initialized. Call NexonStore.initialize first.");
        }
    }

    private static void hasPermission(Context context, String permission) {
        notNull(context, "context");
        // Only an explicit PERMISSION_DENIED throws. A null context has already failed in notNull
        // with a NullPointerException before any permission lookup.
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
            throw new NexonStoreException("No " + permission + " permission granted for the app. Add <uses-permission android:name=\"" + permission + "\" /> to AndroidManifest.xml.");
        }
    }
}
