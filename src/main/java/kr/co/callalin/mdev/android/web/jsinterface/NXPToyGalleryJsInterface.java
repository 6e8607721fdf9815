/*
 * Exposes an object named Android to page script. Its open call arrives off the UI thread, so it
 * is moved onto the UI thread, where NXPFileChooser runs. The picked URI and the caller's tag then
 * reach the listener.
 */
package kr.co.callalin.mdev.android.web.jsinterface;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import kr.co.callalin.mdev.android.web.NXPFileChooser;
import kr.co.callalin.mdev.android.web.NXPFileChooserListener;

/**
 * window.Android.open(tag) lets the page pick an image; the listener gets its uri and the tag.
 * The uri is null when nothing was picked.
 */
public class NXPToyGalleryJsInterface implements NXPWebJavascriptInterface {

    public interface NXPToyGalleryJsListener {
        void onResult(String uri, String tag);
    }

    private final Activity activity;
    private final String permissionDialogTitle;
    private final NXPToyGalleryJsListener listener;

    public NXPToyGalleryJsInterface(Activity activity, String permissionDialogTitle, NXPToyGalleryJsListener listener) {
        this.activity = activity;
        this.permissionDialogTitle = permissionDialogTitle;
        this.listener = listener;
    }

    @Override
    public String getName() {
        return "Android";
    }

    @JavascriptInterface
    public void open(final String tag) {
        // JavascriptInterface methods are not called on the UI thread, and the chooser shows UI,
        // so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NXPFileChooser.show(activity, permissionDialogTitle, new NXPFileChooserListener() {
                    @Override
                    public void onReceiveResult(String filePath) {
                        // With a null listener the result is dropped. The tag lets the page match
                        // each result to the open call that asked for it.
                        if (listener != null) {
                            listener.onResult(filePath, tag);
                        }
                    }
                });
            }
        });
    }
}
