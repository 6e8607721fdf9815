/*
 * Shows a dialog where the user enters an emailed verification code and a new password twice. It
 * checks them locally, then posts one of two verification requests, chosen by the protect mode
 * passed to newInstance. newInstance stores the theme, mode and email in the arguments bundle, and
 * createView reads them back to pick the title and, on submit, the request and the trimmed email.
 * Each server response clears the code and password fields and routes errors to the matching field
 * or an alert. Success goes once to the listener set with setResultListener, with the email
 * attached, before the dialog closes.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXCharUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.nxarena.api.request.NXPSendVerificationCodeForArenaAccountResetPasswordRequest;
import kr.co.callalin.android.sns.nxarena.api.request.NXPVerifyArenaAccountForResetPasswordRequest;
import kr.co.callalin.android.sns.nxarena.api.request.NXPVerifyUnprotectNUserRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaResetPasswordView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaResetPasswordDialog extends NPDialogBase {
    public static final String TAG = "NXPArenaResetPasswordDialog";
    /**
     * Argument key for the protect mode: the value 1 selects the reactivation title and the
     * unprotect request, and any other value selects the plain reset title and request.
     */
    private static final String KEY_PROTECT_MODE = "mode";

    /**
     * One-shot receiver of the outcome; invokeResult nulls it after its first call, so only the
     * first of success, cancel or close is ever delivered.
     */
    private NPAuthListener resultListener;
    private NXPArenaResetPasswordView resetPasswordView;

    /**
     * Builds the dialog with arguments only; setResultListener must be called separately before
     * showing it, or no result reaches the caller. The email is stored untrimmed and is trimmed
     * each time it is read back.
     */
    public static NXPArenaResetPasswordDialog newInstance(final Activity activity, int mode, final String emailId) {
        final NXPArenaResetPasswordDialog arenaResetPasswordDialog = new NXPArenaResetPasswordDialog();
        final Bundle bundle = new Bundle();
        bundle.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        bundle.putInt(KEY_PROTECT_MODE, mode);
        bundle.putString("KEY_EMAIL_ID", emailId);
        arenaResetPasswordDialog.setArguments(bundle);

        return arenaResetPasswordDialog;
    }

    @Override
    public View createView() {
        // Inflated without a parent; the cast requires the root of this layout to be an
        // NXPArenaResetPasswordView.
        resetPasswordView = (NXPArenaResetPasswordView) View.inflate(applicationContext, R.layout.nxp_nexon_arena_reset_password_view, null);
        // mode 1: reactivating a protected account instead of a plain password reset
        if (getArguments().getInt(KEY_PROTECT_MODE, 0) == 1) {
            resetPasswordView.setTitle(NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_reactivation_required_title));
        } else {
            resetPasswordView.setTitle(NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_reset_password_title));
        }
        resetPasswordView.setBackButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onBackPressed();
            }
        });

        resetPasswordView.setCloseButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                onPressCloseButton();
            }
        });

        resetPasswordView.setResetPasswordButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View view) {
                // The two length checks run in order and stop at the first failure, so with a
                // 7-character password only the password field shows the message and the confirm
                // field is never checked.
                if (resetPasswordView.getPasswordLength() < 8) {
                    resetPasswordView.setPasswordErrorMessage(
                            NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_pw_length_less_than_eight));
                    return;
                }

                if (resetPasswordView.getConfirmPasswordLength() < 8) {
                    resetPasswordView.setConfirmPasswordErrorMessage(
                            NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_pw_length_less_than_eight));
                    return;
                }

                final Editable pwEditable = resetPasswordView.getPasswordTextEditable();
                final Editable confirmPwEditable = resetPasswordView.getConfirmPasswordTextEditable();
                if (pwEditable != null && confirmPwEditable != null) {
                    // Each field is copied into a char array and then cleared right away, so from
                    // here on the view no longer holds either password, whichever branch follows.
                    final char[] password = NXCharUtil.getChars(pwEditable);
                    resetPasswordView.clearPasswordText();

                    final char[] confirmPassword = NXCharUtil.getChars(confirmPwEditable);
                    resetPasswordView.clearConfirmPasswordText();

                    // On a mismatch the user has to type both passwords again, because both fields
                    // were already cleared; both arrays are zero-filled before returning.
                    if (!NXCharUtil.equals(password, confirmPassword)) {
                        resetPasswordView.setConfirmPasswordErrorMessage(NXLocalizedString.getText(view.getContext(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_passwords_do_not_match));
                        Arrays.fill(password, '\0');
                        Arrays.fill(confirmPassword, '\0');
                        return;
                    }

                    String code = resetPasswordView.getCodeText();
                    // A missing email argument yields an empty string rather than null, and that
                    // string is sent as is.
                    String email = getArguments().getString("KEY_EMAIL_ID", "").trim();

                    // getInt without a default returns 0 when the key is absent, the same default
                    // the title choice uses, so the title and the request always agree on the
                    // mode.
                    if (getArguments().getInt(KEY_PROTECT_MODE) == 1) {
                        sendVerificationCodeForUnprotectNUser(code, email, password);
                    } else {
                        sendVerificationCode(code, email, password);
                    }
                    // This zero-filling runs as soon as the request method returns; the response
                    // arrives later through the request listener.
                    Arrays.fill(password, '\0');
                    Arrays.fill(confirmPassword, '\0');
                } else {
                    ToyLog.e("EditText is null.");
                }
            }
        });

        resetPasswordView.setResendButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                resendVerificationCode(getArguments().getString("KEY_EMAIL_ID", "").trim());
            }
        });

        resetPasswordView.setCancelButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });

        // The reset button starts disabled, and this class never re-enables it.
        resetPasswordView.setResetPasswordButtonEnabled(false);

        return resetPasswordView;
    }

    @Override
    public void onBackPressed() {
        // While a request is in flight the progress dialog is showing, so back does nothing.
        // Otherwise the caller receives 90201 with "user cancel" before the dialog closes.
        if (progressDialog.isShowing() == false) {
            invokeResult(90201, "user cancel", new Bundle());
            super.onBackPressed();
        }
    }

    public void setResultListener(NPAuthListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Same guard as back, but reports 90203 with "user close" and calls dismiss instead of the
     * base back handling.
     */
    private void onPressCloseButton() {
        if (isShowingProgressDialog() == false) {
            invokeResult(90203, "user close", new Bundle());
            dismiss();
        }
    }

    /**
     * Posts the code, email, new password and current locale. The progress dialog shown here also
     * blocks back and close until onComplete dismisses it.
     */
    private void sendVerificationCode(final String code, final String emailId, char[] password) {
        showProgressDialog();

        final String locale = NXToyCommonPreferenceController.getInstance().getLocale();

        final NXPVerifyArenaAccountForResetPasswordRequest request = new NXPVerifyArenaAccountForResetPasswordRequest(code, emailId, password, locale);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                dismissProgressDialog();

                // Every response clears the code and both password fields, so after any error the
                // user has to enter all three again.
                resetPasswordView.clearCode();
                resetPasswordView.clearPasswordText();
                resetPasswordView.clearConfirmPasswordText();

                int errorCode = result.errorCode;

                // Verification-code errors show beside the code field and password errors beside
                // the confirm field, using the server text. Other failures raise an alert and keep
                // the dialog open for another try.
                if (errorCode == NXToyErrorCode.ARENA_AUTH_WRONG_VERIFICATION_CODE.getCode()
                        || errorCode == NXToyErrorCode.ARENA_AUTH_INVALID_VERIFICATION_CODE.getCode()) {
                    resetPasswordView.setVerificationCodeErrorMessage(result.errorText);
                } else if (errorCode == NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD.getCode()
                        || errorCode == NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE.getCode()) {
                    resetPasswordView.setConfirmPasswordErrorMessage(result.errorText);
                } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, result.errorCode);
                } else {
                    // Only success reaches the listener, with the email under KEY_EMAIL_ID in the
                    // bundle, and only success dismisses the dialog.
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_EMAIL_ID", emailId);

                    invokeResult(result.errorCode, result.errorText, bundle);
                    dismiss();
                }
            }
        });
    }

    /**
     * Same flow as sendVerificationCode, but it posts the unprotect request; the response handling
     * matches it branch for branch.
     */
    private void sendVerificationCodeForUnprotectNUser(final String verificationCode, final String emailId, char[] password) {
        showProgressDialog();

        final String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        final NXPVerifyUnprotectNUserRequest request = new NXPVerifyUnprotectNUserRequest(verificationCode, emailId, password, locale);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                dismissProgressDialog();

                resetPasswordView.clearCode();
                resetPasswordView.clearPasswordText();
                resetPasswordView.clearConfirmPasswordText();

                int errorCode = result.errorCode;

                if (errorCode == NXToyErrorCode.ARENA_AUTH_WRONG_VERIFICATION_CODE.getCode()
                        || errorCode == NXToyErrorCode.ARENA_AUTH_INVALID_VERIFICATION_CODE.getCode()) {
                    resetPasswordView.setVerificationCodeErrorMessage(result.errorText);
                } else if (errorCode == NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD.getCode()
                        || errorCode == NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE.getCode()) {
                    resetPasswordView.setConfirmPasswordErrorMessage(result.errorText);
                } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, errorCode);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_EMAIL_ID", emailId);

                    invokeResult(result.errorCode, result.errorText, bundle);
                    dismiss();
                }
            }
        });
    }

    /**
     * Requests a new code for the stored email and shows the alert even on success, using the
     * localized success text instead of the server text; the code field is cleared either way.
     */
    private void resendVerificationCode(String emailId) {
        showProgressDialog();

        NXPSendVerificationCodeForArenaAccountResetPasswordRequest resendVerificationCodeForArenaAccountSignUpRequest = new NXPSendVerificationCodeForArenaAccountResetPasswordRequest(emailId, NXToyCommonPreferenceController.getInstance().getLocale());
        NXToyRequestPostman.getInstance().postRequest(resendVerificationCodeForArenaAccountSignUpRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                dismissProgressDialog();

                String resultMessage;

                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    resultMessage = result.errorText;
                } else {
                    resultMessage = NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_send_verification_code_success);
                }

                resetPasswordView.clearCode();
                NXPArenaUtil.showErrorAlert(getActivity(), resultMessage, result.errorCode);
            }
        });
    }

    /**
     * Reports at most once per listener: after a success, a later back press or close finds the
     * listener null and sends nothing more.
     */
    private void invokeResult(int errorCode, String errorText, Bundle bundle) {
        if (resultListener != null) {
            resultListener.onResult(errorCode, errorText, bundle);
            this.resultListener = null;
        }
    }
}
