package com.callalin.platform.auth;

import android.app.Activity;

/**
 * A provider that can sign a user in and hand back the credentials it got.
 */
public interface NXPSignIn {
    void signIn(Activity activity, NXPProviderAuthenticationListener listener);
}
