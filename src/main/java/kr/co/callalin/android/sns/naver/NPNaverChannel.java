/*
 * Connects to Naver through the shared OAuthLogin instance, which stores the access token that
 * every method reads. Login starts the SDK's login screen and, when it returns true, goes straight
 * on to getUserInfo. getUserInfo calls the profile API with the stored token, checks the answer's
 * result code and builds id, e-mail, name and token into a bundle. signIn adapts that bundle for
 * the platform sign-in, and friend lists report CODE_NOT_SUPPORT.
 */
package kr.co.callalin.android.sns.naver;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.nhn.android.naverlogin.OAuthLogin;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;

/**
 * Naver provider over the Naver login SDK, for both Naver login types. The SDK keeps the access
 * token; the user comes from Naver's profile API.
 */
public class NPNaverChannel extends NPAuthPlugin implements NXPSignIn {

	public static final String SERVICE_NAME = "naver";

	/**
	 * The same SDK instance is used throughout, so token storage and logout belong to the SDK
	 * rather than this class.
	 */
	private final OAuthLogin oAuthLogin = OAuthLogin.getInstance();

	public NPNaverChannel(Context context) {
		super(context);
	}

	@Override
	public boolean isConnected() {
		// Connected means the SDK still has a stored token.
		return oAuthLogin.getAccessToken(applicationContext) != null;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public void isConnect(Context context, NPAuthListener listener) {
		// The not-connected case is reported as CODE_NOT_SUPPORT with an empty message.
		listener.onResult(isConnected() ? NXToyErrorCode.SUCCESS.getCode() : CODE_NOT_SUPPORT, "", null);
	}

	@Override
	public void login(Activity activity, NPAuthListener listener) {
		// A false return from the login screen counts as a cancel. On true, the profile is fetched
		// at once, so login's result is the profile bundle.
		if (!oAuthLogin.startOauthLoginActivity(activity)) {
			listener.onResult(NXToyErrorCode.NAVERCHN_LOGIN_USER_CANCELED.getCode(), "user canceled", null);
			return;
		}
		getUserInfo(activity, listener);
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		oAuthLogin.logout(applicationContext);
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	/**
	 * Asks the profile API with the stored token; its failure message is passed on.
	 */
	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		String accessToken = oAuthLogin.getAccessToken(applicationContext);
		try {
			// An answer that is not JSON throws here and ends in SNS_GET_USERINFO_FAILED with the
			// exception text.
			JSONObject answer = new JSONObject(oAuthLogin.requestApi(applicationContext, accessToken, OAuthLogin.PROFILE_API_URL));
			// Only the result code "00" goes on; any other code passes the API's "message" to the
			// listener.
			if (!"00".equals(answer.getString("resultcode"))) {
				listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), answer.optString("message"), null);
				return;
			}

			JSONObject profile = answer.getJSONObject("response");
			Bundle bundle = new Bundle();
			// getString makes the id required, so a profile without one throws into the catch;
			// e-mail and name become "" when absent.
			bundle.putString(KEY_ID, profile.getString("id"));
			bundle.putString(KEY_EMAIL, profile.optString("email"));
			bundle.putString(KEY_NAME, profile.optString("name"));
			// The same token that was used for the request goes into the bundle.
			bundle.putString(KEY_ACCESSTOKEN, accessToken);
			bundle.putInt(KEY_GENDER, GENDER_NONE);
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
		} catch (JSONException e) {
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), e.toString(), null);
		}
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		// Only the stored token is read here, with no network call.
		String accessToken = oAuthLogin.getAccessToken(applicationContext);
		if (accessToken == null) {
			listener.onResult(CODE_NOT_SUPPORT, "naver not connected", null);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ACCESSTOKEN, accessToken);
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}

	/**
	 * The access token travels as the password characters; the serial-number look-up sends it to
	 * the server.
	 */
	@Override
	public void signIn(Activity activity, final NXPProviderAuthenticationListener listener) {
		login(activity, new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
					listener.onFailure(errorCode, errorDetail);
					return;
				}
				// The id comes from getString, so it was present; the token travels as characters.
				listener.onSuccess(new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNaver.getValue(),
						bundle.getString(KEY_ID), bundle.getString(KEY_ACCESSTOKEN).toCharArray(), bundle.getString(KEY_EMAIL)));
			}
		});
	}
}
