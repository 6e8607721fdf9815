package kr.co.callalin.mdev.android.activity;

import android.content.Intent;
import android.util.SparseArray;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

/**
 * Hands the result of an activity the SDK started to the callback registered for its request
 * code. The host activity's onActivityResult reaches it through NPAccount.
 */
public class NPActivityResultManager {
    private static NPActivityResultManager instance;
    /**
     * When run, drops the cached singleton and its callbacks.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private final SparseArray<ActivityResultCallback> callbacks = new SparseArray<>();

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private NPActivityResultManager() {
    }

    public static NPActivityResultManager getInstance() {
        if (instance == null) {
            synchronized (NPActivityResultManager.class) {
                if (instance == null) {
                    instance = new NPActivityResultManager();
                }
            }
        }
        return instance;
    }

    /**
     * A later registration for the same request code replaces the earlier one.
     */
    public void registerActivityResultCallback(int requestCode, ActivityResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * Each callback runs once: it is removed before it is called. A result with no callback is
     * only logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            ToyLog.d("no activity result callback for requestCode : " + requestCode);
            return;
        }
        callbacks.remove(requestCode);
        callback.onActivityResult(requestCode, resultCode, data);
    }
}
