package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;

/**
 * Google sign-in provider over Play services. Play services keeps the signed-in account, so the
 * connection state is its last signed-in account; the access token is the account's ID token.
 */
public class NPGoogleSignIn extends NPAuthPlugin implements NXPSignIn {

	public static final String SERVICE_NAME = "google";

	public NPGoogleSignIn(Context context) {
		super(context);
	}

	@Override
	public boolean isConnected() {
		return GoogleApiClient.getLastSignedInAccount(applicationContext, GoogleApiClient.SCOPE_PROFILE) != null;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		listener.onResult(isConnected() ? NXToyErrorCode.SUCCESS.getCode() : CODE_NOT_SUPPORT, "", null);
	}

	@Override
	public void login(Activity activity, NPAuthListener listener) {
		try {
			JSONObject account = GoogleApiClient.signIn(activity, GoogleApiClient.SCOPE_PROFILE);
			if (account == null) {
				listener.onResult(NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode(), "user canceled", null);
				return;
			}
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", accountBundle(account));
		} catch (JSONException e) {
			ToyLog.e("google signIn failed :" + e);
			listener.onResult(CODE_UNKNOWN_ERROR, e.toString(), null);
		}
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		GoogleApiClient.signOut(applicationContext, GoogleApiClient.SCOPE_PROFILE);
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		JSONObject account = GoogleApiClient.getLastSignedInAccount(applicationContext, GoogleApiClient.SCOPE_PROFILE);
		if (account == null) {
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), "google not connected", null);
			return;
		}
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", accountBundle(account));
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		getUserInfo(context, listener);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}

	@Override
	public void signIn(Activity activity, final NXPProviderAuthenticationListener listener) {
		login(activity, new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					listener.onFailure(errorCode, errorDetail);
					return;
				}
				listener.onSuccess(new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeGoogle.getValue(),
						bundle.getString(KEY_ID), bundle.getString(KEY_ACCESSTOKEN), bundle.getString(KEY_EMAIL)));
			}
		});
	}

	private Bundle accountBundle(JSONObject account) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, account.optString("id"));
		bundle.putString(KEY_EMAIL, account.optString("email"));
		bundle.putString(KEY_NAME, account.optString("displayName"));
		bundle.putString(KEY_ACCESSTOKEN, account.optString("idToken"));
		bundle.putInt(KEY_GENDER, GENDER_NONE);
		return bundle;
	}
}
