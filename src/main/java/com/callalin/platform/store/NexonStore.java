/*
 * Holds process-wide store billing state in static fields and controls its setup. initialize
 * checks for a vendor implementation and a non-empty client ID, validates the context and
 * permissions, records the context, a fresh ticket and the vendor's store type, then starts the
 * vendor's asynchronous IAB setup. Calls that arrive while that setup is outstanding are queued
 * and get the same result through notifyPending; a failure clears the initialized flag so a later
 * call can retry. The finalizer and dispose reset flags so the sequence can start again.
 */
package com.callalin.platform.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Constants;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;
import com.callalin.platform.store.internal.Utility;
import com.callalin.platform.store.internal.Validate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class NexonStore {
    private static final String TAG = NexonStore.class.getName();

    /**
     * Set true as soon as vendor setup starts rather than when it finishes, so isInitialized
     * already reports true while initPending is still set.
     */
    private static Boolean initialized = false;
    private static volatile String ticket;

    private static volatile String marketType;
    private static volatile String clientId;
    private static Context applicationContext;
    private static volatile Executor executor;
    private static final Object LOCK = new Object();
    /**
     * True from the moment vendor setup is started until notifyPending runs; while it is set,
     * further initialize calls are queued in pendingCallbacks instead of being answered at once.
     */
    private static boolean initPending = false;
    private static final List<InitializeCallback> pendingCallbacks = new ArrayList<>();
    private static final String CLIENT_ID_PROPERTY = "com.callalin.platform.store.NexonStoreClientId";

    private static WeakReference<Activity> activityForDebug;

    private static final String TICKET_PREFIX = "ttc.ne1.";
    public static final String USER_TYPE = "toy";

    public static final String MARKET_TYPE_GOOGLE_STORE = "gps";
    public static final String MARKET_TYPE_ONE_STORE = "one";
    public static final String MARKET_TYPE_SAMSUNG_STORE = "sgs";

    public static class Error {
        public final int code;
        public final String message;
        public final String description;

        public Error(int code, String message, String description) {
            this.code = code;
            this.message = message;
            this.description = description;
        }

        public String toString() {
            return "{code:" + this.code + ", message:" + this.message + ", description:" + this.description + "}";
        }
    }

    /**
     * Clears the initialized flag, context, market type, client ID and debug activity reference,
     * so a later initialize call goes through the full setup path again.
     */
    static private NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            NexonStore.initialized = false;
            NexonStore.applicationContext = null;
            NexonStore.marketType = null;
            NexonStore.clientId = null;
            if (NexonStore.activityForDebug != null) {
                NexonStore.activityForDebug.clear();
                NexonStore.activityForDebug = null;
            }
        }
    };

    public interface InitializeCallback {
        void onInitialized(Error e);
    }

    /**
     * initialize StoreSDK. It must be called before use any InAppBilling-function.
     *
     * @param clientId           - ClientID
     * @param applicationContext - Application Context
     * @param callback           - Callback action(receive Error)
     */
    static public synchronized void initialize(final String clientId, final Context applicationContext, final InitializeCallback callback) {
        ToyLog.d("nexon-store initialize called initialized:" + NexonStore.initialized);
        ToyLog.d("nexon-store sdk version: [" + NexonStore.getSdkVersion() + "]");
        // A repeat call reports success without reinitializing. A call made while the first init
        // is still pending receives that init's result once the vendor callback arrives.
        if (NexonStore.initialized) {
            // The first caller's callback is not queued here; it is handed to the vendor callback
            // below, which answers queued callers first and then that first caller.
            if (initPending) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
                return;
            }
            if (callback != null) {
                callback.onInitialized(null);
            }
            return;
        }

        // Both checks below return before any static field changes, so a rejected call leaves the
        // store uninitialized and can simply be repeated.
        final VendorInterface vendorManager = VendorHolder.getInstance().getVendorInterface();
        if (vendorManager == null) {
            if (callback != null) {
                int errorCode = Constants.ErrorCode.StoreLibraryNotFound.getValue();
                String errorMessage = Constants.ErrorCode.StoreLibraryNotFound.getMessage();
                callback.onInitialized(new Error(errorCode, errorMessage, errorMessage));
            }
            return;
        }

        // Example: the meta-data overload passes null when the manifest has no meta-data bundle at
        // all, and that null is rejected here as StoreInitializeFailError.
        if (Utility.isNullOrEmpty(clientId)) {
            if (callback != null) {
                int errorCode = Constants.ErrorCode.StoreInitializeFailError.getValue();
                String errorMessage = Constants.ErrorCode.StoreInitializeFailError.getMessage();
                callback.onInitialized(new Error(errorCode, errorMessage, "There is no client ID. Please set client ID."));
            }
            return;
        }

        NexonStore.setClientId(clientId);
        Validate.notNull(applicationContext, "ApplicationContext");
        Validate.hasInternetPermissions(applicationContext);
        Validate.hasBillingPermission(applicationContext);
        // Keeps the application-level context rather than the one passed in, so an Activity handed
        // in is not held by this static field.
        NexonStore.applicationContext = applicationContext.getApplicationContext();

        // Both flags are set before the vendor call, so any initialize call made before the vendor
        // answers takes the queuing branch above.
        NexonStore.initialized = true;
        initPending = true;

        // Each successful start produces a new ticket made of the fixed prefix followed by a UUID;
        // getTicket has no initialization check and returns null before the first start.
        String uuid = Utility.getUUID();
        setTicket(TICKET_PREFIX + uuid);
        NexonStore.marketType = vendorManager.getStoreType();

        // Both result branches call notifyPending first, so queued callers hear the result before
        // the original callback runs.
        vendorManager.initializeIAB(applicationContext, clientId, new VendorInterface.IABInitCallback() {

            @Override
            public void onSuccess() {
                notifyPending(null);
                if (callback != null) {
                    callback.onInitialized(null);
                }
            }

            @Override
            public void onFailedToRequest(int code, String message) {
                // A failure also resets initialized inside notifyPending; a separate Error object
                // is built for the original callback, so it does not share the instance given to
                // queued callers.
                notifyPending(new Error(code, message, message));
                if (callback != null) {
                    callback.onInitialized(new Error(code, message, message));
                }
            }
        });
    }

    /**
     * initialize StoreSDK. It must be called before use any InAppBilling-function.
     * Using this function must check the value of meta-data 'com.callalin.platform.store.NexonStoreClientId'
     * in AndroidManifest.xml.
     *
     * @param applicationContext - Application Context
     * @param callback           - Callback action(receive Error)
     */
    static public synchronized void initialize(final Context applicationContext, final InitializeCallback callback) {
        // NexonStoreException is unchecked, because loadClientIdFromMetadata declares no throws
        // clause; a meta-data problem is reported through the callback, with the exception message
        // as its description, and is not thrown to the caller.
        String clientId = null;
        try {
            clientId = loadClientIdFromMetadata(applicationContext);
        } catch (NexonStoreException e) {
            ToyLog.e("NexonStoreException e : " + e.getMessage());
            if (callback != null) {
                int errorCode = Constants.ErrorCode.StoreInitializeFailError.getValue();
                String errorMessage = Constants.ErrorCode.StoreInitializeFailError.getMessage();
                callback.onInitialized(new Error(errorCode, errorMessage, e.getMessage()));
            }
            return;
        }

        // This call happens while the class monitor is already held; Java monitors are reentrant,
        // so entering the synchronized overload does not block.
        initialize(clientId, applicationContext, callback);
    }

    private static void notifyPending(Error e) {
        List<InitializeCallback> callbacks;
        // Takes the NexonStore.class monitor that the static synchronized methods use, so clearing
        // the flags cannot interleave with an initialize call that is adding to the queue.
        synchronized (NexonStore.class) {
            if (e != null) {
                NexonStore.initialized = false;
            }
            initPending = false;
            // The queue is copied and cleared under the lock and the callbacks run after the lock
            // is released, so a callback that calls initialize again sees the updated flags; after
            // a failure that means a fresh setup.
            callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
        }
        for (InitializeCallback cb : callbacks) {
            cb.onInitialized(e);
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Billing.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the initialized flag is reset here; the context, client ID, market type and ticket keep
     * their last values until the next initialize call or the finalizer overwrites them.
     */
    public static void dispose() {
        VendorInterface vendorManager = VendorHolder.getInstance().getVendorInterface();
        if (vendorManager != null) {
            vendorManager.dispose();
        }
        NexonStore.initialized = false;
    }

    static public synchronized boolean isInitialized() {
        return NexonStore.initialized;
    }

    static public Context getApplicationContext() {
        Validate.isInitialized();
        return applicationContext;
    }

    public static String getSdkVersion() {
        return "1.3.2";
    }

    public static String getClientId() {
        Validate.isInitialized();
        return NexonStore.clientId;
    }

    public static void setClientId(String clientId) {
        NexonStore.clientId = clientId;
    }

    public static String getTicket() {
        return NexonStore.ticket;
    }

    public static void setTicket(String ticket) {
        NexonStore.ticket = ticket;
    }

    public static String getMarketType() {
        Validate.isInitialized();
        return NexonStore.marketType;
    }

    /**
     * Gets the Executor used by default for all async API's
     *
     * @return an Executor
     */
    public static Executor getExecutor() {
        // Falls back to AsyncTask's shared thread pool on first use; the check and the assignment
        // share LOCK with setExecutor, so a concurrent setter cannot interleave with the null
        // check.
        synchronized (LOCK) {
            if (executor == null) {
                executor = AsyncTask.THREAD_POOL_EXECUTOR;
            }
        }

        return executor;
    }

    /**
     * Sets the Executor to use by default for all async API's.
     *
     * @param executor An Executor to be used by default for all async API's.
     */
    public static void setExecutor(Executor executor) {
        Validate.notNull(executor, "executor");
        synchronized (LOCK) {
            NexonStore.executor = executor;
        }
    }

    /**
     * Drops any earlier reference before storing the new one, so passing null simply clears it;
     * the weak reference keeps the static field from holding a finished Activity in memory.
     */
    public static void setActivityForDebug(@Nullable Activity activity) {
        if (NexonStore.activityForDebug != null) {
            NexonStore.activityForDebug.clear();
            NexonStore.activityForDebug = null;
        }

        if (activity != null) {
            NexonStore.activityForDebug = new WeakReference<>(activity);
        }
    }

    /**
     * Debugging only function.
     *
     * @return activity object
     */
    @Nullable
    public static Activity getActivityForDebug() {
        // Returns null both when nothing was set and when the Activity has since been garbage
        // collected.
        return NexonStore.activityForDebug == null ? null : NexonStore.activityForDebug.get();
    }

    /**
     * Reads the client ID from the application meta-data.
     *
     * @param context the Context
     * @return the client ID
     */
    static String loadClientIdFromMetadata(Context context) {
        // Three outcomes: a non-empty string value is returned; a meta-data bundle that is present
        // but lacks a usable string throws NexonStoreException; a missing package or a missing
        // bundle returns null, which the caller's empty-ID check then rejects.
        String clientId = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                Object value = ai.metaData.get(CLIENT_ID_PROPERTY);
                // A non-string value, such as a number, leaves clientId null and so triggers the
                // exception below.
                if (value instanceof String) {
                    clientId = (String) value;
                }

                if (Utility.isNullOrEmpty(clientId)) {
                    throw new NexonStoreException("Check the 'com.callalin.platform.store.NexonStoreClientId' meta-data in AndroidManifest.xml.");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return clientId;
    }
}
