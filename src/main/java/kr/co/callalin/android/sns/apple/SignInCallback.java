package kr.co.callalin.android.sns.apple;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Outcome of one Apple sign-in. The user bundle holds "userId", "idToken" and "email".
 */
public interface SignInCallback {
    void onSignIn(@NonNull Bundle user);

    void onFailed(int code, @NonNull String message);
}
