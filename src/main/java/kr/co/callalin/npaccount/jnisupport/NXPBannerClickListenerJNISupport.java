package kr.co.callalin.npaccount.jnisupport;

import com.callalin.core.util.NXStringUtil;

import kr.co.callalin.npaccount.listener.NPBannerClickListener;

public class NXPBannerClickListenerJNISupport implements NPBannerClickListener {
	private long nativePtr;
	private boolean isNeedFree = false;
	
	public NXPBannerClickListenerJNISupport(long nativePtr) {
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
	public void onClickBanner(String landInfo) {
		if (nativePtr == 0) {
			return;
		}
		
		// A null landInfo is sent as an empty string. Either way the pointer is cleared when
		// isNeedFree is set, so the native peer is reached only once.
		if (NXStringUtil.isNull(landInfo)) {
			OnClickBanner(nativePtr, "");
		} else {
			OnClickBanner(nativePtr, landInfo);
		}
		
		if (isNeedFree) {
			nativePtr = 0;
		}
	}
	
	public static native void Finalize(long nativePtr);
	public static native void OnClickBanner(long nativePtr, String landInfo);
}
