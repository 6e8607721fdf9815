package kr.co.callalin.mdev.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.callalin.npaccount.R;

/**
 * Busy spinner over the activity. Back does not close it; the caller dismisses it.
 */
public class NXProgressDialog extends Dialog {

    public NXProgressDialog(Activity activity) {
        super(activity, R.style.ToyDialogTheme);
        setCancelable(false);
        setContentView(new ProgressBar(activity));
    }
}
