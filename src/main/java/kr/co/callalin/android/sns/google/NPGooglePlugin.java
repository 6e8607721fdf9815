/*
 * Shared sign-in logic for the Play services providers, tied to the one scope a subclass passes
 * in. Each method asks GoogleApiClient about that scope's account, and the subclass's
 * accountBundle turns the account JSON into the result bundle. login, getUserInfo and
 * getAccessToken all return that same bundle, and friend lists always report CODE_NOT_SUPPORT.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;

/**
 * A provider over Play services' sign-in for one scope. Play services keeps the signed-in account
 * of each scope, so the connection state is its last signed-in account; the subclass says what of
 * the account the result bundle carries.
 */
abstract class NPGooglePlugin extends NPAuthPlugin {

	/**
	 * The scope decides which signed-in account every call below reads or signs out.
	 */
	private final String scope;

	NPGooglePlugin(Context context, String scope) {
		super(context);
		this.scope = scope;
	}

	/**
	 * Called on a non-null account, both after login and when reading the last signed-in account.
	 */
	abstract Bundle accountBundle(JSONObject account);

	@Override
	public boolean isConnected() {
		return GoogleApiClient.getLastSignedInAccount(applicationContext, scope) != null;
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		// A missing account is reported as CODE_NOT_SUPPORT, not as a login error.
		listener.onResult(isConnected() ? NXToyErrorCode.SUCCESS.getCode() : CODE_NOT_SUPPORT, "", null);
	}

	@Override
	public void login(Activity activity, NPAuthListener listener) {
		try {
			JSONObject account = GoogleApiClient.signIn(activity, scope);
			// A null account from signIn is reported as a user cancel.
			if (account == null) {
				listener.onResult(NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode(), "user canceled", null);
				return;
			}
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", accountBundle(account));
		} catch (JSONException e) {
			// A JSONException during sign-in becomes CODE_UNKNOWN_ERROR with the exception text as
			// the message.
			ToyLog.e(getServiceName() + " signIn failed :" + e);
			listener.onResult(CODE_UNKNOWN_ERROR, e.toString(), null);
		}
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		GoogleApiClient.signOut(applicationContext, scope);
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		JSONObject account = GoogleApiClient.getLastSignedInAccount(applicationContext, scope);
		if (account == null) {
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), getServiceName() + " not connected", null);
			return;
		}
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", accountBundle(account));
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		// The token is the KEY_ACCESSTOKEN entry of the user-info bundle, so this gives the same
		// result and the same not-connected failure.
		getUserInfo(context, listener);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}
}
