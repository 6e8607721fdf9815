/*
 * Shows the advertising-consent settings dialog when a session is logged in, and otherwise reports
 * an authorization error to the listener. The dialog class is chosen from the policy API version
 * held in the common preferences. Both dialogs receive the caller's listener and report their
 * results through it.
 */
package kr.co.callalin.npaccount.push.v1;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.push.NXPPushMenuOption;
import kr.co.callalin.npaccount.push.interfaces.NXPPushMenu;
import kr.co.callalin.npaccount.push.interfaces.NXPPushSetting;
import kr.co.callalin.toy.android.ui.baseplate.NPAdInformationDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPushMenuImplV1 implements NXPPushMenu {
    @Override
    public void showMenu(@NonNull Activity activity,
                         @NonNull NXPPushSetting pushService,
                         NXPPushMenuOption menuOption,
                         NPListener resultListener) {
        NXToySessionManager sessManager = NXToySessionManager.getInstance();
        // A session type of -1 counts as not logged in: no dialog is shown, and the listener, if
        // present, gets a TOYSERVER_AUTH_NOT_VALID result tagged ShowPushNSMSSetting.
        if(sessManager.getSession().getType() == -1){

            NXToyResult result = new NXToyResult(NXToyErrorCode.TOYSERVER_AUTH_NOT_VALID.getCode(), "Not loggined user.", "", NXToyRequestTag.ShowPushNSMSSetting.getValue());
            if(resultListener != null){
                resultListener.onResult(result);
            }
        }else{


            NPAdInformationDialog dialog;
            NPPushSettingDialog dialog2;

            String title = "";
            String pushSetLabel = "";
            String smsSetLabel = "";

            // Without a menu option only the title gets a value, a localized string, while both
            // labels stay empty.
            if(menuOption != null){
                title = menuOption.getTitle();
                pushSetLabel = menuOption.getPushLabelName();
                smsSetLabel = menuOption.getSmsLabelName();
                menuOption.getEmailLabelName();
            }else{
                title = NXToyLocaleManager.getInstance(activity).getString(R.string.npres_advertisement_receiption_setting_title);
            }

            // Policy API version 1 passes title and labels separately to NPPushSettingDialog. Any
            // other version wraps the same three strings in a new NXPPushMenuOption for
            // NPAdInformationDialog.
            if(NXToyCommonPreferenceController.getInstance().getPolicyApiVer() == 1){
                dialog2 = NPPushSettingDialog.newInstance(activity, title, pushSetLabel, smsSetLabel);
                dialog2.setResultListener(resultListener);
                dialog2.showDialog(activity, "NPPushSettingDialog");
            }else{
                NXPPushMenuOption pushSetOption = new NXPPushMenuOption(title, pushSetLabel, smsSetLabel);

                dialog = NPAdInformationDialog.newInstance(activity, pushSetOption);
                dialog.setResultListener(resultListener);
                dialog.showDialog(activity, "NPAdInformationDialog");
            }
        }
    }
}
