/*
 * Service subclass that is always in engine mode. It overrides notify and onLocalPush to do the
 * bridge forwarding and system-notification fallback itself, using the service as its Context,
 * instead of delegating to fcmInterface.
 */
package kr.co.callalin.npaccount.gcm;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXApplicationUtil;

import kr.co.callalin.npaccount.jnisupport.NXPUnity;
import kr.co.callalin.npaccount.jnisupport.NXPUnreal;

public class NXPFcmMessagingService extends NXPBaseFcmMessagingService {
    public NXPFcmMessagingService() {
        // Engine mode is forced even when neither bridge class is present.
        super("NXPFcmMessagingService", true);
        ToyLog.d("Init NXPFcmMessagingService");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        ToyLog.d("Engine onMessageReceived");
    }

    @Override
    protected void notify(NXNotification msg, Bundle extra) {
        ToyLog.d("NXFcm Notification : Engine notifyNotification");
        Context context = this;
        boolean isForce = msg.isForce;

        // When a bridge throws and force is false, a system notification replaces the engine
        // delivery. With force set, exactly one is posted after the try, whether or not the
        // bridges failed.
        try {
            ToyLog.d("Notify Engine sendMessage");

            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);
            NXPUnreal.forwardNotification(msg);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isForce) {
                notifyNotification(context, msg, extra, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!isForce) {
                notifyNotification(context, msg, extra, true);
            }
        }

        if (isForce) {
            notifyNotification(context, msg, extra, true);
        }
    }

    @Override
    public void onLocalPush(Context context, Bundle messageData) {
        ToyLog.d("Received local notification on Engine onLocalPush");

        // The notification is parsed here instead of going through fcmInterface. Foreground pushes
        // reach only the bridges, and background ones become a local-style notification.
        NXNotification msg = new NXNotification(context, messageData);

        if (NXApplicationUtil.isRunningForeground(context)) {
            ToyLog.d("Received local notification on foreground at Engine.");
            NXPUnity.unitySendMessage("NPAccount", "OnReceiveNotification", msg.metaString);
            NXPUnreal.forwardNotification(msg);
        } else {
            notifyNotification(context, msg, messageData, false);
        }
    }
}
