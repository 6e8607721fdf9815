/*
 * Receives Firebase data messages, copies their payload into a Bundle, and then decides whether to
 * post a system notification, hand the message to the engine bridge, report it to NXPPush, or do
 * several of these. Payloads that carry senderNPSN are parsed into an NXNotification, which holds
 * the meta JSON, color, icon, type, the force and openStore flags, and the HTML title and body;
 * every other payload goes to notifyOtherNotification. notifyNotification builds the tap intent,
 * posts the notification under a rising static ID, attaches a channel on API 26+, and on API 24+
 * keeps a group summary at fixed ID 1. The constructor picks an FcmInterface implementation from
 * isEngine, and onLocalPush and notify delegate to that implementation.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXApplicationUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.callalin.npaccount.jnisupport.NXPUnity;
import kr.co.callalin.npaccount.jnisupport.NXPUnreal;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.stats.NXLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPBaseFcmMessagingService extends FirebaseMessagingService {

    /**
     * Manifest meta-data keys: store URL, color, icon, summary text and notification group.
     */
    public static final String KEY_STORE_URL = "com.callalin.nxgcmnoti.store.url";
    public static final String KEY_NOTI_COLOR = "com.callalin.nxgcmnoti.color";
    public static final String KEY_NOTI_ICON = "com.callalin.nxgcmnoti.icon";
    public static final String KEY_NOTIFICATION_SUMMARY_CONTENT = "com.callalin.nxgcmnoti.summary";
    public static final String KEY_NOTI_GROUP = "com.callalin.nxgcmnoti.group";
    /**
     * Keys in the message Bundle. msgType is parsed to an int and checked against the manifest
     * group. meta holds a JSON object string, and message holds the body text of local pushes.
     */
    public static final String KEY_SUBJECT = "title";
    public static final String KEY_MESSAGE = "body";
    public static final String KEY_TYPE = "msgType";
    public static final String KEY_SENDER = "senderNPSN";
    public static final String KEY_META = "meta";
    public static final String KEY_LOCAL_MESSAGE = "message";

    /**
     * Keys inside the meta JSON. Their values are cast to Boolean, so they must be JSON true or
     * false.
     */
    public static final String KEY_FORCE = "force";
    public static final String KEY_OPEN_STORE = "openStore";

    /**
     * Intent extra keys for the tapped notification's Bundle, chosen by isRemotePush so the
     * launched activity can tell a remote tap from a local one.
     */
    public static final String TOY_PUSH_CLICK_EVENT_EXTRA = "toy_push_click_event_extra";
    public static final String TOY_LOCAL_PUSH_CLICK_EVENT_EXTRA = "toy_local_push_click_event_extra";

    /**
     * Appended to the service ID from NXPApplicationConfigManager to form the notification channel
     * ID.
     */
    public static final String NOTIFICATION_CHANNEL_ID_POSTFIX = "_general_default";

    /**
     * The group summary always uses ID 1, and per-message IDs start at 2 so they never replace it.
     * The counter is static, so all instances share it and it restarts at 2 in a new process.
     */
    public final static int NOTIFICATION_GROUP_SUMMARY_ID = 1;
    public static int NOTIFICATION_ID = 2;

    /**
     * Set once by createImplOfFcmInterface in each constructor; onLocalPush and the base notify
     * forward to it.
     */
    FcmInterface fcmInterface;

    /**
     * Selects the engine or native FcmInterface and, for foreground messages, the engine or native
     * branch of onMessageReceived.
     */
    private boolean isEngine;

    public NXPBaseFcmMessagingService() {
        super();
        ToyLog.d("NXFcmNoti : NXPBaseFcmMessagingService");
        // A non-null class from either bridge marks engine mode. This must run before
        // createImplOfFcmInterface, which reads isEngine.
        if (NXPUnity.getUnityPlayerClass() != null || NXPUnreal.getUnrealClass() != null) {
            isEngine = true;
        }
        createImplOfFcmInterface();
    }

    /**
     * The caller fixes engine mode here; name is only logged.
     */
    public NXPBaseFcmMessagingService(String name, boolean isEngine) {
        ToyLog.d("Init FCM Notification : " + name + " / isEngine : " + isEngine);
        this.isEngine = isEngine;
        createImplOfFcmInterface();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ToyLog.d("Notification onNewToken", "token", token);

        // NPFcmUtil stores the refreshed token.
        new NPFcmUtil().storeRegistrationToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // When the push module is not initialized yet, it is initialized here. If there is also no
        // session, the application, lifecycle and log managers are set up from this service before
        // the message is handled.
        if (!NXPPush.isIsInitialized()) {
            NXPPush.initialize(this);
            NXToySession session = NXToySessionManager.getInstance().getSession();
            if (session == null) {
                ToyLog.setupLogcatLogger(getPackageManager());
                NXPApplicationManager.getInstance().onCreate(getApplication());
                NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(getApplication());
                NXLog.getInstance().initialize(getApplication());
                ToyLog.e("In onMessageReceived, NXToySession is null.");
            }
        }

        // The FCM data map is copied into a Bundle so the same values can go to NXNotification,
        // NXPPush and the tap intent's extras.
        Bundle messageData = new Bundle();
        Map<String, String> messageDataMap = remoteMessage.getData();
        for(Map.Entry<String,String> data : messageDataMap.entrySet()) {
            messageData.putString(data.getKey(), data.getValue());
        }

        String messageId = remoteMessage.getMessageId();

        if (NXStringUtil.isNotNull(messageId)) {
            messageData.putString("google.message_id", messageId);
        }

        // Only payloads that contain senderNPSN take the main path. Anything else, including an
        // empty payload, goes to notifyOtherNotification.
        if (!messageData.isEmpty() && messageData.containsKey(KEY_SENDER)) {

            NXNotification notification = new NXNotification(this, messageData);

            // -1 means the manifest has no group value.
            int notificationGroup = NXApplicationUtil.getAppMetaDataTypeInteger(this, KEY_NOTI_GROUP);
            if (notificationGroup == -1) {
                notificationGroup = 2; // default group when the manifest has none
                ToyLog.d("Missing " + KEY_NOTI_GROUP + " value in AndroidManifest.xml");
            }

            // A positive msgType must equal the group. With group 2, msgType 3 is dropped with no
            // notification and no NXPPush callback, while msgType 0 always passes. A missing or
            // non-numeric msgType also parses to 0.
            int msgType = notification.type;
            if (msgType > 0 && notificationGroup != msgType) {
                // reject message
                ToyLog.d("Check notification group. msgType > 0 && notificationGroup != msgType");
            } else if (NXApplicationUtil.isRunningForeground(this)) {
                ToyLog.d("Received message on foreground.");
                // In the foreground, engine apps pass the message to notify and native apps post a
                // system notification only when meta force is true. Both then report a foreground
                // receive to NXPPush.
                if (isEngine) {
                    ToyLog.d("Engine received notification. message is " + messageData);
                    notify(notification, messageData);
                    NXPPush.onPushReceive(this, messageData, true);
                } else {
                    ToyLog.d("Native App received notification.");
                    if (notification.isForce) {
                        notifyNotification(this, notification, messageData, true);
                    }
                    NXPPush.onPushReceive(this, messageData, true);
                }
            } else {
                ToyLog.d("Received notification on Background. messageData length : " + messageData.keySet().size() + ",  messageData : " + messageData);
                // In the background, a notification is always attempted and NXPPush gets false for
                // the foreground flag.
                notifyNotification(this, notification, messageData, true);
                NXPPush.onPushReceive(this, messageData, false);
            }
        } else {
            ToyLog.d("Message bundle is empty");
            notifyOtherNotification(messageData, messageDataMap);
        }
    }

    public void onLocalPush(Context context, Bundle messageData) {
        // A fresh NXNotification is built from the local push Bundle and then handed to the chosen
        // FcmInterface.
        fcmInterface.onLocalPush(context, messageData, new NXNotification(context, messageData));
    }

    /**
     * Engine-mode hook for foreground messages; subclasses may replace the delegation.
     */
    protected void notify(NXNotification msg, Bundle extra) {
        ToyLog.d("Call Engine notifyNotification");
        fcmInterface.notifyNotification(msg, extra);
    }

    /**
     * Posts one system notification for the message and then maintains the group summary. It
     * returns without posting when it cannot resolve an activity to open.
     */
    protected void notifyNotification(Context context, NXNotification notification, Bundle bundle, boolean isRemotePush) {
        ToyLog.d("Context :" + context + ", notifyNotification notification:" + notification + ",  bundle:" + bundle + ", isRemotePush:" + isRemotePush);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ID is taken before the early returns, so a notification that is never posted still
        // uses up a number.
        int id = NOTIFICATION_ID++;
        Intent intent = null;
        // When the meta openStore flag is true and the manifest has a store URL, tapping opens
        // that URL. Otherwise the code falls back to the launcher activity below.
        if (notification.doOpenStore) {
            String storeUrl = NXApplicationUtil.getAppMetaDataTypeString(context, KEY_STORE_URL);
            if (storeUrl != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            } else {
                ToyLog.d("Missing " + KEY_STORE_URL + " value in AndroidManifest.xml");
            }
        }

        if (intent == null) { // default
            try {
                ToyLog.d("Intent is null.");
                PackageManager packageManager = context.getPackageManager();
                // The app's own launcher activity is resolved through the package manager. If
                // there is no launcher entry or its class cannot be loaded, nothing is posted.
                Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                ComponentName componentName = null;
                if (launchIntent != null) componentName = launchIntent.getComponent();
                if (componentName != null) {
                    intent = new Intent(context, Class.forName(componentName.getClassName()));
                }
            } catch (ClassNotFoundException e) {
                ToyLog.d("Intent is null. catch ClassNotFoundException");
                return;
            }
        }

        if (intent == null) {
            ToyLog.d("Intent is null. No launcher activity found.");
            return;
        }

        if (isRemotePush) {
            intent.putExtra(TOY_PUSH_CLICK_EVENT_EXTRA, bundle);
        } else {
            intent.putExtra(TOY_LOCAL_PUSH_CLICK_EVENT_EXTRA, bundle);
        }

        // The channel ID starts empty because setChannelIdIfNeed fills it in on API 26+. The
        // PendingIntent request code is the unique ID, so each notification keeps its own extras
        // instead of reusing an earlier PendingIntent with flags 0.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "")
                .setSmallIcon(notification.iconResource)
                .setLargeIcon(drawableToBitmap(ContextCompat.getDrawable(context, context.getApplicationInfo().icon)))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.message))
                .setAutoCancel(true)
                .setLights(notification.color, 1000 /* ledOnMS */, 1000 /* ledOffMS */)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, 0))
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(notification.subject)
                .setContentText(notification.message);

        if (Build.VERSION.SDK_INT >= 20) {
            // The group is the package name, the same group the summary notification uses.
            notificationBuilder.setGroup(context.getPackageName());
        }

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // Older support libraries lack these methods. The resulting NoSuchMethodError is
                // caught, and the notification is posted without a category or color.
                notificationBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                        .setColor(notification.color);
            } catch (NoSuchMethodError noSuchMethodError) {
                ToyLog.d("Current android-support-v4.jar is not included setColor Methods. upgrade v4 jar file.");
            }
        }

        // Must happen before build, because the built Notification keeps the channel ID.
        setChannelIdIfNeed(notificationManager, notificationBuilder, context);

        if (notificationManager != null) {
            notificationManager.notify(id, notificationBuilder.build());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ToyLog.d("Build.VERSION.SDK_INT < Build.VERSION_CODES.N");
        } else {
            try {
                // On API 24+ a summary is posted or refreshed at ID 1 when NPFcmUtil reports a
                // count above 1 for that ID, and cancelled otherwise. For example, a count of 2
                // shows the summary and a count of 1 removes it.
                if(new NPFcmUtil().getValidNotificationCount(notificationManager, NOTIFICATION_GROUP_SUMMARY_ID) > NOTIFICATION_GROUP_SUMMARY_ID) {
                    NotificationCompat.Builder summaryNotificationBuilder = new NotificationCompat.Builder(context, "")
                            .setSmallIcon(notification.iconResource)
                            .setGroup(context.getPackageName())
                            .setGroupSummary(true);

                    // Optional manifest text. When it is absent or empty, the summary has no
                    // BigTextStyle.
                    String notificationSummaryValue = NXApplicationUtil.getAppMetaDataTypeString(context, KEY_NOTIFICATION_SUMMARY_CONTENT);

                    if (NXStringUtil.isNull(notificationSummaryValue)) {
                        ToyLog.d("Summary string is empty or null.");
                    } else {
                        summaryNotificationBuilder.setStyle(new NotificationCompat.BigTextStyle().setSummaryText(notificationSummaryValue));
                    }
                    setChannelIdIfNeed(notificationManager, summaryNotificationBuilder, context);

                    if (notificationManager != null) {
                        notificationManager.notify(NOTIFICATION_GROUP_SUMMARY_ID, summaryNotificationBuilder.build());
                    }
                } else {
                    if (notificationManager != null) {
                        notificationManager.cancel(NOTIFICATION_GROUP_SUMMARY_ID);
                    }
                }
            } catch (Exception e) {
                // A failure here affects only the summary; the message's own notification has
                // already been posted.
                ToyLog.d("Current android SDK version is not included setGroupSummary Methods.");
            }
        }
    }

    /**
     * Does nothing below API 26. Otherwise it attaches the channel serviceId + "_general_default",
     * creating it with high importance, lights and vibration the first time.
     */
    private void setChannelIdIfNeed(NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder, Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NXPApplicationConfigManager nxpApplicationConfigManager = null;

            try {
                // getInstance(true) can throw when the config manager has not been set up. In that
                // case it is initialized from NXPApplicationManager before its service ID is read.
                nxpApplicationConfigManager = NXPApplicationConfigManager.getInstance(true);
            } catch (Exception e) {
                ToyLog.e("In setChannelIdIfNeed, NXPApplicationConfigManager is not initialized. " + e.toString());
                nxpApplicationConfigManager = NXPApplicationConfigManager.getInstance();
                nxpApplicationConfigManager.initialize(NXPApplicationManager.getInstance());
            }

            String channelId = nxpApplicationConfigManager.getServiceId() + NOTIFICATION_CHANNEL_ID_POSTFIX;

            // An existing channel is reused as it is, so settings the user changed on it are kept.
            for (NotificationChannel channelElement : notificationManager.getNotificationChannels()) {
                if (channelElement.getId().equals(channelId)) {
                    notificationBuilder.setChannelId(channelId);
                    return;
                }
            }

            NotificationChannel channel = new NotificationChannel(channelId, "General Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channelId);
        }
    }

    /**
     * The engine implementation forwards to the game bridges, and the native one handles the
     * non-engine case.
     */
    private void createImplOfFcmInterface() {
        if (isEngine) {
            fcmInterface = new NXPFcmEngineImpl(this);
        } else {
            fcmInterface = new NXPFcmNativeImpl(this);
        }
    }

    /**
     * Handles payloads without senderNPSN, and only when the manifest boolean useTapjoyNoti is
     * true; otherwise the message is dropped. In the foreground the whole data map goes as JSON to
     * the bridge method OnMessageReceived on NPAccount.
     */
    private void notifyOtherNotification(Bundle messageData, Map<String, String> messageDataMap) {
        boolean useTapjoyNoti = NXApplicationUtil.getAppMetaDataTypeBoolean(this, "useTapjoyNoti");
        if (useTapjoyNoti) {
            String metaData = NXJsonUtil.toJsonString(messageDataMap);
            if (NXApplicationUtil.isRunningForeground(this)) {
                NXPUnity.unitySendMessage("NPAccount", "OnMessageReceived", metaData);
            } else {
                String message = messageData.getString(KEY_MESSAGE, "");
                // NXNotification reads body for non-local pushes, so an empty body is filled from
                // the message key before a remote-style notification is posted.
                if (NXStringUtil.isNull(message)) {
                    messageData.putString(KEY_MESSAGE, messageData.getString(KEY_LOCAL_MESSAGE, ""));
                }
                NXNotification notification = new NXNotification(this, messageData);
                notifyNotification(this, notification, messageData, true);
            }
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned. Any other drawable, such as an adaptive icon, is
     * drawn at its intrinsic size into a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Strategy for engine and native apps, picked by isEngine when the service is constructed.
     */
    public interface FcmInterface {
        /**
         * 전달 받은 메세지로 notification을 띄워준다.
         *
         * @param msg   FCM Server에서 전달받은 메세지
         * @param extra 클릭 이벤트 시 intent에 전달되는 bundle
         */
        void notifyNotification(NXNotification msg, Bundle extra);

        /**
         * Receives the parsed notification together with the original Bundle so it can be used as
         * click extras.
         */
        void onLocalPush(Context context, Bundle messageData, NXNotification msg);
    }

    /**
     * 토이 노티피케이션 클래스
     */
    public class NXNotification {

        /**
         * Null when the payload has no title.
         */
        public Spanned subject;

        public Spanned message;

        /**
         * Remains 0 for local pushes and for a missing or non-numeric senderNPSN.
         */
        public long sender;

        public int color;

        public int iconResource;

        /**
         * 0 when msgType is missing or not numeric, which lets the message pass the group check.
         */
        public int type;                                                                    // 메세지 타입

        /**
         * Top-level entries of the meta JSON, keeping their JSON types, so nested objects stay as
         * JSONObject.
         */
        public Map<String, Object> metaMap = new HashMap<>();

        /**
         * Raw meta string, forwarded as-is to the engine bridges.
         */
        public String metaString;

        public boolean isForce = false;

        public boolean doOpenStore = false;

        /**
         * @param context    안드로이드 context 인터페이스
         * @param messageMap 서버로부터 리턴 받은 메세지
         */
        public NXNotification(Context context, Bundle messageMap) {
            metaString = messageMap.getString(KEY_META);

            // Malformed meta JSON only prints a stack trace. metaMap then stays empty and both
            // flags default to false.
            if (NXStringUtil.isNotNull(metaString)) {
                try {
                    JSONObject metaJson = new JSONObject(metaString);
                    Iterator<?> keys = metaJson.keys();
                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        try {
                            Object value = metaJson.get(key);
                            metaMap.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            color = getNotificationColor(context);
            iconResource = getNotificationIconResource(context);
            type = getIntFromString(messageMap.getString(KEY_TYPE));

            // A missing key or a JSON false both give false.
            Boolean isForceNoti = (Boolean) metaMap.get(KEY_FORCE);
            isForce = isForceNoti != null && isForceNoti;

            Boolean doOpenStoreValue = (Boolean) metaMap.get(KEY_OPEN_STORE);
            doOpenStore = doOpenStoreValue != null && doOpenStoreValue;

            String subjectString = messageMap.getString(KEY_SUBJECT);
            if (NXStringUtil.isNotNull(subjectString)) {
                subject = fromHtml(subjectString);
            }

            // Only the string "true", in any letter case, marks a local push, and a missing key
            // counts as remote. Local pushes read message and skip sender, while remote pushes
            // read body.
            boolean isLocalPush = Boolean.parseBoolean(messageMap.getString("isLocalPush"));
            String messageString;
            if (isLocalPush) {
                messageString = messageMap.getString(KEY_LOCAL_MESSAGE, "");
            } else {
                sender = getLongFromString(messageMap.getString(KEY_SENDER));
                messageString = messageMap.getString(KEY_MESSAGE, "");
            }
            // getString with a "" default means the message is never null, even when the key is
            // missing.
            message = fromHtml(messageString);
        }

        private Spanned fromHtml(String message) {
            // On API 24+ the legacy mode keeps the same parsing as the single-argument form used
            // on older versions.
            if (Build.VERSION.SDK_INT >= 24) {
                return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(message);
            }
        }

        /**
         * Manifest에서 notification color를 가져온다.
         *
         * @param context 안드로이드 context interface
         * @return color
         */
        private int getNotificationColor(Context context) {
            // -1 signals a missing manifest value and selects the fixed default color.
            int color = NXApplicationUtil.getAppMetaDataTypeInteger(context, KEY_NOTI_COLOR);

            if (color == -1) {
                ToyLog.d("Missing " + KEY_NOTI_COLOR + " value in AndroidManifest.xml");
                return Color.parseColor("#ff0aa0d2");
            }

            return color;
        }

        /**
         * Manifest에서 notification icon을 가져온다.
         *
         * @param context 안드로이드 context interface
         * @return icon resource id
         */
        private int getNotificationIconResource(Context context) {
            // Reads the raw meta-data Bundle. The icon value must be an Integer resource ID, and a
            // missing package entry or key falls back to the app icon.
            Bundle meta = null;
            try {
                meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (meta != null) {
                Object icon = meta.get(KEY_NOTI_ICON);
                if (icon != null) {
                    return (Integer) icon;
                }

                ToyLog.d("Missing " + KEY_NOTI_ICON + " value in AndroidManifest.xml");
            }

            // default
            return context.getApplicationInfo().icon;
        }

        /**
         * parseInt throws on null or non-numeric input, which is caught and yields 0. For example,
         * "3" gives 3 and "abc" gives 0.
         */
        private int getIntFromString(String value) {
            int typeInteger = 0;

            try {
                typeInteger = Integer.parseInt(value);
            } catch (Exception e) {
                ToyLog.d(e.getMessage());
            }

            return typeInteger;
        }

        /**
         * Same as getIntFromString but for long: null or unparseable input yields 0.
         */
        private long getLongFromString(String value) {
            long typeLong = 0;

            try {
                typeLong = Long.parseLong(value);
            } catch (Exception e) {
                ToyLog.d(e.getMessage());
            }

            return typeLong;
        }
    }

}
