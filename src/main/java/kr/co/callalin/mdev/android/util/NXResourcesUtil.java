/*
 * Static wrappers that read a drawable or color resource through ContextCompat, which covers
 * API-level differences so callers need no version checks.
 */
package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class NXResourcesUtil {

    public static Drawable getDrawableByResId(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int getColorByResId(Context context, int resId) {
        return ContextCompat.getColor(context, resId);
    }
}
