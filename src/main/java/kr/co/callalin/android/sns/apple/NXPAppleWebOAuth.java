/*
 * Runs Apple sign-in inside an in-app web dialog and keeps the result in private shared
 * preferences. signIn builds a URL from the configured server base, client ID and URL-encoded app
 * ID, opens the dialog, and registers handlers for two custom-scheme URLs that the page navigates
 * to on completion and on failure. The completion handler pulls an ID token out of the query
 * string, decodes its JWT payload for the "sub" and "email" claims, persists all three values and
 * reports them; the failure handler maps the error query parameter to a code. The callback and
 * dialog fields hold per-attempt state: each result is dispatched once, and a non-null dialog
 * blocks a second attempt.
 */
package kr.co.callalin.android.sns.apple;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NXPAppleWebOAuth implements NXPAppleOAuthInterface {
    /**
     * Filled in order with the server base URL, the client ID and the URL-encoded app ID.
     */
    private final static String APPLE_SIGN_IN_WEB_URL = "%s/page/appleid/login/%s.nx?bundleid=%s";
    /**
     * Navigations to this URL and the next one are intercepted by the dialog and routed to the
     * success and failure handlers.
     */
    private final static String APPLE_SIGN_IN_COMPLETE_SCHEME = "nexon://apple-sign-in/complete";
    private final static String APPLE_SIGN_IN_FAIL_SCHEME = "nexon://apple-sign-in/fail";
    /**
     * Bundle keys that the sign-in plugin reads from the success result, so they are
     * package-visible.
     */
    final static String KEY_USERID = "userId";
    final static String KEY_ID_TOKEN = "idToken";
    final static String KEY_ID_EMAIL = "email";
    /**
     * Value of the error parameter that is reported as a user cancel instead of a server error.
     */
    private static final String APPLE_SIGN_IN_USER_CANCELLED_MESSAGE = "user_cancelled_authorize";
    private static final String APPLE_OAUTH_PREF_NAME = "nxpAppleSignInOAuthPreference";
    private static final String ID_TOKEN_PREF_KEY_NAME = "nxpAppleSignInIdTokenKey";
    private static final String EMAIL_PREF_KEY_NAME = "nxpAppleSignInEmailKey";
    private static final String USER_ID_PREF_KEY_NAME = "nxpAppleSignInUserIdKey";

    /**
     * Guards the hand-off of signInCallback and appleSignInWebDialog so each is taken and cleared
     * in one step.
     */
    private final Object lock = new Object();

    private SharedPreferences preferences;
    /**
     * Set per attempt in signIn and cleared by the first dispatch, so later dispatches for the
     * same attempt reach no callback.
     */
    private SignInCallback signInCallback;
    private NXPWebDialog appleSignInWebDialog;
    private NXToyLocaleManager localeManager;

    public NXPAppleWebOAuth(@NonNull Context context) {
        preferences = context.getSharedPreferences(APPLE_OAUTH_PREF_NAME, Context.MODE_PRIVATE);
        localeManager = NXToyLocaleManager.getInstance(context);
    }

    @Override
    public void signIn(@NonNull Activity activity, @Nullable SignInCallback callback) {
        // A dialog still held means an earlier attempt hasn't finished; the new callback gets the
        // in-progress code, and the earlier attempt's callback is left in place.
        if (appleSignInWebDialog != null) { //하나의 request 밖에 처리하지 않음.
            if (callback != null) {
                callback.onFailed(
                    NXToyErrorCode.APPLE_AUTH_ALREADY_IN_PROGRESS.getCode(),
                    localeManager.getString(R.string.npres_auth_apple_sign_in_already_in_progress)
                );
            }
            return;
        }

        // Stored before the URL check so dispatchFailResult can reach this callback if the URL
        // can't be built.
        this.signInCallback = callback;

        String signInUrl = getSignInUrl();
        if (NXStringUtil.isNullOrEmpty(signInUrl)) {
            dispatchFailResult(
                NXToyErrorCode.APPLE_AUTH_INTERNAL_ERROR.getCode(),
                localeManager.getString(R.string.npres_auth_apple_internal_logic_error)
            );
            return;
        }

        NXPWebInfo webInfo = new NXPWebInfo(signInUrl);
        webInfo.setFullScreen(false);
        webInfo.setTitle(localeManager.getString(R.string.npres_auth_sign_in_with_apple_webview_title));
        // The handler receives the intercepted URL, whose query string carries the token or the
        // error.
        webInfo.addSchemeAction(APPLE_SIGN_IN_COMPLETE_SCHEME, createSchemeActionForSucceed());
        webInfo.addSchemeAction(APPLE_SIGN_IN_FAIL_SCHEME, createSchemeActionForFail());

        appleSignInWebDialog = NXPWebDialog.newInstance(activity, webInfo);
        appleSignInWebDialog.setSchemeActions(webInfo.getSchemeActions());
        // Closing the dialog reports a user cancel; if a scheme handler has already dispatched,
        // signInCallback is null by then and nothing more is delivered.
        appleSignInWebDialog.setCloseListener(new NPCloseListener() {
            @Override
            public void onClose(NXToyCloseResult nxToyCloseResult) {
                dispatchFailResult(
                    NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode(),
                    "user canceled"
                );
                // Clearing the field lets the next signIn start a new attempt.
                appleSignInWebDialog = null;
            }
        });
        appleSignInWebDialog.showDialog(activity, "NXPWebDialog");
    }

    @Override
    public void signOut() {
        // With the token removed, isConnected returns false and the plugin's queries report not
        // connected.
        preferences.edit()
            .remove(USER_ID_PREF_KEY_NAME)
            .remove(ID_TOKEN_PREF_KEY_NAME)
            .remove(EMAIL_PREF_KEY_NAME)
            .apply();
    }

    @Override
    public boolean isConnected() {
        // Being connected means only that a non-empty ID token is stored; no server call is made.
        return NXStringUtil.isNotEmpty(getAccessToken());
    }

    @Override
    @Nullable
    public String getAccessToken() {
        return preferences.getString(ID_TOKEN_PREF_KEY_NAME, null);
    }

    @Override
    public String getEmail() {
        return preferences.getString(EMAIL_PREF_KEY_NAME, null);
    }

    @Override
    @Nullable
    public String getUserId() {
        return preferences.getString(USER_ID_PREF_KEY_NAME, null);
    }

    private NXPWebSchemeActionListener createSchemeActionForSucceed() {
        return new NXPWebSchemeActionListener() {
            @Override
            public void actionPerformed(String scheme, String str) {
                // For a token "aaa.bbb.ccc", the middle part "bbb" is base64-decoded and parsed as
                // the JSON claims.
                String idToken = getIdToken(str);
                JSONObject claims = parseUserJson(idToken);

                String userId = null;
                String email = null;
                if (claims != null) {
                    // Missing claims give empty strings, which the check below treats the same as
                    // null.
                    userId = claims.optString("sub", "");
                    email = claims.optString("email", "");
                }

                // Email isn't required; a missing token or "sub" claim fails with a parse error
                // and nothing is stored.
                if (NXStringUtil.isNullOrEmpty(userId) || NXStringUtil.isNullOrEmpty(idToken)) {
                    dispatchFailResult(
                        NXToyErrorCode.APPLE_AUTH_PARSE_ERROR.getCode(),
                        localeManager.getString(R.string.npres_auth_apple_server_response_data_parsing_failed)
                    );
                    dismissSignInWebDialog();
                    return;
                }

                // Persisted before dispatch so the callback can already read the values through
                // the getters.
                preferences.edit()
                    .putString(USER_ID_PREF_KEY_NAME, userId)
                    .putString(ID_TOKEN_PREF_KEY_NAME, idToken)
                    .putString(EMAIL_PREF_KEY_NAME, email)
                    .apply();

                Bundle bundle = new Bundle();
                bundle.putString(KEY_USERID, userId);
                bundle.putString(KEY_ID_TOKEN, idToken);
                bundle.putString(KEY_ID_EMAIL, email);

                dispatchSignInResult(bundle);
                // The dialog field is cleared inside dismissSignInWebDialog; if the close listener
                // runs on dismiss, it finds the callback already cleared and delivers nothing.
                dismissSignInWebDialog();
            }
        };
    }

    private NXPWebSchemeActionListener createSchemeActionForFail() {
        return new NXPWebSchemeActionListener() {
            @Override
            public void actionPerformed(String scheme, String str) {
                // The error query parameter becomes the message; when it is absent, a localized
                // parse-failure text is used.
                String reason = NXStringUtil.parseQueryString(str).get("error");

                if (NXStringUtil.isNullOrEmpty(reason)) {
                    reason = localeManager.getString(R.string.npres_auth_apple_server_response_data_parsing_failed);
                }

                int errorCode = NXToyErrorCode.APPLE_AUTH_SERVER_ERROR.getCode();
                // Only the exact cancel value maps to user-canceled; any other value, including
                // the localized fallback text, stays a server error.
                if (APPLE_SIGN_IN_USER_CANCELLED_MESSAGE.equals(reason)) {
                    errorCode = NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode();
                }

                dispatchFailResult(
                    errorCode,
                    reason
                );

                dismissSignInWebDialog();
            }
        };
    }

    @Nullable
    private String getSignInUrl() {
        final NXPApplicationConfigManager configManager = NXPApplicationConfigManager.getInstance();
        try {
            // Only an encoding failure is caught here; it makes the method return null, which
            // signIn reports as an internal error.
            String baseUrl = configManager.getServerURL(NXPApplicationConfigInterface.ServerType.Bolt).getUrl();
            String clientId = configManager.getClientId();
            String appId = NXToyCommonPreferenceController.getInstance().getAppId();
            String encodedAppId = URLEncoder.encode(appId, "UTF-8");

            return String.format(APPLE_SIGN_IN_WEB_URL, baseUrl, clientId, encodedAppId);
        } catch (UnsupportedEncodingException e) {
            ToyLog.e("appleSignIn getSignInUrl exception", "error", e.toString());
        }

        return null;
    }

    @Nullable
    private String getIdToken(String str) {
        // The "token" query parameter holds a JSON object whose "id_token" field is the raw JWT.
        String encodedUser = NXStringUtil.parseQueryString(str).get("token");

        try {
            JSONObject userDecodeJson = new JSONObject(encodedUser);
            return userDecodeJson.getString("id_token");
        } catch (JSONException e) {
            // A JSON failure is logged and null is returned, which the success handler reports as
            // a parse error.
            ToyLog.e("appleSignIn encodedUser parse failed", "error", e.toString());
        }

        return null;
    }

    @Nullable
    private JSONObject parseUserJson(@Nullable String idToken) {
        String base64IdTokenSecond;
        JSONObject claims = null;

        if (!NXStringUtil.isNullOrEmpty(idToken)) {
            try {
                // A JWT has header, payload and signature parts separated by dots; only the
                // payload at index 1 is decoded.
                String[] idTokenSet = idToken.split("\\.");
                // Fewer than two parts means there is no payload, so claims stay null.
                if (idTokenSet.length < 2) {
                    ToyLog.e("appleSignIn encodedUser parse failed", "error", "idTokenSet is invalid");
                } else {
                    base64IdTokenSecond = idTokenSet[1];
                    String claimsString = NXStringUtil.base64DecodeStr(base64IdTokenSecond);

                    claims = new JSONObject(claimsString);
                }
            } catch (Exception e2) {
                // Catches any exception from decoding or parsing, so a malformed token yields null
                // instead of throwing into the scheme handler.
                ToyLog.e("appleSignIn encodedUser parse failed", "error", e2.toString());
            }
        }

        return claims;
    }

    private void dismissSignInWebDialog() {
        // The field is read and nulled under the lock before dismissing, so repeated calls dismiss
        // at most once.
        synchronized (lock) {
            NXPWebDialog dialog = appleSignInWebDialog;

            appleSignInWebDialog = null;

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private void dispatchSignInResult(Bundle bundle) {
        synchronized (lock) {
            // Take-and-clear makes the callback fire at most once per attempt, whichever of
            // success, failure or close comes first.
            SignInCallback callback = signInCallback;
            signInCallback = null;

            if (callback != null) {
                callback.onSignIn(bundle);
            }
        }
    }

    private void dispatchFailResult(int code, String message) {
        synchronized (lock) {
            // Same take-and-clear as for success; a null callback, either because none was passed
            // or because a result was already dispatched, silently drops the result.
            SignInCallback callback = signInCallback;
            signInCallback = null;

            if (callback != null) {
                callback.onFailed(code, message);
            }
        }
    }
}
