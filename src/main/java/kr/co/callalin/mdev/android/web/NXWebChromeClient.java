/*
 * Connects WebView's chrome callbacks to the host app. For a page's window.open, the delegate
 * supplies a WebView, which is handed back through the transport message. A file input goes to
 * NXPFileChooser, and its single URI string is turned into the Uri array WebView expects. The
 * permission title is read each time a chooser opens, so it should be set beforehand.
 */
package kr.co.callalin.mdev.android.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.callalin.core.toylog.ToyLog;

/**
 * Opens and closes the page's script windows through its delegate, and lets the page pick a file
 * with NXPFileChooser.
 */
public class NXWebChromeClient extends WebChromeClient {

    public interface NXWebChromeClientDelegate {
        WebView createWindow();

        void closeWindow();
    }

    private final Activity activity;
    private final NXWebChromeClientDelegate delegate;
    private String fileChooserPermissionTitle;

    public NXWebChromeClient(Activity activity, NXWebChromeClientDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public void setFileChooserPermissionTitle(String fileChooserPermissionTitle) {
        this.fileChooserPermissionTitle = fileChooserPermissionTitle;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView newWindow = delegate.createWindow();

        // resultMsg carries a WebViewTransport. Setting the new WebView on it and sending the
        // message is how WebView receives the window, and returning true reports that a window was
        // created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWindow);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        delegate.closeWindow();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning false without using the callback tells WebView that no chooser was shown.
        if (activity == null || activity.isFinishing()) {
            ToyLog.d("Activity is not running!");
            return false;
        }

        // The callback must always be answered, with null when nothing was picked, or the page
        // can't open a chooser again.
        NXPFileChooser.show(activity, fileChooserPermissionTitle, new NXPFileChooserListener() {
            @Override
            public void onReceiveResult(String filePath) {
                // A picked file becomes a one-element array. Null passes through as null, which
                // WebView reads as a cancel.
                filePathCallback.onReceiveValue(filePath == null ? null : new Uri[]{Uri.parse(filePath)});
            }
        });
        return true;
    }
}
