/*
 * Hooks Android activity lifecycle events: for each created activity it replaces the window
 * callback with an NxWindowCallback built from the existing one, and loads display meta info once
 * NxLogManager.currentState reaches 2. The other lifecycle events only write a logcat line.
 */
package com.callalin.nexonanalyticssdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

public class NxActivitylifecycleCallback implements Application.ActivityLifecycleCallbacks{

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        NxLogcat.i("onActivityCreated:" + activity.getLocalClassName());
        Window activityWindow = activity.getWindow();
        Window.Callback currentCallback = activityWindow.getCallback();
        // Wrapping runs before the state check, so windows of activities created while
        // initialization is pending are wrapped too.
        activityWindow.setCallback(new NxWindowCallback(currentCallback));

        // States 0 and 1 mean initialize has not started, has failed or is still running; only
        // state 2 loads display info.
        if(NxLogManager.currentState < 2){
            NxLogcat.i("Current State level is " + NxLogManager.currentState);
        }
        else{
            //window Display and Application Info Load method
            NxUserEventWorker.loadDisplayMetaInfo(activity, null, null);

        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        NxLogcat.i("onActivityStarted:" + activity.getLocalClassName());

    }

    @Override
    public void onActivityResumed(Activity activity) {
        NxLogcat.i("onActivityResumed:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        NxLogcat.i("onActivityPaused:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        NxLogcat.i("onActivityStopped:" + activity.getLocalClassName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        NxLogcat.i("onActivitySaveInstanceState:" + activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NxLogcat.i("onActivityDestroyed:" + activity.getLocalClassName());
    }


}
