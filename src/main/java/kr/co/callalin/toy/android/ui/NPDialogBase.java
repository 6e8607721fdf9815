/*
 * Ties subclasses into the fragment lifecycle: onCreate stores the application context and a
 * progress dialog, onCreateView asks createView for the content, and onActivityCreated calls the
 * activityCreated hook. Because onCreate runs first, applicationContext and progressDialog are
 * already set when createView runs. The remaining methods are helpers for the progress dialog, the
 * activity's state and the main thread.
 */
package kr.co.callalin.toy.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.mdev.android.view.NXProgressDialog;
import kr.co.callalin.mdev.android.view.dialog.NXPDialogFragment;

/**
 * Base of the SDK's dialogs. The view that createView returns becomes the dialog's content; a
 * null view leaves the content to createView itself.
 */
public abstract class NPDialogBase extends NXPDialogFragment {

    protected Context applicationContext;
    protected NXProgressDialog progressDialog;
    private Handler mainLooperHandler;

    /**
     * The context is not read; every caller gets the same theme.
     */
    public static int getToyDefaultTheme(Context context) {
        return R.style.ToyDialogTheme;
    }

    public abstract View createView();

    /**
     * Runs once the activity is created and the content is set.
     */
    protected void activityCreated() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the fragment attached to an activity, since getActivity's result is dereferenced
        // here.
        applicationContext = getActivity().getApplicationContext();
        progressDialog = new NXProgressDialog(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activityCreated();
    }

    /**
     * False before onCreate, while progressDialog is still null.
     */
    public boolean isShowingProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * The isShowing check keeps a second call from showing it again.
     */
    public void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (isShowingProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    protected boolean isNotRunningActivity() {
        return NXActivityUtil.isNotRunningActivity(getActivity());
    }

    protected boolean isRunningActivity() {
        return !isNotRunningActivity();
    }

    /**
     * Built on first use and reused afterwards.
     */
    protected Handler getMainLooperHandler() {
        if (mainLooperHandler == null) {
            mainLooperHandler = new Handler(Looper.getMainLooper());
        }
        return mainLooperHandler;
    }

    /**
     * Runs the action now on the main thread, or posts it there from another thread.
     */
    protected void runOnUiThread(Runnable action) {
        // On the main thread the action runs at once and has finished when this returns; from any
        // other thread it runs later, when the main looper reaches it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            getMainLooperHandler().post(action);
        }
    }
}
