package kr.co.callalin.npaccount.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.npaccount.push.NXPPush;

/**
 * Keeps this device's FCM registration token and counts the SDK's notifications in the tray.
 */
public class NPFcmUtil {
    private static final String PREF_NAME = "NXPFcm";
    private static final String KEY_REGISTRATION_TOKEN = "registrationToken";

    /**
     * Stores the token and registers it with the push server.
     */
    public void storeRegistrationToken(Context context, String token) {
        ToyLog.d("storeRegistrationToken. token : " + token);
        getPreferences(context).edit().putString(KEY_REGISTRATION_TOKEN, token).commit();
        NXPPush.registerPush(context, token);
    }

    /**
     * The stored token; "" when FCM has not given one yet.
     */
    public String getRegistrationToken(Context context) {
        return getPreferences(context).getString(KEY_REGISTRATION_TOKEN, "");
    }

    /**
     * The notifications in the tray, not counting the group summary.
     */
    public int getValidNotificationCount(NotificationManager notificationManager, int groupSummaryId) {
        int count = 0;
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() != groupSummaryId) {
                count++;
            }
        }
        return count;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
