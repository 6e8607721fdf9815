package kr.co.callalin.mdev.android.web;

/**
 * Gets the picked file's URI string, or null when nothing was picked or a permission was denied.
 */
public interface NXPFileChooserListener {
    void onReceiveResult(String uri);
}
