/*
 * Shows a brief Android toast with the given text and duration in a single call.
 */
package com.callalin.core.util;

import android.content.Context;
import android.widget.Toast;

public class NXToastUtil {

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
