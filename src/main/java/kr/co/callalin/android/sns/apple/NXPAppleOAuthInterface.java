package kr.co.callalin.android.sns.apple;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Sign in with Apple and the credentials it keeps.
 */
public interface NXPAppleOAuthInterface {
    void signIn(@NonNull Activity activity, @Nullable SignInCallback callback);

    void signOut();

    boolean isConnected();

    @Nullable
    String getAccessToken();

    String getEmail();

    @Nullable
    String getUserId();
}
