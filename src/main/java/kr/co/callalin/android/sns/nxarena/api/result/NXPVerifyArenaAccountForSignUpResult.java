package kr.co.callalin.android.sns.nxarena.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of /sdk/arena/verifySignUp.nx. Only the error fields are read.
 */
public class NXPVerifyArenaAccountForSignUpResult extends NXToyResult {
}
