package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.WindowManager;

import java.util.Map;

/**
 * Sends the touches collected since the last run as one input-event log.
 */
class NxUserEventWorker implements Runnable {

    /**
     * Wraps the window callback of every activity created from now on.
     */
    static void registerApplicationActivityCallback(Application application) {
        application.registerActivityLifecycleCallbacks(new NxActivitylifecycleCallback());
    }

    /**
     * Loads the display from the activity when one is given, else from the context's default
     * display with the given configuration.
     */
    static void loadDisplayMetaInfo(Activity activity, Context context, Configuration configuration) {
        NxDisplayEventInfo displayEventInfo = NxDisplayEventInfo.getInstance();
        if (activity != null) {
            displayEventInfo.loadDisplayInfo(activity);
        } else if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            displayEventInfo.reloadDisplayInfo(windowManager.getDefaultDisplay(), configuration);
        }
    }

    @Override
    public void run() {
        Map<String, Object> inputEventBody = NxDisplayEventInfo.getInstance().getInputEventSequeceBody();
        if (inputEventBody != null) {
            NxLogManager.getInstance().enqueueCoreLog(SystemClock.elapsedRealtime(),
                    NxDisplayEventInfo.KEY_INPUT_EVENT_SEQUENCE_TYPE, inputEventBody, false);
        }
    }
}
