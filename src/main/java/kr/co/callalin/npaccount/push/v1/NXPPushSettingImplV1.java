/*
 * Applies push consent by sending an on or off request for the given push token, decided only by
 * the ad policy. The server reply is cast to the matching result type, and its status is set to
 * the state after the call. The stored push-agree preference changes only when the server reports
 * success.
 */
package kr.co.callalin.npaccount.push.v1;

import android.content.Context;
import android.support.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.npaccount.push.NXPPushPolicies;
import kr.co.callalin.npaccount.push.NXPPushPolicy;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.request.v1.NXToyOffPushRequest;
import kr.co.callalin.npaccount.push.request.v1.NXToyOnPushRequest;
import kr.co.callalin.npaccount.push.result.v1.NXToyOffPushResult;
import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPushSettingImplV1 implements NXPPushSetting {

    /**
     * Values written to the common preferences through setPushAgree.
     */
    public static final int PUSH_DISAGREE = 0;
    public static final int PUSH_AGREE = 1;

    @Override
    public void getPolicy(Context context, NPListener listener) {

    }

    @Override
    public void setPolicy(Context context, @NonNull NXPPushPolicies pushPolicies, String pushToken, NPListener listener) {
        ToyLog.d("setPolicy, policies:" + pushPolicies + " , pushKey:" + pushToken);

        NXPPushPolicy ad = pushPolicies.getAdPolicy();
        // Only the ad policy counts here: enabled sends the on request, disabled the off request.
        int status = ad.isEnabled() ? PUSH_AGREE : PUSH_DISAGREE;

        if(status  == PUSH_DISAGREE) {
            sendOffPushRequest(context, pushToken, listener);
        } else {
            sendOnPushRequest(context, pushToken, listener);
        }
    }

    private void sendOnPushRequest(Context context, String registerId, NPListener listener) {
        NXToyOnPushRequest request = new NXToyOnPushRequest(registerId);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {

                // The reply is cast to NXToyOnPushResult to reach its status field. On failure the
                // status reads off, as the earlier state is taken to remain, and the preference is
                // left untouched.
                NXToyOnPushResult onPushResult = (NXToyOnPushResult) result;
                if (onPushResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    onPushResult.result.status = "on";
                    NXToyCommonPreferenceController.getInstance().setPushAgree(PUSH_AGREE);
                } else {
                    onPushResult.result.status = "off";
                }
                if(listener != null) {
                    listener.onResult(onPushResult);
                }
            }
        });
    }

    private void sendOffPushRequest(Context context, String registerId, NPListener listener){
        NXToyOffPushRequest request = new NXToyOffPushRequest(registerId);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                // Mirrors the on request: success stores PUSH_DISAGREE and reports off, while
                // failure reports on and leaves the preference as it was.
                NXToyOffPushResult offPushResult = (NXToyOffPushResult) result;
                if (offPushResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    offPushResult.result.status = "off";
                    NXToyCommonPreferenceController.getInstance().setPushAgree(PUSH_DISAGREE);
                } else {
                    offPushResult.result.status = "on";
                }
                if (listener != null) {
                    listener.onResult(offPushResult);
                }
            }
        });
    }


}
