package kr.co.callalin.npaccount.listener;

import android.app.Activity;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Told what happens to a promotion banner: a click with the banner's land info, a failure, the
 * banner closing.
 */
public interface NPBannerListener {
    void onBannerClick(Activity activity, String switchText);

    void onFailed(NXToyResult result);

    void onDismissBanner();
}
