/*
 * Arena e-mail login that keeps the signed-in session as JSON in the plugin's preferences under
 * one key. Login shows NXPArenaLoginDialog and, when the dialog reports success, stores the
 * session from its bundle before passing the result on. isConnected, getUserInfo and
 * getAccessToken all read that stored session, and logout removes it.
 */
package kr.co.callalin.android.sns.nxarena;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxarena.ui.NXPArenaLoginDialog;

/**
 * Arena e-mail account provider. Login opens the Arena login dialog, which signs in itself; the
 * session of the last successful login is kept and its presence is the connection state.
 */
public class NXPArena extends NPAuthPlugin {

	public static final String SERVICE_NAME = "nxarena";
	/**
	 * The preference key holding the session JSON; nothing here reads or writes it except login,
	 * logout and getStoredSession.
	 */
	private static final String NPSNS_PREF_NXARENA = "nxarena";

	public NXPArena(Context context) {
		super(context);
	}

	@Override
	public boolean isConnected() {
		return getStoredSession() != null;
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
	public void login(Activity activity, final NPAuthListener listener) {
		// extraData is passed to the dialog unchanged.
		NXPArenaLoginDialog dialog = NXPArenaLoginDialog.newInstance(activity, extraData);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorDetail, Bundle bundle) {
				if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
					// Only a successful result replaces the stored session, so a failed or
					// cancelled login leaves the previous one in place. commit writes before the
					// listener below is called.
					getEditor().putString(NPSNS_PREF_NXARENA, bundle.getString(KEY_TOY_SESSION)).commit();
				}
				// Unlike the dialog's own listener, the caller's listener may be null.
				if (listener != null) {
					listener.onResult(errorCode, errorDetail, bundle);
				}
			}
		});
		dialog.showDialog(activity, NXPArenaLoginDialog.TAG);
	}

	@Override
	public void logout(Context context, NPAuthListener listener) {
		// Only the local session is removed; no server is called.
		getEditor().remove(NPSNS_PREF_NXARENA).commit();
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
		// The session's nptoken serves as the access token.
		bundle.putString(KEY_ACCESSTOKEN, session.getNptoken());
		listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener listener) {
		// The token is inside the user-info bundle, so getAccessToken returns that same bundle and
		// the same not-connected failure.
		getUserInfo(context, listener);
	}

	@Override
	public void getFriends(Context context, boolean isNext, NPAuthFriendsListener listener) {
		listener.onResult(CODE_NOT_SUPPORT, "not supported", false, null);
	}

	private NXToySession getStoredSession() {
		String json = getPref().getString(NPSNS_PREF_NXARENA, null);
		// No stored JSON means no session; otherwise the JSON is parsed again on every call.
		return json == null ? null : NXJsonUtil.fromObject(json, NXToySession.class);
	}
}
