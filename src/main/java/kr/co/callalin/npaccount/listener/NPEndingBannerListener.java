package kr.co.callalin.npaccount.listener;

import android.app.Activity;

/**
 * A banner listener for the ending (exit) banner, which is also told when the user chooses to exit.
 */
public interface NPEndingBannerListener extends NPBannerListener {
    void onExit(Activity activity);
}
