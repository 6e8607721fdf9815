package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Result of a runtime permission request, as sent to native code.
 */
public class NXToyRuntimePermissionResultExt extends NXToyResult {
}
