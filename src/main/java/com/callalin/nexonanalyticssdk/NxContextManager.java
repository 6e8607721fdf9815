/*
 * Enum singleton holding one shared Context for the package. setContext replaces the stored value,
 * and getContext returns null until the first set.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;

/**
 * Holds the application context given at initialize.
 */
enum NxContextManager {
    INSTANCE;

    private Context context;

    public static NxContextManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
