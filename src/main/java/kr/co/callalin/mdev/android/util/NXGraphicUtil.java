package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.util.TypedValue;

public class NXGraphicUtil {

    /**
     * dp to pixels on this screen, e.g. 200 dp at a density of 2 gives 400.
     */
    public static int dipToPix(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
