/*
 * Schedules and cancels local notifications through AlarmManager, driven by Intents whose integer
 * command extra selects one of five actions. onHandleIntent parses JSON notification data or
 * notification IDs from the extras and routes them to the static dispatch or to cancel, cancelAll
 * and internalCancel. dispatch turns each notification's time into a wall-clock moment, records
 * the notification with GNPersistent and sets an alarm whose PendingIntent targets NPNotification
 * with the notification ID as its action. Cancelling rebuilds that same Intent so the existing
 * PendingIntent can be matched.
 */
package kr.co.callalin.npaccount.push.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.store.internal.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.callalin.mdev.android.push.local.GNPersistent;
import kr.co.callalin.mdev.android.push.local.NPNotification;
import kr.co.callalin.mdev.android.push.local.NPNotificationData;

public class ToyLocalPushService extends IntentService {

    /**
     * Extra keys read by onHandleIntent; KEY_NOTIFICATION_BASE64_ENCODED marks title, message and
     * meta as Base64 text to decode before scheduling.
     */
    public static final String KEY_COMMAND = "command";
    public static final String KEY_NOTIFICATION_DATA = "notification_data";
    public static final String KEY_NOTIFICIATON_DATA_LIST = "notification_data_list";
    public static final String KEY_NOTIFICATION_BASE64_ENCODED = "notification_base64_encoded";
    public static final String KEY_NOTIFICATION_ID = "notification_id";
    public static final String KEY_NOTIFICATION_IDS = "notification_ids";

    /**
     * Values for the KEY_COMMAND extra; an Intent without that extra reads as -1 and falls to the
     * default branch, which does nothing.
     */
    public static final int DISPATCH_COMMAND = 0;
    public static final int DISPATCH_LIST_COMMAND = 1;
    public static final int CANCEL_COMMAND = 2;
    public static final int CANCEL_LIST_COMMAND = 3;
    public static final int CANCEL_ALL_COMMAND = 4;

    public ToyLocalPushService() {
        // Used to name the worker thread, important only for debugging.
        super("ToyLocalPushService");
    }


    /**
     * Runs on the IntentService worker thread, one Intent at a time. Parse failures are logged and
     * the command is dropped rather than rethrown, so a malformed extra schedules nothing.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        switch (intent.getIntExtra(KEY_COMMAND, -1)) {
            case DISPATCH_COMMAND:{
                NPNotificationData notificationData = null;
                try {
                    notificationData = NXJsonUtil.fromObject(intent.getStringExtra(KEY_NOTIFICATION_DATA), NPNotificationData.class);
                } catch (Exception e) {
                    ToyLog.d("Failed to parse local push notification data : "  + e.toString());
                    e.printStackTrace();
                }

                if (notificationData == null) {
                    break;
                }

                // Decoding happens after parsing and before dispatch, so both the recorded
                // notification and the alarm carry the plain text rather than the encoded form.
                boolean encoded = intent.getBooleanExtra(KEY_NOTIFICATION_BASE64_ENCODED, false);
                if (encoded == true) {
                    notificationData.title = Utility.base64DecodeStr(notificationData.title);
                    notificationData.message = Utility.base64DecodeStr(notificationData.message);
                    notificationData.meta = Utility.base64DecodeStr(notificationData.meta);
                }

                ToyLocalPushService.dispatch(getApplicationContext(), notificationData);
                break;
            }
            case DISPATCH_LIST_COMMAND:{
                List<NPNotificationData> notificationDataList = null;
                try {
                    // The anonymous TypeToken subclass keeps the full generic type
                    // ArrayList<NPNotificationData>, which Gson needs because the element type is
                    // erased at runtime.
                    Type listType = new TypeToken<ArrayList<NPNotificationData>>(){}.getType();
                    notificationDataList = NXJsonUtil.fromObject(intent.getStringExtra(KEY_NOTIFICIATON_DATA_LIST), listType);
                } catch (Exception e) {
                    ToyLog.d("Failed to parse local push notification data list : "  + e.toString());
                    e.printStackTrace();
                }

                if (notificationDataList == null) {
                    break;
                }

                boolean encoded = intent.getBooleanExtra(KEY_NOTIFICATION_BASE64_ENCODED, false);
                // A single encoded flag applies to every element, and items are dispatched in list
                // order.
                for (NPNotificationData notificationData: notificationDataList) {
                    if (encoded == true) {
                        notificationData.title = Utility.base64DecodeStr(notificationData.title);
                        notificationData.message = Utility.base64DecodeStr(notificationData.message);
                        notificationData.meta = Utility.base64DecodeStr(notificationData.meta);
                    }
                    ToyLocalPushService.dispatch(getApplicationContext(), notificationData);
                }
                break;

            }
            case CANCEL_COMMAND:{
                // A missing ID extra reads as -1, and that value is still passed on to cancel.
                int notificationId = intent.getIntExtra(KEY_NOTIFICATION_ID, -1);
                cancel(getApplicationContext(), notificationId);
                break;
            }
            case CANCEL_LIST_COMMAND:{
                int[] notificationIds = intent.getIntArrayExtra(KEY_NOTIFICATION_IDS);
                for (int notificationID: notificationIds) {
                    cancel(getApplicationContext(), notificationID);
                }
                break;
            }
            case CANCEL_ALL_COMMAND:{
                cancelAll(getApplicationContext());
                break;
            }
            default:
                break;
        }
    }

    /**
     *
     * @param notificationID 등록된 로컬 푸시에 할당된 notificationID를 명시한다.
     */
    public void cancel(Context context, int notificationID) {
        internalCancel(context, notificationID);
    }

