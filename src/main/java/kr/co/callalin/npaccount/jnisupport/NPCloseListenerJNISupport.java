/*
 * Bridges close results from the Java listener interface to a native peer identified by a pointer:
 * onClose serializes the result to JSON and passes it, with the pointer, to the native OnClose
 * method. A null result or a zero pointer drops the call. With isNeedFree set, the pointer is
 * zeroed after the first delivery, which stops later callbacks and keeps finalize from passing it
 * to native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;

public class NPCloseListenerJNISupport implements NPCloseListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NPCloseListenerJNISupport(long nativePtr) {
		this.nativePtr = nativePtr;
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
	public void onClose(NXToyCloseResult result) {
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
		
		OnClose(nativePtr, resultString);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	public static native void Finalize(long nativePtr);
	public static native void OnClose(long nativePtr, String resultString);
}
