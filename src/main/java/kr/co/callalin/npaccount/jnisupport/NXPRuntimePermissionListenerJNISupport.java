/*
 * Carries runtime-permission results to a native peer: onResult turns the result into JSON,
 * falling back to "{}" when conversion throws, and passes it with the pointer to native OnResult.
 * A null result or a zero pointer makes the call a no-op. With isNeedFree set, the first delivered
 * result zeroes the pointer, after which finalize skips native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.auth.result.NXToyRuntimePermissionResultExt;

public class NXPRuntimePermissionListenerJNISupport implements NPRuntimePermissionListenerJNISupport {
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NXPRuntimePermissionListenerJNISupport(long nativePtr) {
		this.nativePtr = nativePtr;
	}
	
	public void setIsNeedFree(boolean isNeedFree) {
		this.isNeedFree = isNeedFree;
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (nativePtr != 0) {
				Finalize(nativePtr);
			}
		} finally {
			super.finalize();
		}
	}
	
	@Override
	public void onResult(NXToyRuntimePermissionResultExt runtimePermissionResult) {
		if (runtimePermissionResult == null || nativePtr == 0) {
			return;
		}
		
		String resultString = "{}";
		try {
			resultString = NXJsonUtil.toJsonString(runtimePermissionResult);
		} catch (Exception e) {
			ToyLog.d("Failed to convert result to json string : " + runtimePermissionResult);
			e.printStackTrace();
		}
		
		OnResult(nativePtr, resultString);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	public static native void Finalize(long nativePtr);
	public static native void OnResult(long nativePtr, String resultString);
}
