/*
 * Routes banner events to a native peer addressed by the constructor's pointer: a click with its
 * switch text, a dismissal, or a failure. Each callback returns early when the pointer is zero and
 * otherwise calls the matching native method. If isNeedFree is set, it then zeroes the pointer, so
 * whichever event arrives first is the only one delivered. finalize passes a still-nonzero pointer
 * to native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import android.app.Activity;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.listener.NPBannerListener;

public class NXPBannerListenerJNISupport implements NPBannerListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NXPBannerListenerJNISupport(long nativePtr) {
		this.nativePtr = nativePtr;
	}
	
	public void setIsNeedFree(boolean isNeedFree) {
		this.isNeedFree = isNeedFree;
	}
	
	
	@Override
	public void onBannerClick(Activity activity, String switchText) {
		if (nativePtr == 0) {
			return;
		}
		
		// The Activity argument is not forwarded; switchText passes through unchanged, null
		// included.
		OnBannerClick(nativePtr, switchText);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}

	@Override
	public void onFailed(NXToyResult result) {
		if (result == null || nativePtr == 0) {
			return;
		}
		
		// This is the fallback sent to OnFailed when serialization throws; the failure is only
		// logged.
		String resultString = "{}";
		try {
			resultString = NXJsonUtil.toJsonString(result);
		} catch (Exception e) {
			ToyLog.d("Failed to convert result to json string : " + result);
			e.printStackTrace();
		}
		
		OnFailed(nativePtr, resultString);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	@Override
	public void onDismissBanner() {
		if (nativePtr == 0) {
			return;
		}		
		
		OnDismissBanner(nativePtr);
		
		if (isNeedFree) {
			nativePtr = 0;
		}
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
	
	public static native void Finalize(long nativePtr);
	
	public static native void OnBannerClick(long nativePtr, String switchText);

	public static native void OnDismissBanner(long nativePtr);
	
	public static native void OnFailed(long nativePtr, String resultString);
}
