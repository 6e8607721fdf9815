/*
 * Builds a dialog for leaving the account, on top of the user-info dialog. newInstance packs the
 * theme, title, login type and email into fragment arguments. createView reuses the parent's
 * NXPUserInfoView and wires its unregister button to a call to
 * NPAccount.unregisterNexonMembership. When that call succeeds, the optional result listener is
 * told and the dialog closes. Any other error code shows an alert with the error text, except one
 * code that is ignored silently.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.toy.android.ui.baseplate.view.NXPUserInfoView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

public class NXPNexonUnregisterDialog extends NPUserInfoDialog {
    /**
     * Set through setResultListener and called only after a successful unregister; when it is
     * null, success just dismisses the dialog.
     */
    private NPListener resultListener;
    public static NXPNexonUnregisterDialog newInstance(Activity activity,
                                                String title,
                                                int loginType,
                                                String email
    ){
        NXPNexonUnregisterDialog dialog = new NXPNexonUnregisterDialog();
        Bundle arg = new Bundle();
        // The arguments are read back later through getArguments(). The title falls back to the
        // default string in createView when the value passed here is null.
        arg.putInt("android:theme", getToyDefaultTheme(activity));
        arg.putString("title", title);
        arg.putInt("loginType", loginType);
        arg.putString("email", email);

        dialog.setArguments(arg);
        return dialog;
    }

    @Override
    public View createView() {
        // The cast relies on the parent's createView returning an NXPUserInfoView; any other view
        // type throws ClassCastException here.
        NXPUserInfoView userInfoView = (NXPUserInfoView) super.createView();
        userInfoView.setTitle(getArguments().getString("title", "계정 탈퇴"));
        String nexonUnregisterButtonName = "넥슨 계정 탈퇴";
        // setOnNexonUnregisterButton also makes the button visible, so the button is shown only in
        // dialogs that call it.
        userInfoView.setOnNexonUnregisterButton(nexonUnregisterButtonName, new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onNexonUnregister();
            }
        });
        return userInfoView;
    }

    public void setResultListener(final NPListener listener) {
        resultListener = listener;
    }
    private void onNexonUnregister() {
        // getActivity() serves both the request and the error alert, so the fragment must still be
        // attached when the result arrives.
        NPAccount.getInstance().unregisterNexonMembership(getActivity(), new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                // For this code the dialog does nothing: no alert, no listener call and no
                // dismiss, so it stays open.
                if (result.errorCode == NXToyErrorCode.NOT_USED_UNREGISTER_NEXON_ATL_2_USER.getCode()){
                    return;
                }

                // Any other non-success code leaves the dialog open under the alert, so the user
                // can press the button again.
                if(result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(getActivity());
                    builder.setMessage(result.errorText).show();
                } else {
                    // The listener runs before dismiss(), so it sees the dialog still showing.
                    if(resultListener != null) {
                        resultListener.onResult(result);
                    }
                    dismiss();
                }
            }
        });
    }
}
