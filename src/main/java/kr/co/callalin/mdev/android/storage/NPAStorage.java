package kr.co.callalin.mdev.android.storage;

import com.callalin.platform.NXPFinalizer;

/**
 * The SDK's storage singleton. NXPDisposalUtil drops it through its finalizer when the SDK is reset.
 */
public class NPAStorage {
    private static NPAStorage instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NPAStorage() {
    }

    public static NPAStorage getInstance() {
        if (instance == null) {
            synchronized (NPAStorage.class) {
                if (instance == null) {
                    instance = new NPAStorage();
                }
            }
        }
        return instance;
    }
}
