/*
 * Logs every Activity lifecycle event of one Application through ToyLog.dd. The single instance is
 * created on first use, and registerToApplication moves its registration from any earlier
 * Application to the new one. The finalizer unregisters the held instance and drops it, so the
 * next getInstance builds a fresh instance that is not yet registered. The callbacks only log; the
 * only state is the Application reference.
 */
package com.callalin.core.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

/**
 * Follows the activities of the application in the SDK log.
 */
public class NXPActivityLifecycleCallbackManager implements Application.ActivityLifecycleCallbacks {
    private static NXPActivityLifecycleCallbackManager instance;
    /**
     * The instance is unregistered before the reference is cleared, because once instance is null
     * the registered object can no longer be reached to detach it.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            if (instance != null && instance.application != null) {
                instance.application.unregisterActivityLifecycleCallbacks(instance);
            }
            instance = null;
        }
    };

    /**
     * The Application this instance is registered with, or null before the first
     * registerToApplication; it is compared by identity.
     */
    private Application application;

    private NXPActivityLifecycleCallbackManager() {
    }

    /**
     * The null check is repeated under the class lock so that two threads calling this for the
     * first time build only one instance.
     */
    public static NXPActivityLifecycleCallbackManager getInstance() {
        if (instance == null) {
            synchronized (NXPActivityLifecycleCallbackManager.class) {
                if (instance == null) {
                    instance = new NXPActivityLifecycleCallbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers once per application; registering again with the same application does nothing.
     */
    public synchronized void registerToApplication(@NonNull Application application) {
        if (this.application == application) {
            return;
        }
        // Without this step the earlier Application would keep delivering events to this instance,
        // so events from two Applications would be logged.
        if (this.application != null) {
            this.application.unregisterActivityLifecycleCallbacks(this);
        }
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Each callback logs the event name with the activity's toString and keeps no state.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ToyLog.dd("onActivityCreated. activity : " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ToyLog.dd("onActivityStarted. activity : " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ToyLog.dd("onActivityResumed. activity : " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ToyLog.dd("onActivityPaused. activity : " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ToyLog.dd("onActivityStopped. activity : " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ToyLog.dd("onActivitySaveInstanceState. activity : " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ToyLog.dd("onActivityDestroyed. activity : " + activity);
    }
}
