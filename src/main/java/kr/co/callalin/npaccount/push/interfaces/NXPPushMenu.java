/*
 * NXPPush.showPushSettingDialog calls it with its shared NXPPushSetting.
 */
package kr.co.callalin.npaccount.push.interfaces;

import android.app.Activity;

import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Shows the push consent settings screen.
 */
public interface NXPPushMenu {
    /**
     * The caller's labels and listener pass straight through.
     */
    void showMenu(Activity activity, NXPPushSetting pushService, NXPPushMenuOption menuOption, NPListener resultListener);
}
