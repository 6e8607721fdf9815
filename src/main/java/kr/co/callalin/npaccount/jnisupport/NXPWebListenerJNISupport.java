/*
 * Relays web results to a native peer: onResult serializes the result to JSON, substituting "{}"
 * when serialization throws, and calls native OnResult with the pointer. Calls with a null result
 * or a zero pointer are dropped. Setting isNeedFree makes delivery one-shot by zeroing the pointer
 * after the native call, which also keeps finalize from passing it to native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.web.listener.NXPWebListener;
import kr.co.callalin.npaccount.web.result.NXPToyWebResult;

public class NXPWebListenerJNISupport implements NXPWebListener {
	private long nativePtr;
	private boolean isNeedFree = false;

	public NXPWebListenerJNISupport(long nativePtr) {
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
	public void onResult(NXPToyWebResult result) {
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

		OnResult(nativePtr, resultString);

		if (isNeedFree) {
			nativePtr = 0;
		}
	}

	public static native void Finalize(long nativePtr);
	public static native void OnResult(long nativePtr, String resultString);
}
