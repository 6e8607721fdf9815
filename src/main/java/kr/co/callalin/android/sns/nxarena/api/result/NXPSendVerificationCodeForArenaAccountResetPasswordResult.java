package kr.co.callalin.android.sns.nxarena.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of /sdk/arena/sendEmailForResetPassword.nx. Only the error fields are read.
 */
public class NXPSendVerificationCodeForArenaAccountResetPasswordResult extends NXToyResult {
}
