package kr.co.callalin.android.sns.google;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import org.json.JSONObject;

/**
 * Google Play Games provider. The player id is the user id and the server auth code is the access
 * token; Play services keeps the signed-in player.
 */
public class NPGoogleGame extends NPGooglePlugin {

	public static final String SERVICE_NAME = "googlegame";

	public NPGoogleGame(Context context) {
		super(context, GoogleApiClient.SCOPE_GAMES);
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	Bundle accountBundle(JSONObject player) {
		Bundle bundle = new Bundle();
		bundle.putString(KEY_ID, player.optString("playerId"));
		bundle.putString(KEY_NAME, player.optString("displayName"));
		bundle.putString(KEY_ACCESSTOKEN, player.optString("serverAuthCode"));
		bundle.putInt(KEY_GENDER, GENDER_NONE);
		return bundle;
	}
}
