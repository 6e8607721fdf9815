package kr.co.callalin.mdev.android.permission;

/**
 * Answer to a runtime permission request, in the form Activity.onRequestPermissionsResult gets it.
 */
public interface NXRuntimePermissionListener {
    void onResult(int requestCode, String[] permissions, int[] grantResults);
}
