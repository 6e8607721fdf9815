package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences; the device's "mid" is kept here.
 */
class NxSharedPreference {
    private static final String PREFERENCE_NAME = "NexonAnalyticsPreference";
    private static final String VALUE_NOT_EXIST = "isNotExist";

    /**
     * The stored mid, or "isNotExist" when none is stored yet.
     */
    String getUuidInNxPreference(Context context) {
        return preferences(context).getString(NxLogInfo.KEY_MID, VALUE_NOT_EXIST);
    }

    void setDataInNxPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
