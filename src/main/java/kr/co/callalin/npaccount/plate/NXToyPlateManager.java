package kr.co.callalin.npaccount.plate;

import android.app.Activity;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.npaccount.listener.NPPlateListener;
import kr.co.callalin.npaccount.plate.request.NXToyGetBasePlateRequest;
import kr.co.callalin.npaccount.plate.result.NXToyBasePlateResult;
import kr.co.callalin.toy.android.ui.baseplate.NXPBasePlateDialog;
import kr.co.callalin.toy.android.ui.baseplate.NXPNexonUnregisterDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Shows the settings plate and the membership unregister dialog it opens.
 */
public class NXToyPlateManager {

    private static NXToyPlateManager instance;
    /**
     * Clearing instance makes the next getInstance build a new manager.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    public static synchronized NXToyPlateManager getInstance() {
        if (instance == null) {
            instance = new NXToyPlateManager();
        }
        return instance;
    }

    private NXToyPlateManager() {
    }

    /**
     * Shows the settings plate of the SDK's locale as the server gives it, or as it was kept from
     * the last answer when the server fails. params (JSON) goes to the help center. The listener
     * gets every result the plate reports; without any plate it gets the server's failure.
     */
    public void showPlate(final Activity activity, final String params, final NPPlateListener listener) {
        final NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        final String locale = preferenceController.getLocale();

        NXToyRequestPostman.getInstance().postRequest(new NXToyGetBasePlateRequest(locale), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d("showPlate result : " + result);
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    preferenceController.setBasePlate(locale, NXJsonUtil.toJsonString(((NXToyBasePlateResult) result).result));
                }

                String plate = preferenceController.getBasePlate(locale);
                if (NXStringUtil.isNull(plate)) {
                    listener.onActionPerformedResult(result);
                    return;
                }

                NXPBasePlateDialog dialog = NXPBasePlateDialog.newInstance(activity, plate, params);
                dialog.setPlateListener(new NXPBasePlateDialog.NXPPlateViewActionListener() {
                    @Override
                    public void onResult(String code, NXToyResult result) {
                        listener.onActionPerformedResult(result);
                    }
                });
                dialog.showDialog(activity, NXPBasePlateDialog.TAG);
            }
        });
    }

    /**
     * Shows the logged-in user with a button that unregisters the membership. The listener hears
     * of a successful unregister.
     */
    public void showNexonUnregister(Activity activity, String title, NPListener listener) {
        NXToySession session = NXToySessionManager.getInstance().getSession();

        NXPNexonUnregisterDialog dialog = NXPNexonUnregisterDialog.newInstance(activity, title, session.getType(), session.getEmailId());
        dialog.setResultListener(listener);
        dialog.showDialog(activity, "NXPNexonUnregisterDialog");
    }
}
