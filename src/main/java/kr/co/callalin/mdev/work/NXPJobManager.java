/*
 * Builds the singleton lazily. Once the finalizer clears the field, the next getInstance builds a
 * fresh instance.
 */
package kr.co.callalin.mdev.work;

import com.callalin.platform.NXPFinalizer;

/**
 * The SDK's job singleton. NXPDisposalUtil drops it through its finalizer when the SDK is reset.
 */
public class NXPJobManager {
    private static volatile NXPJobManager instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXPJobManager() {
    }

    public static NXPJobManager getInstance() {
        // This is the only volatile read on the fast path. The recheck under the lock stops two
        // racing threads from each creating an instance.
        NXPJobManager result = instance;
        if (result == null) {
            synchronized (NXPJobManager.class) {
                result = instance;
                if (result == null) {
                    result = new NXPJobManager();
                    instance = result;
                }
            }
        }
        return result;
    }
}
