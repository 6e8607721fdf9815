package kr.co.callalin.mdev.android.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Strings in a locale the app chooses, whatever the device's language.
 */
public class NXLocalizedString {

    /**
     * localeCode is language, or language_COUNTRY as in "en_US". A language without resources of
     * its own gets the default (English) text.
     */
    public static String getText(Context context, String localeCode, int resId) {
        String[] parts = (localeCode == null ? "" : localeCode).split("[_-]");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
