/*
 * Forwards action-performed results to a native peer. The result is serialized to JSON, or to "{}"
 * if that throws, and passed with the pointer and the constructor's resultType to native
 * OnActionPerformed. A null result or a zero pointer skips the call. Setting isNeedFree zeroes the
 * pointer after the first delivery, so later results are ignored and finalize no longer calls
 * native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.listener.NPPlateListener;

public class NXPPlateListenerJNISupport implements NPPlateListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	private int resultType = 0;
	
	public NXPPlateListenerJNISupport(long nativePtr, int resultType) {
		this.nativePtr = nativePtr;
		this.resultType = resultType;
	}
	
	public void setIsNeedFree(boolean isNeedFree) {
		this.isNeedFree = isNeedFree;
	}
	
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
	public void onActionPerformedResult(NXToyResult result) {
		if (result == null || nativePtr == 0) {
			return;
		}
		
		String resultString = "{}";
		try {
			resultString = NXJsonUtil.toJsonString(result);
		} catch (Exception e) {
			ToyLog.d("Failed to convert result to json string : " + result);
			e.printStackTrace();
		}

		OnActionPerformed(nativePtr, resultType, resultString);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	public static native void Finalize(long nativePtr);
	public static native void OnActionPerformed(long nativePtr, int resultType, String resultString);
}
