/*
 * NXPPush holds one implementation, shared by the settings screen and setPushPolicy.
 */
package kr.co.callalin.npaccount.push.interfaces;

import android.content.Context;

import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Reads and sends the user's push consent.
 */
public interface NXPPushSetting {
    void getPolicy(Context context, NPListener listener);

    /**
     * NXPPush.setPushPolicy passes the registration token from NPFcmUtil as pushToken.
     */
    void setPolicy(Context context, NXPPushPolicies pushPolicies, String pushToken, NPListener listener);
}
