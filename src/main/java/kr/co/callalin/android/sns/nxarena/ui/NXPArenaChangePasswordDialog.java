/*
 * Runs a password change for an email account. The dialog's arguments supply the email. The view's
 * reset button checks the three password fields in order, copies them into char arrays, and sends
 * the old and new passwords through NXPSendResetPasswordForSUserRequest while a progress dialog is
 * shown. The reply either marks a field with an error, shows an alert, or reports success to the
 * NPAuthListener and dismisses. Back, cancel and close report fixed result codes, but only while
 * no request is in progress, and the listener is called at most once.
 */
package kr.co.callalin.android.sns.nxarena.ui;

import android.app.Activity;
import android.content.Context;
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
import kr.co.callalin.android.sns.nxarena.api.request.NXPSendResetPasswordForSUserRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaChangePasswordView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaChangePasswordDialog extends NPDialogBase {

	public final static String TAG = "NXPArenaChangePasswordDialog";
	private static final String KEY_PROTECT_MODE = "mode";

	private NXPArenaChangePasswordView changePasswordView;
	private NPAuthListener resultListener;

	/**
	 * The email stored under "KEY_EMAIL_ID" is read back and trimmed when reset is pressed. An
	 * absent key becomes "".
	 */
	public static NXPArenaChangePasswordDialog newInstance(Activity activity, int mode, String emailId) {
		NXPArenaChangePasswordDialog dlg = new NXPArenaChangePasswordDialog();
		Bundle args = new Bundle();
		args.putInt("android:theme", NXPArenaChangePasswordDialog.getToyDefaultTheme(activity));
		args.putInt(KEY_PROTECT_MODE, mode);
		args.putString("KEY_EMAIL_ID", emailId);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public View createView() {
		changePasswordView = (NXPArenaChangePasswordView) View.inflate(applicationContext,R.layout.nxp_nexon_arena_change_password_view, null);

		changePasswordView.setBackButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onBackPressed();
			}
		});

		changePasswordView.setCloseButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onPressCloseButton();

			}
		});

		changePasswordView.setResetPasswordButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(final View v) {
				final Context context = v.getContext();
				final String language = NXToyCommonPreferenceController.getInstance().getLocale();
				// Checks run in order, and the first failure puts its message under that field and
				// stops. Example: with a current password present and a 6-char new password, only
				// the new-password error shows and the confirm field is not checked.
				if (changePasswordView.getCurrentPasswordLength() <= 0) {
					changePasswordView.setCurrentPasswordErrorMessage(NXLocalizedString.getText(context, language, R.string.npres_auth_arena_need_pw));
					return;
				}

				if (changePasswordView.getPasswordLength() < 8) {
					changePasswordView.setPasswordErrorMessage(NXLocalizedString.getText(context, language, R.string.npres_auth_arena_need_pw_length_less_than_eight));
					return;
				}

				if (changePasswordView.getConfirmPasswordLength() < 8) {
					changePasswordView.setConfirmPasswordErrorMessage(NXLocalizedString.getText(context, language, R.string.npres_auth_arena_need_pw_length_less_than_eight));
					return;
				}
                final Editable newPwEditable = changePasswordView.getPasswordTextEditable();
                final Editable confirmPwEditable = changePasswordView.getConfirmPasswordTextViewTextEditable();
                final Editable oldPwEditable = changePasswordView.getCurrentPasswordTextEditable();
                // If any field gives no Editable, the failure is only logged, and the progress
                // dialog and listener are left as they are.
                if (newPwEditable == null || confirmPwEditable == null || oldPwEditable == null) {
                    ToyLog.e("EditText is null.");
                } else {
                    final char[] newPassword = NXCharUtil.getChars(newPwEditable);
                    final char[] confirmPassword = NXCharUtil.getChars(confirmPwEditable);
                    // On a mismatch both arrays are zeroed before returning, so no plain-text copy
                    // outlives the click.
                    if (NXCharUtil.equals(newPassword, confirmPassword) == false) {
                        changePasswordView.setConfirmPasswordErrorMessage(NXLocalizedString.getText(context, NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_passwords_do_not_match));
                        Arrays.fill(newPassword, (char) 0);
                        Arrays.fill(confirmPassword, (char) 0);
                        return;
                    }
                    // The confirm copy is no longer needed. The new password stays live until the
                    // request completes.
                    Arrays.fill(confirmPassword, (char) 0);
					final char[] oldPassword = NXCharUtil.getChars(oldPwEditable);
                    final String email = getArguments().getString("KEY_EMAIL_ID", "").trim();
					sendChangePasswordForUnprotectSMode(email, oldPassword, newPassword);
				}
			}
		});

		changePasswordView.setCancelButtonListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                onBackPressed();
            }
        });
		changePasswordView.setResetPasswordButtonEnabled(false);
		return changePasswordView;
	}

    @Override
    public void onBackPressed() {
        // Back is ignored while the request's progress dialog is showing. Otherwise it reports
        // code 90201 and then closes.
        if (progressDialog.isShowing() == false) {
            invokeResult(90201, "user cancel", new Bundle());
            super.onBackPressed();
        }
    }

    public void setResultListener(NPAuthListener listener) {
		this.resultListener = listener;
	}

	/**
	 * Reports 90203 and dismisses directly, skipping the base back handling.
	 */
	private void onPressCloseButton() {
		if (isShowingProgressDialog() == false) {
			invokeResult(90203, "user close", new Bundle());
			dismiss();
		}
	}

	/**
	 * Shows the progress dialog first so that back and close stay inert until onComplete dismisses
	 * it.
	 */
	private void sendChangePasswordForUnprotectSMode(final String email, final char[] oldPassword, final char[] newPassword) {
        showProgressDialog();
        final String language = NXToyCommonPreferenceController.getInstance().getLocale();
        final NXPSendResetPasswordForSUserRequest request = new NXPSendResetPasswordForSUserRequest(email, oldPassword, newPassword, language);
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {

            @Override
            public void onComplete(NXToyResult result) {
                // The fields are cleared and both arrays zeroed on every outcome, so a retry
                // always starts from empty fields.
                dismissProgressDialog();
                changePasswordView.clearCurrentPasswordText();
                changePasswordView.clearPasswordText();
                changePasswordView.clearConfirmPasswordText();
                // wipe the plain-text passwords from memory
                Arrays.fill(oldPassword, (char) 0);
                Arrays.fill(newPassword, (char) 0);
                final int errorCode = result.errorCode;
                // A wrong current password and a new password already in use are shown under their
                // own fields. Any other non-success code opens an alert, and the dialog stays
                // open.
                if (errorCode == NXToyErrorCode.ARENA_AUTH_WRONG_PASSWORD.getCode()) {
                    changePasswordView.setCurrentPasswordErrorMessage(result.errorText);
                } else if (errorCode == NXToyErrorCode.ARENA_AUTH_PASSWORD_CURRENTLY_IN_USE.getCode()) {
                    changePasswordView.setConfirmPasswordErrorMessage(result.errorText);
                } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXPArenaUtil.showErrorAlert(getActivity(), result.errorText, errorCode);
                } else {
                    // On success the listener receives the server's code and text plus the email,
                    // and then the dialog closes.
                    Bundle data = new Bundle();
                    data.putString("KEY_EMAIL_ID", email);
                    invokeResult(result.errorCode, result.errorText, data);
                    dismiss();
                }
            }
        });
    }

	/**
	 * The listener is nulled after its first call, so later back or close events report nothing.
	 */
	private void invokeResult(int resultCode, String message, Bundle data) {
		if (resultListener != null) {
			resultListener.onResult(resultCode, message, data);
			resultListener = null;
		}
	}
}
