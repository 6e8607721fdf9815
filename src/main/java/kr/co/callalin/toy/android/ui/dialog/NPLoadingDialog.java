package kr.co.callalin.toy.android.ui.dialog;

import android.app.Activity;

import kr.co.callalin.mdev.android.view.NXProgressDialog;

/**
 * Busy spinner shown while an account call runs.
 */
public class NPLoadingDialog extends NXProgressDialog {

    public NPLoadingDialog(Activity activity) {
        super(activity);
    }
}
