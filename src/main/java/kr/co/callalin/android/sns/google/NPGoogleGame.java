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
 * Google Play Games provider. The player id is the user id and the server auth code is the access
 * token; Play services keeps the signed-in player.
 */
public class NPGoogleGame extends NPAuthPlugin {

	public static final String SERVICE_NAME = "googlegame";

	public NPGoogleGame(Context context) {
		super(context);
	}

	@Override
	public boolean isConnected() {
		return GoogleApiClient.getLastSignedInAccount(applicationContext, GoogleApiClient.SCOPE_GAMES) != null;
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
			JSONObject player = GoogleApiClient.signIn(activity, GoogleApiClient.SCOPE_GAMES);
			if (player == null) {
				listener.onResult(NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode(), "user canceled", null);
				return;
			}
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", playerBundle(player));
		} catch (JSONException e) {
			ToyLog.e("google games signIn failed :" + e);
			listener.onResult(CODE_UNKNOWN_ERROR, e.toString(), null);
		}
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		GoogleApiClient.signOut(applicationContext, GoogleApiClient.SCOPE_GAMES);
		if (listener != null) {
			listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", null);
		}
	}

	@Override
	public void getUserInfo(Context context, NPAuthListener listener) {
		JSONObject player = GoogleApiClient.getLastSignedInAccount(applicationContext, GoogleApiClient.SCOPE_GAMES);
		if (player == null) {
			listener.onResult(NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode(), "google games not connected", null);
			return;
		}
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", playerBundle(player));
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		getUserInfo(context, listener);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}

	private Bundle playerBundle(JSONObject player) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, player.optString("playerId"));
		bundle.putString(KEY_NAME, player.optString("displayName"));
		bundle.putString(KEY_ACCESSTOKEN, player.optString("serverAuthCode"));
		bundle.putInt(KEY_GENDER, GENDER_NONE);
		return bundle;
	}
}
