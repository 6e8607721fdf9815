/*
 * Routes ending-banner events to a native peer keyed by the pointer passed at construction: click,
 * dismiss, failure and exit each go to their own native method. Calls are dropped once the pointer
 * is zero. When isNeedFree is set, the first delivered event of any kind zeroes the pointer. A
 * click followed by an exit therefore reaches native code only for the click, and finalize then
 * skips native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import android.app.Activity;

import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;

import kr.co.callalin.npaccount.listener.NPEndingBannerListener;

public class NXPEndingBannerListenerJNISupport implements NPEndingBannerListener{
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NXPEndingBannerListenerJNISupport(long nativePtr) {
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
		
		// If JSON conversion throws, OnFailed still runs with this empty object.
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
	
	@Override
	public void onExit(Activity activity) {
		if (nativePtr == 0) {
			return;
		}		
		
		// The Activity is not passed on; native code receives only the pointer.
		OnExit(nativePtr);
		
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
	
	public static native void OnExit(long nativePtr);
}
