package kr.co.callalin.android.sns.nxarena.api.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer of /sdk/arena/sendEmailForUnprotectNUser.nx. Only the error fields are read.
 */
public class NXPSendEmailForUnprotectNUserResult extends NXToyResult {
}
