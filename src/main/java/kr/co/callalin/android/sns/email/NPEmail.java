/*
 * Signs in to an e-mail account through the shared id and password dialog. The dialog calls back
 * into onLogin, which sends a sign-in request, fills the caller's session on success and returns
 * it as JSON; login then stores that JSON and the typed id in this provider's preferences. A
 * stored session means the account is connected, and user info and the access token are read from
 * it. Logout removes the session but keeps the last id.
 */
package kr.co.callalin.android.sns.email;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Arrays;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComLoginDialog;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * E-mail account provider. It signs in with an id and password in the same dialog as NXCom and
 * keeps the session of its last successful login, whose presence is the connection state. This
 * account type has no sign-up or account search in the SDK.
 */
public class NPEmail extends NPAuthPlugin implements NPNXComLoginDialog.NPNexonComDialogEvent {

	public static final String SERVICE_NAME = "email";

	public NPEmail(Context context) {
		super(context);
	}

	/**
	 * The account type sent with the sign-in.
	 */
	protected int getLoginType() {
		// The same value is sent with the request and then set as the session type after a
		// successful sign-in.
		return NXToyLoginType.LoginTypeEmail.getValue();
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public boolean isConnected() {
		// True exactly when a session JSON is stored under the service name; logout removes it.
		return getStoredSession() != null;
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		// An account that is not connected is answered with CODE_NOT_SUPPORT rather than a
		// separate not-connected code.
		listener.onResult(isConnected() ? NXToyErrorCode.SUCCESS.getCode() : CODE_NOT_SUPPORT, "", null);
	}

	@Override
	public void login(Activity activity, final NPAuthListener listener) {
		// The dialog is prefilled with the last id that signed in, or left empty if there is none.
		String lastId = getPref().getString(getServiceName() + "Id", "");
		NPNXComLoginDialog dialog = NPNXComLoginDialog.newInstance(activity, lastId, extraData);
		// The dialog's login, authentication, sign-up and search events come back to this class.
		dialog.setEventHandler(this);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				// Session and id are committed before the listener is told, so isConnected is
				// already true inside its callback.
				if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					getEditor().putString(getServiceName(), bundle.getString(KEY_TOY_SESSION))
							.putString(getServiceName() + "Id", bundle.getString(NPNXComLoginDialog.KEY_NEXON_ACCOUNT_ID))
							.commit();
				}
				if (listener != null) {
					listener.onResult(errorCode, errorDetail, bundle);
				}
			}
		});
		dialog.showDialog(activity, NPNXComLoginDialog.TAG);
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		// Only the session is removed; the id key stays, so the next login is still prefilled.
		getEditor().remove(getServiceName()).commit();
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		NXToySession session = getStoredSession();
		if (session == null) {
			listener.onResult(CODE_NOT_SUPPORT, "not connected", null);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, session.getAccountId());
		bundle.putString(KEY_EMAIL, session.getEmailId());
		bundle.putString(KEY_ACCESSTOKEN, session.getNptoken());
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		NXToySession session = getStoredSession();
		if (session == null) {
			listener.onResult(CODE_NOT_SUPPORT, "not connected", null);
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(KEY_ACCESSTOKEN, session.getNptoken());
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		// Friends are not supported: no list and no next page.
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}

	/**
	 * Signs in with the typed id and password. Only a guest session passes its npsn. The password
	 * is wiped once the answer is in.
	 */
	@Override
	public void onLogin(Activity activity, final String id, final char[] password, final NXToySession session, final NPAuthListener listener) {
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		// Only a guest session passes its npsn; every other session type sends "0". A guest with
		// npsn 123 sends "123".
		String npsn = session.getType() == NXToyLoginType.LoginTypeGuest.getValue() ? String.valueOf(session.getNpsn()) : "0";
		NXToySignInRequest request = new NXToySignInRequest(npsn, id, password, pref.getUUID(), pref.getUUID2(), getLoginType(),
				new NXToySignInRequestOptionalBody(activity, NXStringUtil.isValidEmail(id) ? id : "", null));

		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					// The caller's session object is updated in place and turns into an
					// e-mail-type session for this id.
					NXToyLoginResult.ResultSet resultSet = ((NXToyLoginResult) result).result;
					session.setNpsn(resultSet.npSN);
					session.setNPToken(resultSet.npToken);
					session.setUMKey(resultSet.umKey);
					session.setType(getLoginType());
					session.setAccountId(id);
					session.setEmailId(NXStringUtil.isValidEmail(id) ? id : "");
				}

				Bundle bundle = new Bundle();
				bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
				// The session JSON is sent even on failure. On success, it is what login's result
				// handler stores.
				bundle.putString(KEY_TOY_SESSION, NXJsonUtil.toJsonString(session));
				// The password characters are overwritten on success and on failure, before the
				// listener runs.
				Arrays.fill(password, '\0');
				listener.onResult(result.errorCode, result.errorText, bundle);
			}
		});
	}

	@Override
	public void onNeedShowNXAuth(Activity activity, NXToySession session, String encrypt, NPAuthListener listener) {
		// Only logs; the listener is not called.
		ToyLog.d(getServiceName() + " has no real-name authentication");
	}

	/**
	 * This account type needs no real-name authentication, so the step is refused.
	 */
	@Override
	public void onPrepareNXAuth(Activity activity, NXToySession session, NPAuthListener listener) {
		// The refusal is wrapped in the same result bundle shape that onLogin returns.
		NXToyResult result = new NXToyResult(CODE_NOT_SUPPORT, "not supported", "");
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
		listener.onResult(result.errorCode, result.errorText, bundle);
	}

	@Override
	public void onSignUpNXCom(Activity activity, NPAuthListener listener) {
		ToyLog.d(getServiceName() + " has no sign-up");
	}

	@Override
	public void onSearchID(Activity activity) {
		ToyLog.d(getServiceName() + " has no id search");
	}

	@Override
	public void onSearchPassword(Activity activity) {
		ToyLog.d(getServiceName() + " has no password search");
	}

	private NXToySession getStoredSession() {
		String json = getPref().getString(getServiceName(), null);
		// No stored JSON means not connected; otherwise the JSON is parsed back into a session.
		return json == null ? null : NXJsonUtil.fromObject(json, NXToySession.class);
	}
}
