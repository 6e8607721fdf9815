package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;

/**
 * The push consent screen of policy API version 1, with the title and push label given directly.
 */
public class NPPushSettingDialog extends NPAdInformationDialog {
    public static final String TAG = "NPPushSettingDialog";

    public static NPPushSettingDialog newInstance(Activity activity, String title, String pushLabel, String smsLabel) {
        NPPushSettingDialog dialog = new NPPushSettingDialog();
        dialog.setArguments(createArguments(activity, title, pushLabel));
        return dialog;
    }
}
