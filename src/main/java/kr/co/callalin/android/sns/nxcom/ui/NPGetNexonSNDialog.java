/*
 * Shows a login-provider picker and, once the user signs in with the chosen provider, fetches that
 * account's Nexon serial number and reports it through NXPGetNexonSNListener. A button tap becomes
 * a login type, which goes either to a web sign-in dialog that yields a token or to native
 * provider sign-in that yields authentication info. Native info then goes to an ID/password
 * request for NXCom or a membership-ID request for other providers. Settings travel in the
 * arguments bundle, and the progress dialog brackets each asynchronous step. Success dismisses the
 * dialog; failures show a toast or alert and leave it open for another try.
 */
package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByMembershipIdRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByNXKLoginRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetNexonSNByTPARequest;
import kr.co.callalin.npaccount.auth.result.NXToyGetNexonSNByMembershipIdResult;
import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.auth.util.NPLoginUIUtil;
import kr.co.callalin.toy.android.ui.auth.view.NXPLoginSelectView;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * The type Np get nexon sn dialog.
 */
public class NPGetNexonSNDialog extends NPDialogBase implements NXPLoginSelectView.NXPLoginButtonClickListener {
	public static final String TAG = "NPGetNexonSNDialog";

	/**
	 * Title and description are read back in createView, where a null or empty value falls back to
	 * a localized default.
	 */
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SESSION = "session";
	public static final String KEY_TPASTATE = "state";
	public static final String KEY_TPATOKEN = "token";
	public static final String KEY_TOY_RESULT = "toyresult";
	/**
	 * The constant KEY_USE_NATIVE_TPA.
	 */
	public static final String KEY_USE_NATIVE_TPA = "use_native_tpa";
	/**
	 * The constant KEY_CURRENT_LOGIN_TYPE
	 */
	public static final String KEY_CURRENT_LOGIN_TYPE = "current_login_type";

	/**
	 * The interface Np get nexon sn listener.
	 */
	public interface NXPGetNexonSNListener {
		/**
		 * On success.
		 *
		 * @param result the result
		 * @param authenticationInfo the provider authentication information
		 */
		void onSuccess(@NonNull NXToyNexonSNResult result, @Nullable NXPProviderAuthenticationInfo authenticationInfo);

		/**
		 * On failure.
		 *
		 * @param errorCode the error code
		 * @param errorMsg the error message
		 */
		void onFailure(int errorCode, @NonNull String errorMsg);
	}


	/**
	 * Receives the outcome of the flow; every use is null-checked, so without a listener the flow
	 * still runs and dismisses but reports nothing.
	 */
	private NXPGetNexonSNListener resultListener;


	/**
	 * Create ID Dialog
	 *
	 * @param activity         the activity
	 * @param title            identify dialog title
	 * @param desc             identify dialog description
	 * @param useNative        the use native
	 * @param currentLoginType the current login type
	 * @return dialog
	 */
	public static NPGetNexonSNDialog newInstance(
			@NonNull Activity activity,
			@Nullable String title,
			@Nullable String desc,
			boolean useNative,
			int currentLoginType) {

		NPGetNexonSNDialog getNexonSNDialog = new NPGetNexonSNDialog();

		Bundle args = new Bundle();
		// Every setting goes into the arguments bundle, and the private getters and createView
		// read it back from there rather than from instance fields.
		args.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
		args.putBoolean(KEY_USE_NATIVE_TPA, useNative);
		args.putInt(KEY_CURRENT_LOGIN_TYPE, currentLoginType);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_DESCRIPTION, desc);

