package com.callalin.core.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.callalin.core.preference.NXPToyApplicationPreferences;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToyApplicationInfoUtil;
import com.callalin.platform.NXPFinalizer;

import java.util.regex.Matcher;

/**
 * Holds the application config the SDK runs with: the one stored through
 * NXPToyApplicationPreferences if there is one, else the config the manifest declares.
 */
public class NXPApplicationConfigManager {
    /**
     * The one server setting. When this system property is set (e.g. "http://127.0.0.1:8080"), it
     * replaces the scheme, host and port of every server URL; the paths are kept.
     */
    public static final String SERVER_SETTING = "callalin.server";

    private static NXPApplicationConfigManager instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXPContextInterface contextInterface;
    private NXPApplicationConfigInterface applicationConfig;

    private NXPApplicationConfigManager() {
    }

    public static NXPApplicationConfigManager getInstance() {
        if (instance == null) {
            synchronized (NXPApplicationConfigManager.class) {
                if (instance == null) {
                    instance = new NXPApplicationConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param checkInitialized when true, throws IllegalStateException if initialize has not run yet.
     */
    public static NXPApplicationConfigManager getInstance(boolean checkInitialized) {
        NXPApplicationConfigManager manager = getInstance();
        if (checkInitialized && manager.applicationConfig == null) {
            throw new IllegalStateException("NXPApplicationConfigManager is not initialized.");
        }
        return manager;
    }

    /**
     * NXPToyApplicationPreferences must be initialized first, so that a stored config is found.
     */
    public void initialize(@NonNull NXPApplicationManager applicationManager) {
        contextInterface = applicationManager;

        NXPApplicationConfigInterface storedConfig = NXPToyApplicationPreferences.getInstance().getApplicationConfig();
        if (storedConfig != null) {
            applicationConfig = storedConfig;
        } else {
            applicationConfig = new NXPDefaultApplicationConfig(applicationManager);
        }
        ToyLog.d("Application config initialized. config : " + applicationConfig.getClass().getName());
    }

    @NonNull
    public String getServiceId() {
        return applicationConfig.getServiceId();
    }

    @NonNull
    public String getClientId() {
        return applicationConfig.getClientId();
    }

    public String getAnalyticsServiceID() {
        return NXToyApplicationInfoUtil.getAnalyticsServiceID(getContext());
    }

    public String getAnalyticsRegionHost() {
        return NXToyApplicationInfoUtil.getAnalyticsRegionHost(getContext());
    }

    public boolean isSupportSnsConnectWithGuest() {
        return NXToyApplicationInfoUtil.canSnsConnectWithGuest(getContext());
    }

    /**
     * The config's URL for the server type, with the server setting applied when it is set.
     */
    @NonNull
    public NXPApplicationConfigInterface.ServerURL getServerURL(@NonNull NXPApplicationConfigInterface.ServerType serverType) {
        NXPApplicationConfigInterface.ServerURL serverURL = applicationConfig.getServerURL(serverType);

        String server = System.getProperty(SERVER_SETTING);
        if (NXStringUtil.isNull(server)) {
            return serverURL;
        }
        String url = serverURL.getUrl().replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
        return new NXPApplicationConfigInterface.ServerURL(url);
    }

    private Context getContext() {
        return contextInterface.getApplicationContext();
    }
}
