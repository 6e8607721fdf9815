/*
 * Passes an integer result code to a native peer through the pointer given at construction. A zero
 * pointer makes onResult a no-op. With isNeedFree set, the pointer is zeroed after the first call,
 * so finalize then skips native Finalize.
 */
package kr.co.callalin.npaccount.jnisupport;

import kr.co.callalin.npaccount.listener.NPGCMListener;

public class NPGCMListenerJNISupport implements NPGCMListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NPGCMListenerJNISupport(long nativePtr) {
		this.nativePtr = nativePtr;
	}

	public void setIsNeedFree(boolean isNeedFree) {
		this.isNeedFree = isNeedFree;
	}
	
	@Override
	public void onResult(int resultCode) {
		if (nativePtr == 0) {
			return;
		}
		
		OnResult(nativePtr, resultCode);
		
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
	public static native void OnResult(long nativePtr, int resultCode);
}