		getNexonSNDialog.setArguments(args);
		return getNexonSNDialog;
	}

	@Override
	public View createView() {
		// The cast requires the layout's root view to be an NXPLoginSelectView.
		NXPLoginSelectView npLoginView = (NXPLoginSelectView) View.inflate(applicationContext, R.layout.nxp_login_select_view, null);
		ToyLog.it(NXToyIntegrationTestCode.UseTPA, "CreateView with TPA.");

		NXToyLocaleManager localeManager = getLocaleManager();
		Bundle arguments = getArguments();
		String title = arguments.getString(KEY_TITLE, null);
		if (NXStringUtil.isNullOrEmpty(title)) {
			title = localeManager.getString(R.string.nplogin_login);
		}
		npLoginView.setTitleText(title);

		String description = arguments.getString(KEY_DESCRIPTION, null);
		if (NXStringUtil.isNullOrEmpty(description)) {
			description = localeManager.getString(R.string.np_login_guide_msg);
		}
		npLoginView.setDescriptionText(description);

		List<Integer> membershipList = getMembershipList();
		// Sorting in place works because the fixed-size list from Arrays.asList still allows
		// elements to be set.
		NPLoginUIUtil.sortDisplayPriority(membershipList);
		npLoginView.setMembershipList(membershipList);
		// Each button click arrives in onClick(String) with the button's tag.
		npLoginView.setOnLoginButtonClickListener(this);
		npLoginView.setOnCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routing the close button through onBackPressed makes it report cancellation
				// exactly like the back key.
				onBackPressed();
			}
		});
		return npLoginView;
	}

	private boolean useNative() {
		// Absent flag defaults to true, which sends every login type down the native path.
		return getArguments().getBoolean(KEY_USE_NATIVE_TPA, true);
	}

	private int getCurrentLoginType() {
		// Absent value defaults to the not-logged-in type, which getNexonSNFromNative compares
		// against the tapped login type.
		return getArguments().getInt(KEY_CURRENT_LOGIN_TYPE, NXToyLoginType.LoginTypeNotLogined.getValue());
	}

	private List<Integer> getMembershipList() {
		return Arrays.asList(
				NXToyLoginType.LoginTypeNXCom.getValue(),
				NXToyLoginType.LoginTypeFaceBook.getValue(),
				NXToyLoginType.LoginTypeGoogle.getValue(),
				NXToyLoginType.LoginTypeNaver.getValue(),
				NXToyLoginType.LoginTypeApple.getValue());
	}

	@Override
	public void onBackPressed() {
		// While a request is in progress the back press is swallowed: no cancel is reported and
		// the dialog stays open.
		if (!isShowingProgressDialog()) {
			if (resultListener != null) {
				resultListener.onFailure(NXToyErrorCode.LOGIN_USER_CANCELED.getCode(), "user canceled");
			}

			super.onBackPressed();
		}
	}

	/**
	 * Sets result listener.
	 *
	 * @param resultListener the result listener
	 */
	public void setResultListener(NXPGetNexonSNListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Web flow: only the provider's service name is used, to open a web sign-in dialog; a missing
	 * provider is logged and the tap does nothing.
	 */
	private void getNexonSNFromWeb(int loginType) {
		NXPProviderManager providerManager = NXPProviderManager.getInstance();
		final NPAuthPlugin provider = providerManager.getProvider(loginType);
		if(provider == null) {
			ToyLog.e("authPlugin is null. loginType:" + loginType);
			return;
		}


		final String tpaServiceName = provider.getServiceName();
		ToyLog.d("Login TPA : " + tpaServiceName);
		final NXPNXComLoginByTPADialog nxComLoginTPADialog = NXPNXComLoginByTPADialog.newInstance(getActivity(), tpaServiceName);
		nxComLoginTPADialog.setResultListener(new NXPNXComLoginByTPADialog.WebTPACallback() {

			@Override
			public void onSuccess(@NonNull String tpa, @NonNull String tpaState) {
				// The token and state from the web sign-in continue into the token-based serial
				// number request.
				requestNexonSNWithToken(tpa, tpaState);
			}
			@Override
			public void onFailure(@NonNull String xmlString) {
				// Web failure and close only show a toast; the listener is not told, and this
				// dialog stays open so another provider can be picked.
				NXToastUtil.show(applicationContext, xmlString, Toast.LENGTH_SHORT);
			}
		});
		nxComLoginTPADialog.setCloseListener(new NXPNXComLoginByTPADialog.WebTPACloseCallback() {
			@Override
			public void onClose() {
				int errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
				String errorMessage = getLocaleManager().getString(R.string.npres_logincancel);
				NXToastUtil.show(applicationContext, errorMessage + " (" + errorCode + ")", Toast.LENGTH_SHORT);

			}
		});
		nxComLoginTPADialog.showDialog(getActivity(), NPDialogBase.class.getSimpleName());
	}

	private void getNexonSNFromNative(int loginType) {
		NXPProviderManager providerManager = NXPProviderManager.getInstance();
		final NPAuthPlugin authPlugin = providerManager.getProvider(loginType);
		if(authPlugin == null) {
			ToyLog.d("authPlugin is null!! loginType:" + loginType);
			return;
		}

		// Signing in while a different account type is active requires logging this provider out
		// first; the sign-in then proceeds whatever result code the logout returns.
		if(getCurrentLoginType() != loginType) {
			// To change the account to retrieve nexonSN, the already signed-in account needs to be log-out first.
			authPlugin.logout(getActivity(), new NPAuthListener() {
				@Override
				public void onResult(int resultCode, String message, Bundle bundle) {
					getNexonSNWithProvider(authPlugin);
				}
			});
			return;
		}

		getNexonSNWithProvider(authPlugin);
	}

	private void getNexonSNWithProvider(@NonNull NPAuthPlugin provider) {
		// Only providers implementing NXPSignIn can sign in natively; others are logged and
		// ignored before any progress dialog appears.
		if(!(provider instanceof NXPSignIn)) {
			ToyLog.e("Can not support type. serviceName:" + provider.getServiceName());
			return;
		}

		// Progress is shown for the sign-in and dismissed in both callbacks;
		// requestNexonSNWithAuthInfo shows it again for the server request.
		showProgressDialog();
		NXPSignIn signinProvider = (NXPSignIn) provider;
		signinProvider.signIn(getActivity(), new NXPProviderAuthenticationListener() {
			@Override
			public void onSuccess(@NonNull NXPProviderAuthenticationInfo providerAuthenticationInfo) {
				dismissProgressDialog();
				requestNexonSNWithAuthInfo(providerAuthenticationInfo);
			}

			@Override
			public void onFailure(int errorCode, String errorMessage) {
				dismissProgressDialog();
				showSignInErrorMessageUsingToast(errorCode, errorMessage);
			}
		});
	}

	@NonNull
	private NXToyLocaleManager getLocaleManager() {
		return NXToyLocaleManager.getInstance(applicationContext);
	}

	private void showSignInErrorMessageUsingToast(int errorCode, String errorMessage) {
		ToyLog.d("original errorCode:" + errorCode + " , message:" + errorMessage);

		// The four provider-specific cancel codes collapse into the generic cancel code and
		// localized message, so a Google cancel shows as "<cancel text>(<LOGIN_USER_CANCELED
		// code>)"; any other error shows its own message and code unchanged.
		if (errorCode == NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode() ||
				errorCode == NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode() ||
				errorCode == NXToyErrorCode.NAVERCHN_LOGIN_USER_CANCELED.getCode() ||
				errorCode == NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode()) {
			errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
			errorMessage = getLocaleManager().getString(R.string.npres_logincancel);
		}
		NXToastUtil.show(applicationContext, errorMessage + "(" + errorCode + ")", Toast.LENGTH_SHORT);
	}

	private void requestNexonSNWithToken(String tpaToken, String tpaState) {
		showProgressDialog();
		NXToyGetNexonSNByTPARequest getNexonSNRequest = new NXToyGetNexonSNByTPARequest(tpaToken, tpaState);
		NXToyRequestPostman.getInstance().postRequest(getNexonSNRequest, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult nxtoyResult) {
				ToyLog.d("nxtoyNexonsnResult:" + nxtoyResult);
				dismissProgressDialog();
				// A server error shows an alert with the server text and keeps the dialog open for
				// retry.
				if (nxtoyResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					showAlertMessage(nxtoyResult.errorText);
				} else {
					if(resultListener != null) {
						NXToyNexonSNResult nxToyNexonSNResult = (NXToyNexonSNResult) nxtoyResult;
						// Fills the string form from the numeric serial so callers can read either
						// field, e.g. 12345 becomes "12345".
						nxToyNexonSNResult.result.nexonSNString = java.lang.Long.toString(nxToyNexonSNResult.result.nexonSN);
						// Web sign-in has no provider authentication info, so null is passed.
						resultListener.onSuccess(nxToyNexonSNResult, null);
					}
					// Dismisses on success even when no listener is set.
					dismiss();
				}
			}
		});
	}

	private void requestNexonSNWithAuthInfo(@NonNull final NXPProviderAuthenticationInfo authenticationInfo) {
		showProgressDialog();

		// Shared outcome handler for both request kinds, so success and failure are handled once
		// regardless of which request ran.
		GetNexonSNCallback callback = new GetNexonSNCallback() {
			@Override
			public void onSuccess(@NonNull NXToyNexonSNResult nxToyNexonSNResult) {
				dismissProgressDialog();
				if(resultListener != null) {

					// Auth info is passed on only in native mode; NXCom always takes this path, so
					// with native mode off an NXCom success reaches the listener with null info.
					NXPProviderAuthenticationInfo providerAuthenticationInfo = (useNative()) ? authenticationInfo : null;
					resultListener.onSuccess(nxToyNexonSNResult, providerAuthenticationInfo);
				}
				dismiss();
			}

			@Override
			public void onFailure(@NonNull String errorMessage) {
				dismissProgressDialog();

				// Password characters are wiped on failure before the alert; on success the info
				// is handed over untouched.
				authenticationInfo.clearPasswordChars();

				showAlertMessage(errorMessage);
			}
		};

		int loginType = authenticationInfo.getLoginType();
		// NXCom accounts use an ID/password request; every other login type uses the membership-ID
		// request.
		if(loginType == NXToyLoginType.LoginTypeNXCom.getValue()) {
			getNexonSNByNexonAuthInfo(authenticationInfo, callback);
		} else {
			getNexonSNByMembershipInfo(authenticationInfo, callback);
		}
	}

	private void getNexonSNByNexonAuthInfo(@NonNull NXPProviderAuthenticationInfo authInfo, @NonNull final GetNexonSNCallback resultCallback) {
		char[] passwordChars = authInfo.getPasswordChars();
		// A null or empty password fails at once with a fixed message and sends no request.
		if(NXCharUtil.isNullOrEmpty(passwordChars)) {
			resultCallback.onFailure("password is empty");
			return;
		}

		NXToyGetNexonSNByNXKLoginRequest getNexonSNRequest = new NXToyGetNexonSNByNXKLoginRequest(authInfo.getId(), passwordChars);
		NXToyRequestPostman.getInstance().postRequest(getNexonSNRequest, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult nxtoyResult) {

				if(nxtoyResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					NXToyNexonSNResult nxToyNexonSNResult = (NXToyNexonSNResult) nxtoyResult;
					// Same numeric-to-string fill as the token path, so both paths return a result
					// with both serial fields set.
					nxToyNexonSNResult.result.nexonSNString = String.valueOf(nxToyNexonSNResult.result.nexonSN);
					resultCallback.onSuccess(nxToyNexonSNResult);
				} else {
					resultCallback.onFailure(nxtoyResult.errorText);
				}
			}
		});
	}

	private void getNexonSNByMembershipInfo(@NonNull NXPProviderAuthenticationInfo authInfo, @NonNull final GetNexonSNCallback resultCallback) {

		String accessToken = null;
		// Only Naver carries its access token in the password characters; for every other type the
		// token stays null.
		if(authInfo.getLoginType() == NXToyLoginType.LoginTypeNaver.getValue()) {
			char[] passwordCharacters = authInfo.getPasswordChars();
			if(passwordCharacters != null) {
				accessToken = new String(passwordCharacters);
			}
		}

		// The Facebook business token is passed as provided for every login type.
		NXToyGetNexonSNByMembershipIdRequest getNexonSNRequest = new NXToyGetNexonSNByMembershipIdRequest(authInfo.getLoginType(), authInfo.getId(), authInfo.getFbBizToken(), accessToken);
		NXToyRequestPostman.getInstance().postRequest(getNexonSNRequest, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult nxtoyResult) {
				ToyLog.d("getNexonSNResult:" + nxtoyResult);

				if (nxtoyResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					resultCallback.onFailure(nxtoyResult.errorText);
				} else {
					NXToyGetNexonSNByMembershipIdResult membershipIdResult = (NXToyGetNexonSNByMembershipIdResult) nxtoyResult;

					NXToyNexonSNResult nexonSNResult = convertToNexonSNResult(membershipIdResult);
					resultCallback.onSuccess(nexonSNResult);
				}
			}
		});
	}

	/**
	 * The membership result holds the serial as a string; it is copied into a fresh
	 * NXToyNexonSNResult and parsed, e.g. "98765" yields 98765L.
	 */
	private NXToyNexonSNResult convertToNexonSNResult(@NonNull NXToyGetNexonSNByMembershipIdResult membershipIdResult) {
		NXToyNexonSNResult nexonSNResult = new NXToyNexonSNResult();
		nexonSNResult.result.memSNUuid = membershipIdResult.result.memSNUuid;
		nexonSNResult.result.nexonSNString = membershipIdResult.result.nexonSN;
		try {
			nexonSNResult.result.nexonSN = Long.valueOf(nexonSNResult.result.nexonSNString);
		} catch (NumberFormatException e) {
			// On a non-numeric string only the string field is kept and the numeric field retains
			// whatever value the new result starts with.
			ToyLog.d("numberFormatException e:" + e);
		}
		return nexonSNResult;
	}

	/**
	 * Internal bridge that lets both request methods report to requestNexonSNWithAuthInfo through
	 * one interface.
	 */
	private interface GetNexonSNCallback {
		void onSuccess(@NonNull NXToyNexonSNResult nxToyNexonSNResult);

		void onFailure(@NonNull String errorMessage);
	}

	private void showAlertMessage(@NonNull String message) {
		Activity attachedActivity = getActivity();
		// When the dialog is no longer attached there is no activity, so the message is silently
		// dropped.
		if(attachedActivity != null) {
			String confirmText = getLocaleManager().getString(R.string.confirm); // 확인
			// A null click listener on the positive button means the alert simply closes on
			// confirm.
			new NXPAlertDialog.Builder(attachedActivity).setMessage(message).setPositiveButton(confirmText, null).show();
		}
	}

	@Override
	public void onClick(@NonNull String buttonTag) {
		int loginType;
		try {
			// Button tags must be decimal login-type values; an unparsable tag is logged and the
			// click ignored.
			loginType = Integer.parseInt(buttonTag);
		} catch (NumberFormatException e) {
			ToyLog.e("parse failed. tag:" + buttonTag + ", exception:" + e);
			return;
		}

		// Web sign-in is used only when native mode is off and the type is not NXCom; for example
		// Google with native off goes to the web, while NXCom always signs in natively.
		if (!useNative() && loginType != NXToyLoginType.LoginTypeNXCom.getValue()) {
			getNexonSNFromWeb(loginType);
		} else {
			getNexonSNFromNative(loginType);
		}
	}
}
