package com.callalin.core.android;

import android.app.Application;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lets SDK parts run code when the SDK is set up in an application. There is no finalizer: parts
 * add their callbacks once, when their class is loaded, and those must outlive an SDK reset.
 */
public class NXPApplicationLifeCycleManager {

    public interface ApplicationLifecycleCallbacks {
        void onCreate(Application application);
    }

    private static NXPApplicationLifeCycleManager instance;

    private final List<ApplicationLifecycleCallbacks> callbacksList = new CopyOnWriteArrayList<>();

    private NXPApplicationLifeCycleManager() {
    }

    public static NXPApplicationLifeCycleManager getInstance() {
        if (instance == null) {
            synchronized (NXPApplicationLifeCycleManager.class) {
                if (instance == null) {
                    instance = new NXPApplicationLifeCycleManager();
                }
            }
        }
        return instance;
    }

    public void addApplicationLifecycleCallbacks(@NonNull ApplicationLifecycleCallbacks callbacks) {
        callbacksList.add(callbacks);
    }

    /**
     * Called by NXPApplicationManager.onCreate; runs each callback in the order added.
     */
    void onCreate(Application application) {
        for (ApplicationLifecycleCallbacks callbacks : callbacksList) {
            callbacks.onCreate(application);
        }
    }
}
