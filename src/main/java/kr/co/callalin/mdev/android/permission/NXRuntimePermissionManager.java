package kr.co.callalin.mdev.android.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.View;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

import java.util.Arrays;

import kr.co.callalin.npaccount.auth.result.NXToyRuntimePermissionResultExt;
import kr.co.callalin.npaccount.jnisupport.NPRuntimePermissionListenerJNISupport;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Asks for runtime permissions on the SDK's behalf. The host activity's onRequestPermissionsResult
 * reaches it through NPAccount.
 */
public class NXRuntimePermissionManager {
    private static NXRuntimePermissionManager instance;
    /**
     * When run, drops the cached singleton and the listeners still waiting.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private final SparseArray<NXRuntimePermissionListener> listeners = new SparseArray<>();

    private NXRuntimePermissionManager() {
    }

    public static NXRuntimePermissionManager getInstance() {
        if (instance == null) {
            synchronized (NXRuntimePermissionManager.class) {
                if (instance == null) {
                    instance = new NXRuntimePermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * True when every result is PERMISSION_GRANTED.
     */
    public static boolean isGrantsAllPermission(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * When every permission is already granted, the listener is answered at once. Otherwise an
     * alert under the info's title tells why each missing permission is needed, and its button
     * asks Android for all of them; the answer reaches the listener through
     * onRequestPermissionsResult.
     */
    public void requestPermissionsInternal(final Activity activity, NXPRequestPermissionInfo requestPermissionInfo, final int requestCode, NXRuntimePermissionListener listener) {
        final String[] permissions = requestPermissionInfo.getPermissions();

        StringBuilder descriptions = new StringBuilder();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (descriptions.length() > 0) {
                    descriptions.append('\n');
                }
                descriptions.append(requestPermissionInfo.getDescription(permission));
            }
        }

        if (descriptions.length() == 0) {
            int[] grantResults = new int[permissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            listener.onResult(requestCode, permissions, grantResults);
            return;
        }

        listeners.put(requestCode, listener);
        new NXPAlertDialog.Builder(activity)
                .setTitle(requestPermissionInfo.getTitle())
                .setMessage(descriptions.toString())
                .setPositiveButton(null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Asks as requestPermissionsInternal does, for native code: its listener
     * (NXPRuntimePermissionListenerJNISupport) gets the request code, the permissions and the grant
     * results in an NXToyRuntimePermissionResultExt.
     */
    public void requestPermissions(Activity activity, NXPRequestPermissionInfo requestPermissionInfo, int requestCode, final NPRuntimePermissionListenerJNISupport listener) {
        requestPermissionsInternal(activity, requestPermissionInfo, requestCode, new NXRuntimePermissionListener() {
            @Override
            public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                NXToyRuntimePermissionResultExt runtimePermissionResult = new NXToyRuntimePermissionResultExt();
                runtimePermissionResult.result.requestCode = requestCode;
                runtimePermissionResult.result.permissions = permissions;
                runtimePermissionResult.result.grantResults = grantResults;
                listener.onResult(runtimePermissionResult);
            }
        });
    }

    /**
     * Each listener runs once: it is removed before it is called. An answer nobody waits for is
     * only logged.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NXRuntimePermissionListener listener = listeners.get(requestCode);
        if (listener == null) {
            ToyLog.d("no runtime permission listener for requestCode : " + requestCode);
            return;
        }
        listeners.remove(requestCode);
        listener.onResult(requestCode, permissions, grantResults);
    }
}
