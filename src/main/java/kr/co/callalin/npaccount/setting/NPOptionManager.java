/*
 * Singleton that moves option settings between NPOptions objects and the shared common preference
 * controller. setOptions writes only the fields that carry a value; a field set to -1, or an empty
 * or null login-type list, leaves the stored value as it is. getOptions reads every stored value
 * back and builds a new NPOptions, treating only a stored 1 as true. Both methods lock on the
 * class object, so a read never overlaps a write. When the finalizer runs it drops the instance,
 * and the next getInstance call creates a fresh one.
 */
package kr.co.callalin.npaccount.setting;

import android.support.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.NXPFinalizer;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class NPOptionManager {

    private static NPOptionManager instance;

    /**
     * Uses double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static NPOptionManager getInstance() {
        if (instance == null) {
            synchronized (NPOptionManager.class) {
                if (instance == null) {
                    instance = new NPOptionManager();
                }
            }
        }
        return instance;
    }

    private NPOptionManager() {
    }


    /**
     * Setting the field to null makes the next getInstance build a new manager.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };


    /**
     * Null input is only logged, and no preference changes.
     */
    public void setOptions(NPOptions options) {
        synchronized (NPOptionManager.class) {
            if (options == null) {
                ToyLog.d("setOptions param is null");
            } else {
                ToyLog.d("setOptions params:" + options);
                saveDefaultLoginTypes(options);
                saveGoogleSignInInsteadOfGcidLogin(options);
                saveUseNgsm(options);
                saveUseNexonCI(options);
            }
        }
    }


    @NonNull
    public NPOptions getOptions() {
        synchronized (NPOptionManager.class) {
            // This local named instance hides the static singleton field. Here it means the
            // preference controller.
            NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();

            String strMemberships = instance.getOptionUseMemberships();
            // The anonymous TypeToken subclass keeps the generic type LinkedList<Integer>, so the
            // stored JSON array is read back as a list of integers.
            Type loginTypeListType = new TypeToken<LinkedList<Integer>>() {
            }.getType();
            List<Integer> loginTypeList = NXJsonUtil.fromObject(strMemberships, loginTypeListType);

            int googleSignInInsteadOfGcidLogin = instance.getGoogleSignInInsteadOfGcidLogin();

            int useNgsm = instance.getUseNgsm();
            int useNexonCI = instance.getUseNexonCI();

            NPOptions options = new NPOptions(loginTypeList);


            // Any stored value other than 1, including 0 and -1, reads as false.
            options.setGoogleSignInInsteadOfGcidLogin(googleSignInInsteadOfGcidLogin == 1);
            options.setNgsmEnabled(useNgsm == 1);
            options.setUseNexonCI(useNexonCI == 1);


            return options;
        }
    }


    /**
     * Keeps only the entries accepted by isValidLoginType and stores them as a JSON array.
     * Example: a valid type plus an invalid one stores just the valid type. A list made only of
     * invalid values writes nothing and keeps the old setting. A list holding only the default
     * value forces a write of whatever the filter kept.
     */
    private void saveDefaultLoginTypes(NPOptions options) {
        List<Integer> memberships = options.getLoginTypeList();

        if (memberships != null && !memberships.isEmpty()) {
            List<Integer> validList = new LinkedList<>();
            boolean canWrite = false;

            if (memberships.size() == 1 &&
                    memberships.get(0) == NXToyLoginType.LoginTypeDefault.getValue()) {
                canWrite = true;//default 값을 초기화 하는 경우에는 작성되게
                ToyLog.d("NPOption's membership should be reset");
            }

            int size = memberships.size();
            for (int i = 0; i < size; ++i) {
                int value = memberships.get(i);

                if (NXToyLoginType.isValidLoginType(value)) {
                    validList.add(value);
                    canWrite = true;
                }
            }

            if (canWrite) {
                ToyLog.d("valid membershipList:" + validList);

                NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();
                String jsonString = NXJsonUtil.toJsonString(validList);
                instance.setOptionUseMemberships(jsonString);
            }
        } else {
            ToyLog.d("memberships size is 0");
        }
    }

    private void saveGoogleSignInInsteadOfGcidLogin(NPOptions options) {
        int googleSignInInsteadOfGcidLogin = options.getGoogleSignInInsteadOfGcidLogin();

        // -1 means "not specified". Any other value, 0 included, overwrites the stored setting.
        if (googleSignInInsteadOfGcidLogin != -1) {
            NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();
            instance.setGoogleSignInInsteadOfGcidLogin(googleSignInInsteadOfGcidLogin);
        }
    }


    private void saveUseNgsm(NPOptions options) {
        int useNgsm = options.getNgsmEnabled();

        // Same rule: -1 skips the write, and any other value is stored unchanged.
        if (useNgsm != -1) {
            NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();
            instance.setUseNgsm(useNgsm);
        }
    }

    private void saveUseNexonCI(NPOptions options) {
        int useNexonCI = options.getUseNexonCI();

        // Same rule: -1 skips the write, and any other value is stored unchanged.
        if (useNexonCI != -1) {
            NXToyCommonPreferenceController instance = NXToyCommonPreferenceController.getInstance();
            instance.setUseNexonCI(useNexonCI);
        }
    }

}
