package com.callalin.core.android;

import android.content.Context;

/**
 * Gives the SDK parts that are not Android components the application context they read from.
 */
public interface NXPContextInterface {
    Context getApplicationContext();
}
