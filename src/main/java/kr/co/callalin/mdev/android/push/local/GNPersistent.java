/*
 * Keeps each local notification as a JSON string in the NPLocalNotifications preferences, keyed by
 * its id in decimal, so the alarm receiver can later load it by id alone.
 */
package kr.co.callalin.mdev.android.push.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import java.util.Map;

/**
 * Stores local notifications by id, as JSON in their own preferences file.
 */
public class GNPersistent {
    private static final String PREF_NAME = "NPLocalNotifications";

    /**
     * The stored notification with this id, or null.
     */
    public static NPNotificationData get(Context context, String id) {
        String json = getPreferences(context).getString(id, null);
        // A missing key gives null without parsing; otherwise the stored JSON is parsed back into
        // NPNotificationData.
        return json == null ? null : NXJsonUtil.fromObject(json, NPNotificationData.class);
    }

    /**
     * Stores the notification under its id, replacing the one stored before.
     */
    public static void safe(Context context, NPNotificationData notification) {
        // The key is the id in decimal: notificationID 7 is stored under "7", the same string
        // NPNotification builds from the alarm's id extra. commit writes synchronously.
        getPreferences(context).edit().putString("" + notification.notificationID, NXJsonUtil.toJsonString(notification)).commit();
    }

    public static SparseArray<NPNotificationData> getAll(Context context) {
        SparseArray<NPNotificationData> notifications = new SparseArray<>();
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            // Each value is cast to String, which holds while only safe writes to this file; the
            // array is keyed by the id inside the JSON, not by the preference key.
            NPNotificationData notification = NXJsonUtil.fromObject((String) entry.getValue(), NPNotificationData.class);
            notifications.put(notification.notificationID, notification);
        }
        ToyLog.d("Stored local notifications : " + notifications.size());
        return notifications;
    }

    public static void deleteAll(Context context) {
        getPreferences(context).edit().clear().commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Going through the application context gives the same file whichever context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
