/*
 * Binds the shared Play services sign-in to the profile scope and maps the account JSON to id,
 * e-mail, display name and ID token; signIn hands login's bundle to the platform sign-in as
 * NXPProviderAuthenticationInfo.
 */
package kr.co.callalin.android.sns.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

import kr.co.callalin.android.sns.NPAuthListener;

/**
 * Google sign-in provider over Play services. Play services keeps the signed-in account, so the
 * connection state is its last signed-in account; the access token is the account's ID token.
 */
public class NPGoogleSignIn extends NPGooglePlugin implements NXPSignIn {

	public static final String SERVICE_NAME = "google";

	public NPGoogleSignIn(Context context) {
		// The profile scope picks the account that getLastSignedInAccount and signOut act on in
		// the parent class.
		super(context, GoogleApiClient.SCOPE_PROFILE);
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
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
				// The Google token goes in as a String, while the Facebook and Naver providers
				// pass theirs as char arrays, and the e-mail comes fourth.
				listener.onSuccess(new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeGoogle.getValue(),
						bundle.getString(KEY_ID), bundle.getString(KEY_ACCESSTOKEN), bundle.getString(KEY_EMAIL)));
			}
		});
	}

	@Override
	Bundle accountBundle(JSONObject account) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, account.optString("id"));
		bundle.putString(KEY_EMAIL, account.optString("email"));
		bundle.putString(KEY_NAME, account.optString("displayName"));
		// The ID token is filed under the access-token key, so getAccessToken returns it; if it is
		// missing, the value is "".
		bundle.putString(KEY_ACCESSTOKEN, account.optString("idToken"));
		// The account JSON carries no gender here, so it is always GENDER_NONE.
		bundle.putInt(KEY_GENDER, GENDER_NONE);
		return bundle;
	}
}
