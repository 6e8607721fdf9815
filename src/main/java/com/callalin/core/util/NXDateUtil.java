package com.callalin.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NXDateUtil {

    /**
     * Now in the given SimpleDateFormat pattern, e.g. "yyyyMMdd" gives "20240131".
     */
    public static String getCurrentTimeFormat(String pattern) {
        return formattedDate(new Date(), pattern);
    }

    /**
     * Digits are always Western (Locale.US), whatever the device's language.
     */
    public static String formattedDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
