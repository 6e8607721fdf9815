/*
 * Delivers the result of one sign-in attempt: either the provider's credentials, or an error code
 * with a message.
 */
package com.callalin.platform.auth;

import android.support.annotation.NonNull;

import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

/**
 * Outcome of NXPSignIn.signIn.
 */
public interface NXPProviderAuthenticationListener {
    void onSuccess(@NonNull NXPProviderAuthenticationInfo authenticationInfo);

    void onFailure(int errorCode, String errorMessage);
}
