/*
 * Implements the FCM callbacks for a native app by handing each message to the messaging service's
 * notifyNotification. Both callbacks funnel into that one service method and differ only in the
 * context they pass and the final flag.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;

/**
 * Native app handler: with no engine to forward to, every message goes to the system tray.
 */
public class NXPFcmNativeImpl implements NXPBaseFcmMessagingService.FcmInterface {
    /**
     * Set once by the constructor; both callbacks delegate to it.
     */
    NXPBaseFcmMessagingService fcmMessagingService;

    public NXPFcmNativeImpl(NXPBaseFcmMessagingService fcmMsgService) {
        this.fcmMessagingService = fcmMsgService;
    }

    @Override
    public void onLocalPush(Context context, Bundle messageData, NXPBaseFcmMessagingService.NXNotification msg) {
        ToyLog.d("Received local notification on Native onLocalPush");
        // Local pushes pass the caller's context and false as the final flag.
        fcmMessagingService.notifyNotification(context, msg, messageData, false);
    }

    @Override
    public void notifyNotification(NXPBaseFcmMessagingService.NXNotification msg, Bundle extra) {
        ToyLog.d("NXFcm Notification : Native notifyNotification");
        // No context is given here, so the service's application context is used, with true as the
        // final flag.
        fcmMessagingService.notifyNotification(fcmMessagingService.getApplicationContext(), msg, extra, true);
    }
}
