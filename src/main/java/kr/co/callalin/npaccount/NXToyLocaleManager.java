package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.mdev.android.util.NXLocalizedString;

/**
 * The SDK's strings, language and country, by the locale and country stored in the common
 * preferences, which may differ from the device's.
 */
public class NXToyLocaleManager {
    private static NXToyLocaleManager instance;
    /**
     * When run, drops the cached singleton so the next getInstance builds a new one.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private final Context context;

    private NXToyLocaleManager(Context context) {
        this.context = context;
    }

    public static NXToyLocaleManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NXToyLocaleManager.class) {
                if (instance == null) {
                    instance = new NXToyLocaleManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Uses the SDK's application, so the SDK must be set up first.
     */
    public static NXToyLocaleManager getInstance() {
        return getInstance(NXPApplicationManager.getInstance().getApplicationContext());
    }

    /**
     * The string in the SDK's language; a language without resources of its own gets English.
     */
    public String getString(int resId) {
        return NXLocalizedString.getText(context, NXToyCommonPreferenceController.getInstance().getLocale(), resId);
    }

    /**
     * The string in the SDK's language with the arguments put in its format specifiers.
     */
    public String getStringEx(int resId, Object... formatArgs) {
        return String.format(getString(resId), formatArgs);
    }

    /**
     * The SDK's locale, matched by language and country, else by language alone; EN_US when the
     * SDK serves no such language.
     */
    public NXLocale.LOCALE getLocale() {
        String localeCode = NXToyCommonPreferenceController.getInstance().getLocale();
        String language = localeCode.split("_")[0];
        NXLocale.LOCALE sameLanguage = null;
        for (NXLocale.LOCALE locale : NXLocale.LOCALE.values()) {
            if (locale.getLocaleCode().equalsIgnoreCase(localeCode)) {
                return locale;
            }
            if (sameLanguage == null && locale.getLocaleCode().startsWith(language + "_")) {
                sameLanguage = locale;
            }
        }
        return sameLanguage != null ? sameLanguage : NXLocale.LOCALE.EN_US;
    }

    /**
     * The SDK's country; UnitedStates when the SDK serves no such country.
     */
    public NXLocale.COUNTRY getCountry() {
        String countryCode = NXToyCommonPreferenceController.getInstance().getCountry();
        for (NXLocale.COUNTRY country : NXLocale.COUNTRY.values()) {
            if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return NXLocale.COUNTRY.UnitedStates;
    }
}
