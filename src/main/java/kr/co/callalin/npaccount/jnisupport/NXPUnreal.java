/*
 * Static helpers for running inside an Unreal game. getUnrealClass looks up the game activity
 * class by name. forwardNotification sends a push notification to native code as JSON, but only
 * once foreground forwarding has been enabled through the setter. The flag is a public static
 * shared by all callers and starts false.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.util.NXJsonUtil;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;

public class NXPUnreal {
    public static boolean enableReceivePushNotificiationForForeground = false;

    public static void setEnableReceivePushNotificationForForeground(boolean enable) {
        enableReceivePushNotificiationForForeground = enable;
    }

    public static Class getUnrealClass() {
        Class unrealClass = null;
        
        try {
            unrealClass = Class.forName("com.epicgames.ue4.GameActivity");
        } catch (ClassNotFoundException e) {
            // Unreal game activity is not available; return null.
        }
        
        return unrealClass;
    }

    public static void forwardNotification(NXPBaseFcmMessagingService.NXNotification notification) {
        try {
            if (enableReceivePushNotificiationForForeground) {
                HashMap<String, String> map = new HashMap<String, String>();

                // Missing fields become empty strings, so the JSON always carries title, message
                // and meta keys; subject and message are converted with toString.
                String title = notification.subject == null ? "" : notification.subject.toString();
                String message = notification.message  == null ? "" : notification.message.toString();
                String meta = notification.metaString  == null ? "" : notification.metaString;

                map.put("title", title);
                map.put("message", message);
                map.put("meta", meta);

                String json = NXJsonUtil.toJsonString(map, Map.class);

                OnReceivePushNotification(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native void OnReceivePushNotification(String json);
}
