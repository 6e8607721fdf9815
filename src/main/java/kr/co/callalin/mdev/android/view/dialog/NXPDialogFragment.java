/*
 * A DialogFragment base that carries its theme in the fragment arguments, sends the dialog's Back
 * key to an overridable onBackPressed, and shows and dismisses even after the host has saved its
 * state. newInstance stores the theme, onCreate copies it into the bundle handed to
 * DialogFragment, and onCreateDialog builds a Dialog with that theme. showDialog checks the
 * activity before calling show.
 */
package kr.co.callalin.mdev.android.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.toylog.ToyLog;

public class NXPDialogFragment extends DialogFragment {
    public static final String KEY_THEME = "android:theme";

    /**
     *
     * @return NXPDialogFragment instance
     */
    public static NXPDialogFragment newInstance(int theme){
        NXPDialogFragment fragment = new NXPDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(KEY_THEME, theme);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hand the theme from the arguments to DialogFragment through the saved state
        Bundle bundle = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
        // getArguments() must be non-null, so create instances through newInstance or
        // setArguments; a missing key gives 0, which builds the Dialog with the default theme, and
        // the argument value always overwrites any theme already in the saved state.
        bundle.putInt(KEY_THEME, getArguments().getInt(KEY_THEME, 0));

        super.onCreate(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final NXPDialogFragment fragment = this;
        // The anonymous Dialog only overrides Back so that subclasses can change Back handling by
        // overriding this fragment's onBackPressed.
        return new Dialog(getActivity(), getTheme()) {
            // for Android Back key
            @Override
            public void onBackPressed() {
                fragment.onBackPressed();
            }
        };
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // commitAllowingStateLoss lets the fragment be added after onSaveInstanceState; an
        // IllegalStateException is only printed, so show can return without the dialog appearing.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showDialog(Activity activity, String tag){
        // A finishing activity gets no dialog, and nothing is reported to the caller.
        if (!activity.isFinishing()){
            show(activity.getFragmentManager(), tag);
        }
    }

    public void onBackPressed(){
        ToyLog.d(NXPDialogFragment.this.getClass().getSimpleName() + " is dismiss");
        // The state-loss variant lets Back dismiss the dialog even when the activity has already
        // saved its state.
        dismissAllowingStateLoss();
    }

    public boolean isLandscape(){
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    protected final View findViewById(int id){
        // Valid only once the dialog exists; before onCreateDialog has run, getDialog() returns
        // null.
        return getDialog().findViewById(id);
    }
}
