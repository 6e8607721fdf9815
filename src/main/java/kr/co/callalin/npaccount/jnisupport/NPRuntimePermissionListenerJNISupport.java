package kr.co.callalin.npaccount.jnisupport;

import kr.co.callalin.npaccount.auth.result.NXToyRuntimePermissionResultExt;

/**
 * Told the result of a runtime permission request made for native code.
 */
public interface NPRuntimePermissionListenerJNISupport {
	void onResult(NXToyRuntimePermissionResultExt runtimePermissionResult);
}
