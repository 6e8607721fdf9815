/*
 * Community web view that plugs a custom Android WebView and a chrome client into the NXPWebView
 * base through its factory methods. The chrome client gets a localized title for its file-chooser
 * permission prompt. The custom WebView changes keyboard input only on Android 4.4 and older,
 * where it turns single-character deletes into backspace key presses.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.web.NXPWebView;

public class NXPCommunityWebView extends NXPWebView {

    public NXPCommunityWebView(@NonNull Context context) {
        super(context);
    }

    public NXPCommunityWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NXPCommunityWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull
    @Override
    protected WebView createWebView(@NonNull Context context) {
        // Each call builds a new NXPAndroidWebView, so the input handling below applies to
        // whatever WebView the base class obtains through this method.
        return new NXPAndroidWebView(context);
    }

    @NonNull
    @Override
    protected WebChromeClient createWebChromeClient() {
        // Built with the hosting activity and this view.
        NXWebChromeClient webChromeClient = new NXWebChromeClient(getActivity(), this);

        String fileChooserPermissionTitle = NXToyLocaleManager.getInstance(getContext().getApplicationContext())
                .getString(R.string.npres_community_runtime_permission_title);
        webChromeClient.setFileChooserPermissionTitle(fileChooserPermissionTitle);

        return webChromeClient;
    }

    class NXPAndroidWebView extends WebView {

        public NXPAndroidWebView(Context context) {
            super(context);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // The WebView's own connection. It is returned unchanged on newer releases or if
            // wrapping throws.
            InputConnection defaultInputConnection = super.onCreateInputConnection(outAttrs);

            // On KitKat and below, single-character deletes are sent as DEL key events instead
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                try {
                    // A plain connection on this view with fullEditor false, used only to dispatch
                    // raw key events to the view.
                    final InputConnection con = new BaseInputConnection(this, false);
                    // The wrapper is mutable (true) and wraps the default connection, so every
                    // call not overridden below still reaches it.
                    return new InputConnectionWrapper(defaultInputConnection, true) {
                        @Override
                        public boolean deleteSurroundingText(int before, int after) {
                            // Example: one character before the cursor and none after becomes a
                            // DEL press and release. The call succeeds only if both events are
                            // accepted, and the release is skipped if the press fails. Other
                            // ranges go to the wrapped connection.
                            if (before == 1 && after == 0) {
                                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                            }
                            return super.deleteSurroundingText(before, after);
                        }

                        @Override
                        public boolean sendKeyEvent(KeyEvent event) {
                            // DEL events, including the ones made above, bypass the wrapped
                            // connection and go through the plain connection; all other keys go to
                            // the wrapped one.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                                return con.sendKeyEvent(event);
                            }
                            return super.sendKeyEvent(event);
                        }
                    };
                } catch (Exception e) {
                    // Logs the failure and falls through to return the unwrapped connection.
                    ToyLog.e("onCreateInputConnection exception cause:" + e.getCause() + ", toString:" + e);
                }
            }
            return defaultInputConnection;
        }
    }

}
