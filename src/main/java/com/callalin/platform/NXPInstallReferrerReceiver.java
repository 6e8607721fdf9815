/*
 * Receives a broadcast, logs its referrer extra and ordered-broadcast state, then passes the same
 * intent on to other receivers named in this receiver's own manifest meta-data. dispatchEvent
 * looks up the receiver entry through PackageManager by the intent's component. It reads every
 * meta-data value as a fully qualified class name, creates each class with its no-argument
 * constructor and calls its onReceive with the same context and intent.
 */
package com.callalin.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.callalin.core.toylog.ToyLog;

import java.util.Iterator;

public class NXPInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        ToyLog.dd("isOrderedBroadCast:" + isOrderedBroadcast() + ", resultCode:" + getResultCode() + ", resultData:" +
                getResultData());
        ToyLog.dd("onReceive Context:" + context + " intent:" + intent);
        ToyLog.dd("referrer:" + referrer);
        dispatchEvent(context, intent);
    }

    private void dispatchEvent(Context context, Intent intent) {
        if (intent == null) {
            ToyLog.d("intent is null in dispatchEvent");
            return;
        }

        try {
            ToyLog.dd("componentName:" + intent.getComponent());
            // GET_META_DATA is needed for metaData to be filled; without it the bundle is null and
            // the early return below would always fire.
            ActivityInfo activityInfo = context.getPackageManager().getReceiverInfo(intent.getComponent(),
                    PackageManager.GET_META_DATA);
            if (activityInfo.metaData == null) {
                ToyLog.dd("no meta-data declared for receiver");
                return;
            }
            Iterator<String> iter = activityInfo.metaData.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = activityInfo.metaData.getString(key);
                ToyLog.dd("meta key:" + key + " , meta value:" + value);

                // Failures are caught per entry, so one bad class name does not stop the remaining
                // receivers; a value that is not a string reads as null, fails in Class.forName
                // and lands in the same catch.
                try {
                    BroadcastReceiver broadcastReceiver =
                            (BroadcastReceiver) Class.forName(value).newInstance();
                    if (broadcastReceiver != null) {
                        broadcastReceiver.onReceive(context, intent);
                    }
                } catch (Exception e) {
                    ToyLog.dd("BroadcastReceiver class not found. name:" + value);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            ToyLog.dd("Package name not found. error:" + e.toString());
        }
    }
}
