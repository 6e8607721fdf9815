/*
 * Asks for an account email, checks its format locally, and requests a password-reset verification
 * code for it; on success it opens NXPArenaResetPasswordDialog in mode 0 for that email. A
 * progress dialog stays up while the child dialog is open, which blocks this dialog's back and
 * close handlers until the child reports back. The child's success is relayed to this dialog's own
 * one-shot listener, and then this dialog closes.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.nxarena.api.request.NXPSendVerificationCodeForArenaAccountResetPasswordRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaSendCodeView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaSendCodeDialog extends NPDialogBase {
    public static final String TAG = "NXPArenaSendCodeDialog";

    private NPAuthListener resultListener;
    private NXPArenaSendCodeView sendCodeView;

    /**
     * Arguments carry only the theme; the result listener has to be set separately through
     * setResultListener.
     */
    public static NXPArenaSendCodeDialog newInstance(final Activity activity) {
        NXPArenaSendCodeDialog arenaSendCodeDialog = new NXPArenaSendCodeDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        arenaSendCodeDialog.setArguments(bundle);

        return arenaSendCodeDialog;
    }

    @Override
    public View createView() {
        sendCodeView = (NXPArenaSendCodeView) View.inflate(applicationContext, R.layout.nxp_nexon_arena_send_code_view, null);

        sendCodeView.setBackButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        sendCodeView.setCloseButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onPressCloseButton();
            }
        });

        sendCodeView.setSendCodeButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                // The trimmed text is validated, and the trimmed value is what gets sent.
                if (NXStringUtil.isValidEmail(sendCodeView.getIdText().trim()) == false) {
                    sendCodeView.setIdErrorMessage(NXLocalizedString.getText(
                            getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_id));
                    return;
                }

                sendVerificationCode(sendCodeView.getIdText().trim());
            }
        });

        // The send button starts disabled, and this class never enables it.
        sendCodeView.setSendVerificationCodeButtonEnabled(false);
        sendCodeView.setCancelButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });

        return sendCodeView;
    }

    @Override
    public void onBackPressed() {
        // Back and cancel report 90204, while close reports 90203; both are skipped while the
        // progress dialog is showing.
        if (progressDialog.isShowing() == false) {
            invokeResult(90204, "user cancel", new Bundle());
            super.onBackPressed();
        }
    }

    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }

    private void onPressCloseButton() {
        if (isShowingProgressDialog() == false) {
            invokeResult(90203, "user close", new Bundle());
            dismiss();
        }
    }

    private void sendVerificationCode(final String emailId) {
        showProgressDialog();

        NXPSendVerificationCodeForArenaAccountResetPasswordRequest sendVerificationCodeRequest = new NXPSendVerificationCodeForArenaAccountResetPasswordRequest(emailId, NXToyCommonPreferenceController.getInstance().getLocale());
        NXToyRequestPostman.getInstance().postRequest(sendVerificationCodeRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                dismissProgressDialog();

                int errorCode = result.errorCode;

                // Format and availability errors appear under the id field with the server text,
                // any other failure raises an alert, and only success moves on to the reset dialog
                // with the same trimmed email.
                if (errorCode == NXToyErrorCode.ARENA_AUTH_INVALID_ID_FORMAT.getCode()
                        || errorCode == NXToyErrorCode.ARENA_AUTH_NOT_AVAILABLE_ID.getCode()) {
                    sendCodeView.setIdErrorMessage(result.errorText);
                } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, errorCode);
                } else {
                    showResetPasswordView(emailId);
                }
            }
        });
    }

    private void showResetPasswordView(final String emailId) {
        // This progress dialog stays showing while the child dialog is open and is dismissed only
        // when the child calls back, so this dialog's back and close handlers do nothing in the
        // meantime.
        showProgressDialog();

        NXPArenaResetPasswordDialog resetPasswordDialog = NXPArenaResetPasswordDialog.newInstance(getActivity(), 0, emailId);
        resetPasswordDialog.setResultListener(new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                dismissProgressDialog();

                // Any code other than 90204, 90203 and success leaves this dialog open without
                // reporting anything.
                if (errorCode == 90204) {
                    // cancelled: stay on this dialog
                } else if (errorCode == 90203) {
                    // On 90203 this dialog closes as well and reports 90203 to its own listener.
                    onPressCloseButton();
                } else if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    // On success the result, with the email bundle, goes to this dialog's
                    // listener, which is then cleared. onBackPressed passes the progress check,
                    // its 90204 report finds no listener, and only the base back handling runs.
                    invokeResult(errorCode, errorDetail, bundle);
                    onBackPressed();
                }
            }
        });

        resetPasswordDialog.showDialog(getActivity(), NXPArenaResetPasswordDialog.TAG);
    }

    /**
     * At most one report per listener, as in the reset dialog.
     */
    private void invokeResult(int errorCode, String errorText, Bundle bundle) {
        if (resultListener != null) {
            resultListener.onResult(errorCode, errorText, bundle);
            this.resultListener = null;
        }
    }
}
