package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Mobile country and network codes of the SIM's operator, read from its "MCCMNC" code. Without a
 * SIM both are null.
 */
public class NXTelephonyUtil {

    public static String getMcc(Context context) {
        String operator = getSimOperator(context);
        return operator == null ? null : operator.substring(0, 3);
    }

    public static String getMnc(Context context) {
        String operator = getSimOperator(context);
        return operator == null ? null : operator.substring(3);
    }

    private static String getSimOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager == null ? null : telephonyManager.getSimOperator();
        return (operator == null || operator.length() < 4) ? null : operator;
    }
}
