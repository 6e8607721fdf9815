/*
 * Adapts a web-based Apple sign-in helper to two auth interfaces: the plugin-style listener API
 * (login, logout, user info, token, connection check) and a provider sign-in API. login delegates
 * to the helper's signIn and then repackages the helper's result bundle under the KEY_ID,
 * KEY_ACCESSTOKEN and KEY_EMAIL keys. signIn wraps login again and turns that bundle into a
 * provider authentication info object. The query methods read only what the helper stored from its
 * last successful sign-in, so they report not connected until a login succeeds and again after
 * logout.
 */
package kr.co.callalin.android.sns.apple;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NXPAppleSignIn extends NPAuthPlugin implements NXPSignIn {
    /**
     * Returned by getServiceName as this provider's identifier.
     */
    private final static String SERVICE_NAME = "apple";

    /**
     * Created once per instance in the constructor; it holds the stored sign-in state that every
     * query method reads.
     */
    private NXPAppleOAuthInterface appleOAuth;

    public NXPAppleSignIn(Context context) {
        super(context);
        
        appleOAuth = new NXPAppleWebOAuth(context);
    }

    @Override
    public void login(final Activity activity, final NPAuthListener listener) {
        // Versions below Lollipop (API 21) get an immediate not-supported result and the web flow
        // is never started; with a null listener the call just returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (listener != null) {
                NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity);
                listener.onResult(
                    NXToyErrorCode.APPLE_AUTH_NOT_SUPPORTED_VERSION.getCode(),
                    localeManager.getString(R.string.npres_auth_apple_not_supported_version),
                    null
                );
            }
            
            return;
        }

        appleOAuth.signIn(activity, new SignInCallback() {
            @Override
            public void onSignIn(@NonNull Bundle signInUser) {
                Bundle bundle = new Bundle();
                // Helper keys are mapped to the plugin's keys; the ID token is passed as the
                // access token, and a missing email becomes an empty string rather than null.
                bundle.putString("KEY_ID", signInUser.getString(NXPAppleWebOAuth.KEY_USERID));
                bundle.putString("KEY_ACCESSTOKEN", signInUser.getString(NXPAppleWebOAuth.KEY_ID_TOKEN));
                bundle.putString("KEY_EMAIL", signInUser.getString(NXPAppleWebOAuth.KEY_ID_EMAIL, ""));

                if (listener != null) {
                    listener.onResult(
                        NXToyErrorCode.SUCCESS.getCode(),
                        "",
                        bundle
                    );
                }
            }

            @Override
            public void onFailed(int code, @NonNull String message) {
                if (listener != null) {
                    // Code and message pass through unchanged from the helper, such as its
                    // already-in-progress or user-canceled codes.
                    listener.onResult(code, message, null);
                }
            }
        });
    }

    @Override
    public void logout(Context context, NPAuthListener listener) {
        // Clears the stored user ID, token and email; success is reported without any remote call.
        appleOAuth.signOut();

        if (listener != null) {
            listener.onResult(
                NXToyErrorCode.SUCCESS.getCode(),
                "",
                null
            );
        }
    }

    @Override
    public void getUserInfo(Context context, NPAuthListener listener) {
        if (listener == null) {
            ToyLog.d("listener parameter is null");
            return;
        }

        String accessToken = appleOAuth.getAccessToken();
        // An empty stored token means no successful sign-in since the last logout, so nothing else
        // is read.
        if (NXStringUtil.isNullOrEmpty(accessToken)) {
            listener.onResult(
                NXToyErrorCode.APPLE_AUTH_NOT_CONNTECTED.getCode(),
                "appleID not connected",
                null
            );
            return;
        }

        // Email and user ID are normalised to empty strings so the bundle never carries null for
        // them.
        String email = appleOAuth.getEmail();
        if (email == null) {
            email = "";
        }

        String userId = appleOAuth.getUserId();
        if (userId == null) {
            userId = "";
        }

        Bundle bundle = new Bundle();
        bundle.putString("KEY_ID", userId);
        bundle.putString("KEY_ACCESSTOKEN", accessToken);
        bundle.putString("KEY_EMAIL", email);

        listener.onResult(
            NXToyErrorCode.SUCCESS.getCode(),
            "",
            bundle
        );
    }

    @Override
    public void getFriends(Context context, boolean fromBeginning, NPAuthFriendsListener listener) {
        if (listener != null) {
            // Friend lists aren't available for this provider; the fixed code 90200 is returned
            // with no more-data flag and no list.
            listener.onResult(90200, "not supported", false, null);
        }
    }

    @Override
    public void getAccessToken(Context context, NPAuthListener listener) {
        if (listener == null) {
            ToyLog.d("listener parameter is null");
            return;
        }

        String accessToken = appleOAuth.getAccessToken();
        if (NXStringUtil.isNullOrEmpty(accessToken)) {
            listener.onResult(
                NXToyErrorCode.APPLE_AUTH_GET_ACCESSTOKEN_FAILED.getCode(),
                "failed to get accessToken",
                null
            );
            
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("KEY_ACCESSTOKEN", accessToken);
        
        listener.onResult(
            NXToyErrorCode.SUCCESS.getCode(),
            "",
            bundle
        );
    }

    @Override
    public void isConnect(Context context, NPAuthListener listener) {
        if (listener == null) {
            ToyLog.d("listener parameter is null");
            return;
        }

        // Based only on whether a non-empty ID token is stored locally.
        if (isConnected()) {
            listener.onResult(
                NXToyErrorCode.SUCCESS.getCode(),
                "",
                null
            );
        } else {
            listener.onResult(
                NXToyErrorCode.APPLE_AUTH_NOT_CONNTECTED.getCode(),
                "appleID not connected",
                null
            );
        }
    }

    @Override
    public boolean isConnected() {
        return appleOAuth.isConnected();
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void signIn(final Activity activity, final NXPProviderAuthenticationListener listener) {
        // Reuses login so the version check and key mapping stay in one place.
        login(activity, new NPAuthListener() {
            @Override
            public void onResult(int resultCode, String message, Bundle snsInfo) {
                // Any non-success code, including the below-Lollipop case, goes to onFailure;
                // snsInfo is read only on success, where login always supplies a bundle.
                if (resultCode != NXToyErrorCode.SUCCESS.getCode()) {
                    if (listener != null) {
                        listener.onFailure(resultCode, message);
                    }
                    return;
                }

                String accessToken = snsInfo.getString("KEY_ACCESSTOKEN");
                String id = snsInfo.getString("KEY_ID");
                String email = snsInfo.getString("KEY_EMAIL");

                if (listener != null) {
                    // The Apple login type value lets the receiver tell this provider apart from
                    // others.
                    listener.onSuccess(
                            new NXPProviderAuthenticationInfo(
                                    NXToyLoginType.LoginTypeApple.getValue(), id, accessToken, email
                            )
                    );
                }
            }
        });
    }
}
