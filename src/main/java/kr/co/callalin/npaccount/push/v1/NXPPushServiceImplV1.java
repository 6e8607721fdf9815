/*
 * Version 1 push service. Registering sends the push token to the server and only logs the reply,
 * while click and receive events are logged and otherwise ignored.
 */
package kr.co.callalin.npaccount.push.v1;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import kr.co.callalin.npaccount.push.interfaces.NXPPushService;
import kr.co.callalin.npaccount.push.request.v1.NXToyRegisterPushRequest;

public class NXPPushServiceImplV1 implements NXPPushService {
    @Override
    public void registerPush(@NonNull Context context, String pushToken) {
        ToyLog.d("RegisterPush with pushKey:" + pushToken);
        // The listener only logs the reply, so the caller is never told whether registration
        // succeeded.
        NXToyRegisterPushRequest request = new NXToyRegisterPushRequest(pushToken);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d(result.toString());
            }
        });
    }

    @Override
    public void handlePushClickEvent(Context context, Bundle bundle) {
        ToyLog.d("v1 PushServiceImplV1 pushClickEvent  bundle: " + bundle);

    }

    @Override
    public void handlePushReceiveEvent(Context context, Bundle bundle, boolean isForegroundState) {
        ToyLog.d("v1 PushServiceImplV1 pushReceiveEvent, " + isForegroundState + " , bundle:" + bundle);

    }
}
