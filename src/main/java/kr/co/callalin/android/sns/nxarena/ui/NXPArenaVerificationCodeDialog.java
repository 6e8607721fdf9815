/*
 * Collects a verification code for the email address passed in the arguments, posts it to the
 * server to verify an account sign-up, and reports the outcome to an NPAuthListener. createView
 * wires the view's buttons: verify checks the input and calls onVerifyCode, resend calls
 * resendVerificationCode, and back, cancel and close end the dialog. Every outcome goes through
 * invokeResult, which clears the listener after use, so only the first outcome reaches it.
 * setResultListener has to be called before any outcome, or nothing is delivered.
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
import kr.co.callalin.android.sns.nxarena.api.request.NXPResendVerificationCodeForArenaAccountSignUpRequest;
import kr.co.callalin.android.sns.nxarena.api.request.NXPVerifyArenaAccountForSignUpRequest;
import kr.co.callalin.android.sns.nxarena.ui.view.NXPArenaVerificationCodeView;
import kr.co.callalin.android.sns.nxarena.util.NXPArenaUtil;
import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;

public class NXPArenaVerificationCodeDialog extends NPDialogBase {
	public static final String TAG = NXPArenaVerificationCodeDialog.class.getSimpleName();
	
	private NPAuthListener resultListener;
	private NXPArenaVerificationCodeView verifyCodeView;

	/**
	 * The email is kept in the arguments under "KEY_EMAIL_ID" so that the click handlers can read
	 * it back later, and the theme is stored under "android:theme".
	 */
	public static NXPArenaVerificationCodeDialog newInstance(Activity activity, String emailId){
		NXPArenaVerificationCodeDialog instance = new NXPArenaVerificationCodeDialog();

		Bundle args = new Bundle();
		args.putInt("android:theme", getToyDefaultTheme(activity));
		args.putString("KEY_EMAIL_ID", emailId);
		instance.setArguments(args);

		return instance;
	}
	
	@Override
	public View createView() {
		verifyCodeView = (NXPArenaVerificationCodeView) View.inflate(applicationContext, R.layout.nxp_nexon_arena_verify_code_view, null);
		verifyCodeView.setBackButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onBackPressed();
			}
		});
		verifyCodeView.setCloseButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onClosePressed();
			}
		});
		verifyCodeView.setVerifyCodeButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				// An empty code shows a localized error inline, and no request is posted.
				if(NXStringUtil.isNull(verifyCodeView.getVerificationCodeText())){
					verifyCodeView.setCodeErrorMessage(NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_need_verification_code));
				} else {
					// A missing argument falls back to "", and the email is trimmed before it is
					// sent.
					String emailId = getArguments().getString("KEY_EMAIL_ID", "");
					onVerifyCode(verifyCodeView.getVerificationCodeText(), emailId.trim());
				}
			}
		});
		verifyCodeView.setResendButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				String emailId = getArguments().getString("KEY_EMAIL_ID", "");
				resendVerificationCode(emailId.trim());
			}
		});
		// The verify button starts disabled.
		verifyCodeView.setVerifyButtonEnabled(false);
		verifyCodeView.setCancelButtonListener(new NXClickListener() {
			@Override
			protected void onSwallowClick(View v) {
				onBackPressed();
			}
		});
		return verifyCodeView;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while the progress dialog shows. Otherwise 90204 with "user cancel" is
		// sent first, and then the base class handles back.
		if(!progressDialog.isShowing()){
			invokeResult(90204, "user cancel", new Bundle());
			super.onBackPressed();
		}
	}

	public void setResultListener(NPAuthListener resultListener) {
		this.resultListener = resultListener;
	}
	
	private void onClosePressed(){
		// Close follows the same rule, sending 90203 with "user close" and then dismissing, but
		// only when no request is running.
		if(!isShowingProgressDialog()){
			invokeResult(90203, "user close", new Bundle());
			dismiss();
		}
	}
	
	private void onVerifyCode(String verificationCode, final String emailId) {
		showProgressDialog();
		NXPVerifyArenaAccountForSignUpRequest nxpSignUpArenaAccountRequest = new NXPVerifyArenaAccountForSignUpRequest(verificationCode, emailId);
		NXToyRequestPostman.getInstance().postRequest(nxpSignUpArenaAccountRequest, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult response) {
				dismissProgressDialog();
				// The typed code is cleared on every response, whether it succeeded or failed.
				verifyCodeView.clearCode();

				int resultCode = response.errorCode;
				// A wrong or invalid code shows the server text inline so the user can type again.
				// Any other failure opens an alert. In both cases the dialog stays open and the
				// listener is kept.
				if (resultCode == NXToyErrorCode.ARENA_AUTH_WRONG_VERIFICATION_CODE.getCode()
						|| resultCode == NXToyErrorCode.ARENA_AUTH_INVALID_VERIFICATION_CODE.getCode()) {
					verifyCodeView.setCodeErrorMessage(response.errorText);
				} else if(resultCode != NXToyErrorCode.SUCCESS.getCode()){
					NXPArenaUtil.showErrorAlert(getActivity(), response.errorText, resultCode);
				} else {
					// Only success hands the email back, in the extra bundle, with errorDetail
					// passed as the message, and then the dialog closes.
					Bundle extra = new Bundle();
					extra.putString("KEY_EMAIL_ID", emailId);
					invokeResult(resultCode, response.errorDetail, extra);
					dismiss();
				}
			}
		});
	}

	/**
	 * A resend never closes the dialog. Both failure and success end in showErrorAlert, and on
	 * success the server text is replaced by a localized sent message.
	 */
	private void resendVerificationCode(String emailId) {
		showProgressDialog();
		String locale = NXToyCommonPreferenceController.getInstance().getLocale();
		NXPResendVerificationCodeForArenaAccountSignUpRequest request = new NXPResendVerificationCodeForArenaAccountSignUpRequest(emailId, locale);
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult response) {
				dismissProgressDialog();

				String resultMessage;
				if (response.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					resultMessage = response.errorText;
				} else {
					resultMessage = NXLocalizedString.getText(getActivity(), NXToyCommonPreferenceController.getInstance().getLocale(), R.string.npres_auth_arena_send_verification_code_success);
				}

				verifyCodeView.clearCode();
				NXPArenaUtil.showErrorAlert(getActivity(), resultMessage, response.errorCode);
			}
		});
	}
	
	// Delivers the result once; the listener is dropped afterwards.
	private void invokeResult(int resultCode, String message, Bundle bundle){
		// Once the listener has been cleared, a later call finds it null and sends nothing. For
		// example, back pressed after a success adds no second result.
		if(resultListener != null){
			resultListener.onResult(resultCode, message, bundle);
			resultListener = null;
		}
	}
}
