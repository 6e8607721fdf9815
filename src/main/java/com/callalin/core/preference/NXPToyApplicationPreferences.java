package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

/**
 * Manage preferences related to application
 */
public class NXPToyApplicationPreferences {
    private static NXPToyApplicationPreferences instance;
    private static final String PREF_NAME = "nxp_toy_application_pref";
    private static final String KEY_APPLICATION_CONFIG_INFO = "nxp_application_config_info";

    private SharedPreferences preference;

    /**
     * Lazy singleton; initialize() must be called on it before any stored value is read or
     * written.
     */
    public static NXPToyApplicationPreferences getInstance() {
        if (instance == null) {
            synchronized (NXPToyApplicationPreferences.class) {
                if (instance == null) {
                    instance = new NXPToyApplicationPreferences();
                }
            }
        }

        return instance;
    }

    private NXPToyApplicationPreferences() {}

    /**
     * Initialize NXPToyApplicationPreferences to use.
     */
    public void initialize(Context context) {
        // Until this runs, preference is null and every get, set and remove here does nothing; 0
        // is Context.MODE_PRIVATE.
        preference = context.getSharedPreferences(PREF_NAME, 0);
    }

    /**
     * Returns stored NXPApplicationConfig object.
     * @return NXPApplicationConfig object stored on preferences, null if no stored config exists.
     */
    @Nullable
    public NXPApplicationConfigInterface getApplicationConfig() {
        NXPApplicationConfigInterface appConfig = null;

        if (preference != null) {
            String appConfigInfoString = preference.getString(KEY_APPLICATION_CONFIG_INFO, null);

            if (!NXStringUtil.isNull(appConfigInfoString)) {
                NXPApplicationConfigInfo appConfigInfo = null;
                try {
                    appConfigInfo = NXJsonUtil.fromObject(appConfigInfoString, NXPApplicationConfigInfo.class);
                } catch (Exception e) {
                    ToyLog.d("Failed to parse configInfoString. Exception : " + e.toString());
                    e.printStackTrace();
                }

                // Removing the entry means an unreadable value is logged once, and later calls
                // return null without parsing again.
                if (appConfigInfo == null) { // Delete invalid info if parsing failed.
                    removeApplicationConfig();
                } else {
                    appConfig = appConfigInfo.getApplicationConfig();
                    // Also reached when the stored class name no longer resolves, for example
                    // after the concrete class is renamed.
                    if (appConfig == null) { // Delete invalid info if the stored config cannot be restored.
                        removeApplicationConfig();
                    }
                }
            }
        }

        return appConfig;
    }

    /**
     * Stores NXPApplicationConfigInterface into internal preferences.
     */
    public void setApplicationConfig(@NonNull NXPApplicationConfigInterface appConfig) {
        if (preference != null) {
            String appConfigInfoString = null;
            try {
                NXPApplicationConfigInfo appConfigInfo = new NXPApplicationConfigInfo(appConfig);
                appConfigInfoString = NXJsonUtil.toJsonString(appConfigInfo);
            } catch (Exception e) {
                ToyLog.d("Failed converting appConfigInfo into json. Exception : " + e.toString());
                e.printStackTrace();
            }

            // If serialization failed, nothing is written and any earlier stored config stays.
            if (!NXStringUtil.isNull(appConfigInfoString)) {
                // apply() writes to disk in the background; the new value is visible to readers at
                // once.
                preference.edit()
                        .putString(KEY_APPLICATION_CONFIG_INFO, appConfigInfoString)
                        .apply();
            }
        }
    }

    /**
     * Removes NXPApplicationConfigInterface from preference
     */
    public void removeApplicationConfig() {
        if (preference != null) {
            preference.edit()
                  .remove(KEY_APPLICATION_CONFIG_INFO)
                  .apply();
        }
    }

    /**
     * Private class for storing NXPApplicationConfigInterface on preferences.
     *
     * Stores the class name and the json content of the given NXPApplicationConfigInterface,
     * so that the config can be restored as an instance of its concrete class.
     */
    private class NXPApplicationConfigInfo {
        /**
         * The stored name is the runtime class, so fromObject can rebuild that concrete type
         * rather than the interface.
         */
        private String className;
        private String appConfigData;

        /**
         * Constructor of NXPApplicationConfigInfo from NXPApplicationConfigInterface
         * to convert object to object for storing.
         */
        NXPApplicationConfigInfo(@NonNull NXPApplicationConfigInterface appConfig) {
            className = appConfig.getClass().getName();

            try {
                // On failure the exception is rethrown, so the caller writes nothing and any
                // earlier stored config stays.
                appConfigData = NXJsonUtil.toJsonString(appConfig);
            }
            catch (Exception e) {
                ToyLog.d("Failed to convert appConfig into json. Exception : " + e.toString());
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns NXPApplicationConfigInterface from className and json string.
         * @return NXPApplicationConfigInterface object stored in this object.
         */
        NXPApplicationConfigInterface getApplicationConfig() {
            NXPApplicationConfigInterface appConfig = null;

            if (!NXStringUtil.isNull(className) && !NXStringUtil.isNull(appConfigData)) {
                try {
                    // The loaded class must implement NXPApplicationConfigInterface, or the cast
                    // throws and the generic catch below logs it.
                    appConfig = (NXPApplicationConfigInterface) NXJsonUtil.fromObject(appConfigData, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    ToyLog.d("Class not found for Name + " + className + ". Exception : " + e.toString());
                    e.printStackTrace();
                } catch (Exception e) {
                    ToyLog.d("Failed to parse appConfigData. Exception : " + e.toString());
                    e.printStackTrace();
                }
            }

            return appConfig;
        }
    }

}
