package com.callalin.core.android;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

import com.callalin.core.preference.NXPToyApplicationPreferences;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

/**
 * Holds the Application the SDK runs in. onCreate(Application) sets the SDK up.
 */
public class NXPApplicationManager implements NXPContextInterface {
    private static NXPApplicationManager instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private Application application;

    private NXPApplicationManager() {
    }

    public static NXPApplicationManager getInstance() {
        if (instance == null) {
            synchronized (NXPApplicationManager.class) {
                if (instance == null) {
                    instance = new NXPApplicationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the SDK up in this application: the stored application config, the config manager, the
     * common preferences of the configured service and the session store, in that order, since each
     * reads what the one before it set. The config's client id and the app's id (its package name)
     * are stored in the common preferences. Then the application lifecycle callbacks run.
     */
    public void onCreate(@NonNull Application application) {
        ToyLog.d("onCreate(Application). application : " + application);
        this.application = application;

        NXPToyApplicationPreferences.getInstance().initialize(application);
        NXPApplicationConfigManager.getInstance().initialize(this);
        NXToyCommonPreferenceController.getInstance().initialize(application);
        NXToyCommonPreferenceController.getInstance().setServiceClientId(NXPApplicationConfigManager.getInstance().getClientId());
        NXToyCommonPreferenceController.getInstance().setAppId(application.getPackageName());
        NXToySessionManager.getInstance().initialize(application);

        NXPApplicationLifeCycleManager.getInstance().onCreate(application);
    }

    public Application getApplication() {
        return application;
    }

    /**
     * Null until onCreate has run.
     */
    @Override
    public Context getApplicationContext() {
        return application == null ? null : application.getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public Context getBaseContext() {
        return application == null ? null : application.getBaseContext();
    }
}