    /**
     * Cancels each notification ID that GNPersistent currently returns, taken from the keys of the
     * SparseArray.
     */
    public void cancelAll(Context context) {
        SparseArray<NPNotificationData> notifications = ToyLocalPushService.getLocalNotifications(context);
        for (int i = 0; i < notifications.size(); ++i) {
            int notificationID = notifications.keyAt(i);
            ToyLog.d("KeyAt "+notificationID);
            internalCancel(context, notificationID);
        }
    }


    /**
     * Clears the recorded notification's time before saving it again, then rebuilds an Intent with
     * the same target class and action as dispatch. PendingIntent matching compares action and
     * component but not extras, and both sides use request code 0, so the action string carrying
     * the ID picks the alarm to cancel. Failures of either cancel call are only logged.
     */
    private void internalCancel(Context context, int notificationID) {
        NPNotificationData notification = GNPersistent.get(context, "" + notificationID);
        if (notification != null) {
            notification.time = null;
            GNPersistent.safe(context, notification);
        }
        Intent intent = new Intent(context, NPNotification.class);
        intent.setAction("" + notificationID);
        intent.putExtra("id", notificationID);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            manager.cancel(pending);
            pending.cancel();
        } catch (Exception e) {
            ToyLog.d("AlarmManager.cancel() or PendingIntent.cancel() error message : " + e.getMessage());
        }
    }


    /**
     * 내부적으로 캐싱된 로컬푸시 데이터 리스트를 추출한다.
     * 시스템적으로 등록된 로컬 푸시와 일치하지 않을 수 있다.
     * 로컬푸시 설정값을 점검하는 용도로 사용할 수 있으나 일반 서비스에서 필요하지 않은 기능이다.
     */
    public static SparseArray<NPNotificationData> getLocalNotifications(Context context) {
        return GNPersistent.getAll(context);
    }

    /**
     * 내부적으로 캐싱된 로컬푸시 데이터 리스트를 전부 삭제한다.
     * 시스템적으로 등록된 로컬 푸시는 유지된다.
     * 로컬푸시 설정값을 초기화하는 용도로 사용할 수 있으나 일반 서비스에서는 호출되어야 하는 API는 아니다.
     */
    @Deprecated
    public static void clearLocalNotifications(Context context) {
        GNPersistent.deleteAll(context);
    }

    /**
     * Builds the alarm time from pushType: 1 is an offset from now, 0 an absolute local time with
     * a one-based month, 2 fires five seconds from now, and any other value leaves the current
     * moment. The notification is recorded before the alarm is set, so the record exists even if
     * AlarmManager then throws.
     */
    public static void dispatch(Context context, NPNotificationData notification) {
        Calendar calendar = Calendar.getInstance();

        // The offset is added field by field to the current time and written back as an absolute
        // time with pushType 0. For example, at 10:50:00 an offset of 15 minutes gives 11:05:00,
        // stored as hour 11, minute 5, second 0.
        if (notification.pushType == 1) {
            calendar.add(Calendar.YEAR, notification.time.year);
            calendar.add(Calendar.MONTH, notification.time.month);
            calendar.add(Calendar.DAY_OF_MONTH, notification.time.day);
            calendar.add(Calendar.HOUR_OF_DAY, notification.time.hour);
            calendar.add(Calendar.MINUTE, notification.time.minute);
            calendar.add(Calendar.SECOND, notification.time.sec);
            notification.pushType = 0;
            notification.time.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added here and subtracted again in the
            // absolute branch.
            notification.time.month = calendar.get(Calendar.MONTH) + 1;
            notification.time.day = calendar.get(Calendar.DAY_OF_MONTH);
            notification.time.hour = calendar.get(Calendar.HOUR_OF_DAY);
            notification.time.minute = calendar.get(Calendar.MINUTE);
            notification.time.sec = calendar.get(Calendar.SECOND);
        } else if (notification.pushType == 0) {
            // Only these six fields are set, so the milliseconds of the current moment stay in the
            // alarm time.
            calendar.set(Calendar.YEAR, notification.time.year);
            calendar.set(Calendar.MONTH, notification.time.month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, notification.time.day);
            calendar.set(Calendar.HOUR_OF_DAY, notification.time.hour);
            calendar.set(Calendar.MINUTE, notification.time.minute);
            calendar.set(Calendar.SECOND, notification.time.sec);
        } else if (notification.pushType == 2) {
            calendar.add(Calendar.SECOND, 5);
        }

        ToyLog.d("dispatch alarm regist calendar = " + calendar);
        // notification persist
        GNPersistent.safe(context, notification);

        Intent intent = new Intent(context, NPNotification.class);
        intent.setAction("" + notification.notificationID);
        intent.putExtra("id", notification.notificationID);

        // Every notification shares request code 0, so the ID in the action keeps the
        // PendingIntents distinct. FLAG_UPDATE_CURRENT reuses an existing match, so dispatching
        // the same ID again replaces its alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            // RTC_WAKEUP uses wall-clock time and wakes the device. From API 23
            // setExactAndAllowWhileIdle lets the alarm fire during Doze. From API 19 plain set may
            // be deferred, so setExact is used, and on older versions set is exact.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                //Marshmallow android 6.0
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                manager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }else{
                manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            }
        } catch (Exception e) {
            ToyLog.d("AlarmManager.set() failed. error message : " + e.getMessage());
        }
    }
}
