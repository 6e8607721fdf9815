package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.NexonStore;

import java.util.Arrays;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.npaccount.stats.NXLog;

/**
 * The SDK's entry point for the game. The host activity hands it its lifecycle callbacks.
 */
public class NPAccount {
    private static NPAccount instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    static {
        // Loading NXLog adds its application callback, which starts analytics when the SDK is set
        // up in an application.
        NXLog.getInstance();
    }

    private NPAccount() {
    }

    /**
     * The first call with a context of an application sets the SDK up in it: the log, the
     * application manager (config, preferences and session) and the activity lifecycle callbacks.
     */
    public static synchronized NPAccount getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        NXPApplicationManager applicationManager = NXPApplicationManager.getInstance();
        if (applicationManager.getApplication() != application) {
            ToyLog.setupLogcatLogger(application.getPackageManager());
            applicationManager.onCreate(application);
            NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(application);
        }
        return getInstance();
    }

    public static synchronized NPAccount getInstance() {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    /**
     * Called from the host activity's onCreate.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ToyLog.d("onActivityCreated. activity : " + activity + ", savedInstanceState : " + savedInstanceState);
    }

    /**
     * Called from the host activity's onNewIntent.
     */
    public void onNewIntent(Intent intent) {
        ToyLog.d("onNewIntent. intent : " + intent);
    }

    /**
     * Called from the host activity's onRequestPermissionsResult. The SDK's runtime permission
     * requests get their answers here.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ToyLog.d("onRequestPermissionsResult. requestCode : " + requestCode + ", permissions : " + Arrays.toString(permissions)
                + ", grantResults : " + Arrays.toString(grantResults));
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called from the host activity's onActivityResult. The results of activities the SDK starts
     * come back here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ToyLog.d("onActivityResult. requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        NexonStore.handleActivityResult(requestCode, resultCode, data);
    }
}
