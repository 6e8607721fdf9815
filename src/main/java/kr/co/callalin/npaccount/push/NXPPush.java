package kr.co.callalin.npaccount.push;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXToyApplicationInfoUtil;

import kr.co.callalin.npaccount.gcm.NPFcmUtil;
import kr.co.callalin.npaccount.listener.NPGCMListener;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.npaccount.push.request.v1.NXToyRegisterPushRequest;
import kr.co.callalin.npaccount.push.request.v2.NXToyTokenRequest;
import kr.co.callalin.npaccount.push.v1.NXPPushMenuImplV1;
import kr.co.callalin.npaccount.push.v1.NXPPushServiceImplV1;
import kr.co.callalin.npaccount.push.v1.NXPPushSettingImplV1;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The push facade: token registration, received pushes, and the push consent screen and setting.
 * Every entry point initializes it on first use.
 */
public class NXPPush {
    private static boolean isInitialized = false;
    private static NXPPushService pushService;
    private static NXPPushSetting pushSetting;
    private static NXPPushMenu pushMenu;

    public static boolean isIsInitialized() {
        return isInitialized;
    }

    public static synchronized void initialize(Context context) {
        ToyLog.d("NXPPush initialize. push version : " + NXToyApplicationInfoUtil.getPushVersion(context));
        pushService = new NXPPushServiceImplV1();
        pushSetting = new NXPPushSettingImplV1();
        pushMenu = new NXPPushMenuImplV1();
        isInitialized = true;
    }

    /**
     * Push version 1 registers the token through the push service. Version 2 sends it with the
     * SDK's country and locale to the v2 token path.
     */
    public static void registerPush(Context context, String pushToken) {
        initializeIfNeed(context);
        if (NXToyApplicationInfoUtil.getPushVersion(context) == 1) {
            pushService.registerPush(context, pushToken);
            return;
        }

        registerPush(context, pushToken, new NPGCMListener() {
            @Override
            public void onResult(int resultCode) {
                ToyLog.d("Push token registered. result code : " + resultCode);
            }
        });
    }

    /**
     * Sends the registration request of the push version, as registerPush(Context, String) does,
     * and tells the listener (native code's NPGCMListenerJNISupport) the request's result code.
     */
    public static void registerPush(Context context, String pushToken, final NPGCMListener listener) {
        initializeIfNeed(context);
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        NXToyRequest request = NXToyApplicationInfoUtil.getPushVersion(context) == 1 ? new NXToyRegisterPushRequest(pushToken)
                : new NXToyTokenRequest(pushToken, preferenceController.getCountry(), preferenceController.getLocale());
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                listener.onResult(result.errorCode);
            }
        });
    }

    public static void onPushReceive(Context context, Bundle bundle, boolean isForegroundState) {
        initializeIfNeed(context);
        pushService.handlePushReceiveEvent(context, bundle, isForegroundState);
    }

    /**
     * The bundle of a clicked notification, handed on by NPAccount from the intent it opened.
     */
    public static void onPushClick(Context context, Bundle bundle) {
        initializeIfNeed(context);
        pushService.handlePushClickEvent(context, bundle);
    }

    public static void showPushSettingDialog(Activity activity, NXPPushMenuOption menuOption, NPListener resultListener) {
        initializeIfNeed(activity);
        pushMenu.showMenu(activity, pushSetting, menuOption, resultListener);
    }

    /**
     * Sends the consent for the stored push token.
     */
    public static void setPushPolicy(Context context, NXPPushPolicies pushPolicies, NPListener resultListener) {
        initializeIfNeed(context);
        pushSetting.setPolicy(context, pushPolicies, new NPFcmUtil().getRegistrationToken(context), resultListener);
    }

    private static void initializeIfNeed(Context context) {
        if (!isInitialized) {
            initialize(context);
        }
    }
}
