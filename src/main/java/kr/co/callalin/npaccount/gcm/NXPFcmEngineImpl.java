/*
 * Engine-mode FcmInterface that sends each notification's meta string to both game bridges and
 * posts a system notification through the owning service when a bridge call fails or when force is
 * set. Local pushes go only to the bridges in the foreground and only to a local-style system
 * notification in the background.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXApplicationUtil;

import kr.co.callalin.npaccount.jnisupport.NXPUnity;
import kr.co.callalin.npaccount.jnisupport.NXPUnreal;

public class NXPFcmEngineImpl implements NXPBaseFcmMessagingService.FcmInterface {
    NXPBaseFcmMessagingService fcmMessagingService;

    public NXPFcmEngineImpl(NXPBaseFcmMessagingService fcmMsgService) {
        this.fcmMessagingService = fcmMsgService;
    }

    @Override
    public void onLocalPush(Context context, Bundle messageData, NXPBaseFcmMessagingService.NXNotification msg) {
        ToyLog.d("Received local notification on Engine onLocalPush");
        if (NXApplicationUtil.isRunningForeground(context)) {
            ToyLog.d("Received local notification on foreground at Engine.");
            // In the foreground the meta string goes to the bridges and no system notification is
            // shown.
            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);
            NXPUnreal.forwardNotification(msg);
        } else {
            fcmMessagingService.notifyNotification(context, msg, messageData, false);
        }
    }

    @Override
    public void notifyNotification(NXPBaseFcmMessagingService.NXNotification msg, Bundle extra) {
        ToyLog.d("NXFcm Notification : Engine notifyNotification");
        Context context = fcmMessagingService.getApplicationContext();
        boolean isForce = msg.isForce;

        // When a bridge throws and force is false, a system notification replaces the engine
        // delivery. With force set, exactly one notification is posted below whatever the bridges
        // do.
        try {
            ToyLog.d("Notify Engine sendMessage");
            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);
            NXPUnreal.forwardNotification(msg);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isForce) {
                fcmMessagingService.notifyNotification(context, msg, extra, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!isForce) {
                fcmMessagingService.notifyNotification(context, msg, extra, true);
            }
        }

        if (isForce) {
            fcmMessagingService.notifyNotification(context, msg, extra, true);
        }
    }
}
