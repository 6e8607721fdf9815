/*
 * Turns a fired local-notification alarm into a local push. It loads the stored notification for
 * the alarm's id from GNPersistent, copies the title, message and meta into a Bundle under the FCM
 * service's keys, and hands that Bundle to an FCM service object it creates itself.
 */
package kr.co.callalin.mdev.android.push.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;

/**
 * Receives the alarm of a local notification (extra "id") and shows the stored notification
 * through the FCM service the manifest declares, as a local push.
 */
public class NPNotification extends BroadcastReceiver {
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is looked up as "-1" and normally finds nothing, so the
        // method ends at the check below.
        int id = intent.getIntExtra("id", -1);
        NPNotificationData notification = GNPersistent.get(context, "" + id);
        if (notification == null) {
            ToyLog.d("Local notification " + id + " is not stored.");
            return;
        }

        Bundle messageData = new Bundle();
        messageData.putString(NXPBaseFcmMessagingService.KEY_SUBJECT, notification.title);
        messageData.putString(NXPBaseFcmMessagingService.KEY_LOCAL_MESSAGE, notification.message);
        messageData.putString(NXPBaseFcmMessagingService.KEY_META, notification.meta);
        // The flag is the string "true", not a boolean extra.
        messageData.putString("isLocalPush", "true");

        // The service is a plain object built here, not a service that Android started, and it
        // gets the application context.
        getMessagingService(context).onLocalPush(context.getApplicationContext(), messageData);
    }

    /**
     * The manifest's FCM service; the base service when it declares none.
     */
    private NXPBaseFcmMessagingService getMessagingService(Context context) {
        Intent messagingEvent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo resolveInfo = context.getPackageManager().resolveService(messagingEvent, 0);
        if (resolveInfo != null) {
            try {
                // The declared class needs a no-argument constructor and must extend
                // NXPBaseFcmMessagingService. Any failure, including a failed cast, is logged and
                // falls through to the base service.
                return (NXPBaseFcmMessagingService) Class.forName(resolveInfo.serviceInfo.name).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                ToyLog.d("Cannot create " + resolveInfo.serviceInfo.name + " : " + e);
            }
        }
        return new NXPBaseFcmMessagingService();
    }
}
