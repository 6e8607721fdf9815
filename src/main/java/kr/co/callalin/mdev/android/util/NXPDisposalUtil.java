/*
 * Wipes the SDK's persisted preferences and in-memory singletons so the application can be set up
 * again from scratch. clearAllPreferences builds the list of SharedPreferences files to empty from
 * the fixed names below plus extra names registered in the default preferences. disposeToyInstance
 * calls each listed class's static finalizer through reflection. resetApplication runs both in
 * that order and then calls the application manager's onCreate again, so a failed disposal still
 * leaves preferences empty.
 */
package kr.co.callalin.mdev.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.vendor.VendorHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.storage.NPAStorage;
import kr.co.callalin.mdev.work.NXPJobManager;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.plate.NXToyPlateManager;
import kr.co.callalin.npaccount.promotion.NPPromotionPrefCtl;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.setting.NPOptionManager;

public class NXPDisposalUtil {
    /**
     * Names of the SharedPreferences files that clearAllPreferences empties; after renaming one,
     * the file stored under the old name is no longer cleared.
     */
    public final static String APP_PREF_NAME = "toy_pref";
    public final static String NEXON_COM_PREF_NAME = "nxinfo";
    public final static String AUTH_PLUGIN_PRE_NAME = "NPSNSPref";
    public final static String PUSH_PREF_NAME = "NotificationData";
    public final static String PUSH_CLASS_PREF_NAME = "RECV_CLASS_NAME";
    public final static String PUSH_GCM_PREF_NAME = "NPAccountGCMPref";
    public final static String PROMOTION_PREF_NAME = "promotion_pref";
    public final static String STORE_PREF_NAME = "com.callalin.platform.store.internal.preferences.APP_SETTINGS";
    public final static String APPLE_SIGNIN_PREF_NAME = "nxpAppleSignInOAuthPreference";

    public static void clearAllPreferences(@NonNull Context context){
        List<String> prefNameList = new ArrayList<String>(Arrays.asList(
                APP_PREF_NAME,
                NEXON_COM_PREF_NAME,
                AUTH_PLUGIN_PRE_NAME,
                PUSH_PREF_NAME,
                PUSH_CLASS_PREF_NAME,
                PUSH_GCM_PREF_NAME,
                PROMOTION_PREF_NAME,
                STORE_PREF_NAME,
                APPLE_SIGNIN_PREF_NAME
        ));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Other code can record more preference file names in this string set inside the default
        // preferences; a null or empty set adds nothing.
        Set<String> values = prefs.getStringSet("NXPCommonPrefKeySetName", null);

        if(values != null && !values.isEmpty()){
            prefNameList.addAll(values);
            // The registry key is removed once its names are queued, so a later call sees only
            // names added after this one. Nothing else in the default preferences file is removed
            // here.
            prefs.edit().remove("NXPCommonPrefKeySetName").apply();
        }

        clearPreferences(context, prefNameList);
    }

    /**
     * Each named file is opened in private mode and emptied. apply() clears the in-memory copy at
     * once and writes to disk asynchronously. A name with no stored data gives empty preferences,
     * and a duplicate name is simply cleared again.
     */
    public static void clearPreferences(@NonNull Context context, @NonNull List<String> prefNameList){
        for(String name : prefNameList){
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        }
    }

    /**
     * Returns false when no context is available or any finalizer fails. True means preferences
     * were cleared and every class was disposed; onCreate is re-run only if an Application object
     * exists.
     */
    public static boolean resetApplication(){
        boolean result;

        NXPApplicationManager nxpAppMgr = NXPApplicationManager.getInstance();
        Context applicationContext = nxpAppMgr.getApplicationContext();
        // Falls back to the base context when the application context is not set.
        if(applicationContext == null){
            applicationContext = nxpAppMgr.getBaseContext();
        }

        if (applicationContext != null){
            clearAllPreferences(applicationContext);

            result = disposeToyInstance();
            // When disposal reports a failure, re-initialization is skipped, leaving the SDK
            // disposed with its preferences already cleared.
            if (result){
                Application application = nxpAppMgr.getApplication();
                if (application != null) {
                    nxpAppMgr.onCreate(application);
                }
            }
        }else{
            result = false;
        }

        return result;
    }

    /**
     * Returns true only if every listed class finalizes without an exception. Each class must
     * declare a static field named finalizer holding an NXPFinalizer. The field is read with a
     * null receiver, so a missing field, an instance field or a null value throws and counts as a
     * failure.
     */
    public static boolean disposeToyInstance() {
        // Finalizers run in this array order.
        Class[] objectArrayForFinalize = new Class[]{
                NPAccount.class,
                NXToySessionManager.class,
                NXToyCommonPreferenceController.class,
                NexonStore.class,
                NPAStorage.class,
                NXToyLocaleManager.class,
                NXBannerManager.class,
                NXBoardManager.class,
                NXToyPlateManager.class,
                NPOptionManager.class,
                NPPromotionPrefCtl.class,
                VendorHolder.class,
                NPActivityResultManager.class,
                NXRuntimePermissionManager.class,
                NXPJobManager.class,
                NXPProviderManager.class
        };

        // finalize each class through its static NXPFinalizer field
        boolean result = true;
        for (Class cls : objectArrayForFinalize){
            try{
                Field field = cls.getDeclaredField("finalizer");
                field.setAccessible(true);
                NXPFinalizer finalizer = (NXPFinalizer)field.get(null);
                finalizer.finalize();
            }
            catch(Exception e){
                ToyLog.d("failed to finalize instance of " + cls.getName() + ". exception : " + e.toString());
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }
}
