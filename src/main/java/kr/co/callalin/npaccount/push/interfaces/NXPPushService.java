package kr.co.callalin.npaccount.push.interfaces;

import android.content.Context;
import android.os.Bundle;

/**
 * Registers the device's push token with the push server and is told of pushes received and
 * clicked.
 */
public interface NXPPushService {
    void registerPush(Context context, String pushToken);

    void handlePushClickEvent(Context context, Bundle bundle);

    void handlePushReceiveEvent(Context context, Bundle bundle, boolean isForegroundState);
}
