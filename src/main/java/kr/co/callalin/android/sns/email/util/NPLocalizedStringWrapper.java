package kr.co.callalin.android.sns.email.util;

import android.content.Context;

import kr.co.callalin.npaccount.NXToyLocaleManager;

/**
 * The SDK's strings in the SDK's language, for a screen that holds its context.
 */
public class NPLocalizedStringWrapper {
    private final Context context;

    public NPLocalizedStringWrapper(Context context) {
        this.context = context;
    }

    public String getString(int resId) {
        return NXToyLocaleManager.getInstance(context).getString(resId);
    }
}
