/*
 * Base for dialogs that host web content in a stack of WebViews. createView builds the window
 * list, lets the subclass inflate views in initContent, configures currentWebView and loads the
 * URL from webInfo, then wires the back and close buttons. Windows opened by a page push a new
 * WebView through createWindow. closeWindow pops and destroys the top one and re-attaches the one
 * below it. Back navigation walks page history first, then open windows, then dismisses the
 * dialog. A shared NPWebViewClient drives the progress bar, back-button visibility, custom URL
 * schemes and error reporting. Two JavaScript bridges let pages open a file chooser and read
 * device info. On dismiss, a registered close listener is called once with the dialog name and
 * request tag.
 */
package kr.co.callalin.toy.android.ui.board;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.mdev.android.web.NXPFileChooser;
import kr.co.callalin.mdev.android.web.NXPFileChooserListener;
import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.android.ui.util.NXPUIBackupUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NPWebDialogBase extends NPDialogBase implements NXWebChromeClient.NXWebChromeClientDelegate {

    protected static final String TAG = NPWebDialogBase.class.getSimpleName();

    protected static final String KEY_URL = "url";
    protected static final String KEY_TITLE = "title";
    /**
     * Argument key for the JSON-serialized web info, which subclasses read back in initContent.
     */
    protected static final String KEY_WEB_INFO = "web_info";

    /**
     * Names under which the two bridges are exposed to page scripts. The same names are used to
     * remove them in closeWindow and onDestroy, so they must stay in step.
     */
    private static final String GALLERY_INTERFACE_NAME = "Android";
    private static final String META_INFO_INTERFACE_NAME = "npaInfo";

    protected View backButton;
    protected View closeButton;
    protected ProgressBar progressBar;
    protected NPCloseListener closeListener;
    protected NXPWebInfo webInfo;

    /**
     * Stack of windows: the root is at index 0 and the newest, which is also currentWebView, is at
     * the end. initWebView pushes onto it and closeWindow pops from it.
     */
    protected ArrayList<WebView> webViewList;
    protected WebView currentWebView;
    protected FrameLayout webViewContainer;
    protected NXToyLocaleManager localeManager;

    /**
     * Set by onReceivedError. While it is true, onPageFinished leaves the view's visibility as it
     * is.
     */
    private boolean webViewErrorFlag;

    protected List<NXPSchemeAction> schemeActions;
    /**
     * Set in onDismiss. The gallery bridge and the file-chooser callback check it, so no upload
     * starts once the dialog is gone.
     */
    protected boolean didDismiss = false;
    /**
     * Holds the client of the most recently initialized WebView. closeWindow uses it to re-run the
     * back-button check.
     */
    private WebViewClient webViewClient;

    @Override
    public View createView() {
        Dialog dialog = getDialog();
        // The list must exist before initWebView pushes into it.
        webViewList = new ArrayList<>();

        localeManager = NXToyLocaleManager.getInstance();

        // Order matters here. initContent must find the container, buttons and progress bar before
        // the web view is configured and loading starts. The button listeners are attached last
        // because they need the buttons found by initContent.
        initContent(dialog);
        initWebView(currentWebView);
        loadURL(getURL());

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        setHeaderButtonClickListener();

        return getView();
    }

    public abstract NXToyRequestTag getRequestTag();
    abstract void initContent(Dialog dialog);
    /**
     * Each button is optional; a layout without one is skipped. This method is called again after
     * a configuration change, because initContent then looks up new button views.
     */
    protected void setHeaderButtonClickListener() {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    protected String getPageServerUrl() {
        return NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
    }


    public abstract String getDialogName();

    /**
     * Back goes to page history first, then pops a window, then dismisses. Example: a root plus a
     * popup with no history has a list size of 2, so closeWindow runs.
     */
    @Override
    public void onBackPressed() {
        hideProgressbar();

        if (currentWebView.canGoBack())
            currentWebView.goBack();
        else if (webViewList.size() > 1) {
            closeWindow();
        }
        else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener is set to null after one call, so a second dismiss callback does not notify
        // it again.
        if (closeListener != null) {
            NXToyCloseResult closeResult = new NXToyCloseResult();
            closeResult.screenName = getDialogName();
            closeResult.requestTag = getRequestTag().getValue();
            closeListener.onClose(closeResult);
            closeListener = null;
        }

        didDismiss = true;
    }

    @Override
    public void onDestroy() {
        if (webViewList != null) {
            webViewList.clear();
        }
        // The bridges are removed from the current window only; other windows in the list are just
        // dropped from it.
        if (currentWebView != null) {
            currentWebView.removeJavascriptInterface(GALLERY_INTERFACE_NAME);
            currentWebView.removeJavascriptInterface(META_INFO_INTERFACE_NAME);
        }

        super.onDestroy();
    }

    protected void hideProgressbar() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    protected void showProgressbar() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    public void setCloseListener(NPCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * webInfo must be non-null here. Event pages load with the merged headers from getHeaders.
     * Otherwise non-empty post data is sent as a UTF-8 POST body. Otherwise the headers from
     * webInfo are used if there are any. If none of these apply, a plain GET is made.
     */
    protected void loadURL(String url) {
        ToyLog.dd("Web dialog load url. url:"+url);

        if (webInfo.isEventWeb()) {
            currentWebView.loadUrl(url, getHeaders());
        } else if (NXStringUtil.isNotNull(getPostData())) {
            currentWebView.postUrl(url, getPostData().getBytes(Charset.forName("UTF-8")));
        } else if(webInfo.getHeaders() != null && !webInfo.getHeaders().isEmpty()) {
            currentWebView.loadUrl(url, webInfo.getHeaders());
        } else {
            currentWebView.loadUrl(url);
        }
    }

    abstract List<Integer> getManagedViewIdList();

    protected String getURL() {
        return webInfo == null ? null : webInfo.getUrl();
    }

    protected String getPostData() {
        return webInfo == null ? null : webInfo.getPostData();
    }

    /**
     * Starts from the headers in webInfo. For event pages it adds the session and locale headers,
     * which replace any entries with the same keys. They are added to the map from webInfo when
     * one exists, or to a new map otherwise.
     */
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = webInfo == null ? null : webInfo.getHeaders();

        if (webInfo != null && webInfo.isEventWeb()) {
            Map<String , String> eventHeaders = getEventToyHeader();
            if (headers == null)
                headers = new HashMap<>();

            for (Map.Entry<String, String> entry : eventHeaders.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }

        return headers;
    }

    public void setSchemeActions(List<NXPSchemeAction> schemeActions) {
        this.schemeActions = schemeActions;
    }

    protected WebViewClient getWebViewClient() {
        return new NPWebViewClient();
    }

    protected Map<String, String> getToyHeader() {
        Map<String, String> toyHeaders = new HashMap<>();
        // Underscores in the locale code become hyphens, for example "ko_KR" becomes "ko-KR".
        toyHeaders.put("x-toy-locale", NXToyLocaleManager.getInstance().getLocale().getLocaleCode().replace("_", "-"));
        toyHeaders.put("x-toy-client-id", NXToyCommonPreferenceController.getInstance().getServiceClientId());
        return toyHeaders;
    }

    /**
     * Builds event headers from the current session and locale. npsn is converted to a string, and
     * the os value is "Android_" followed by the platform release string.
     */
    private Map<String, String> getEventToyHeader() {

        // npsn, nptoken, npacode, country, language, os
        Map<String, String> headers = new HashMap<>();
        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
        NXToySession session = NXToySessionManager.getInstance().getSession();
        headers.put("x-toy-npsn", String.valueOf(session.getNpsn()));
        headers.put("x-toy-nptoken", session.getNptoken());
        headers.put("x-toy-npacode", session.getNpaCode());
        headers.put("x-toy-country", localeManager.getCountry().getCountryCode());
        headers.put("x-toy-language", localeManager.getLocale().getLocaleCode());
        headers.put("x-toy-os", "Android_" + Build.VERSION.RELEASE);

        return headers;
    }

    /**
     * Caching is disabled, so every load goes to the network. Multiple windows and script-opened
     * windows are enabled, and the chrome client gets this dialog as its delegate, which provides
     * createWindow and closeWindow.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed HTTP and HTTPS content uses compatibility mode; this setting exists only from
            // Lollipop.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.addJavascriptInterface(new NXPGalleryInterface(this), GALLERY_INTERFACE_NAME);
        webView.addJavascriptInterface(new NXPMetaInfoInterface(), META_INFO_INTERFACE_NAME);
        // Each call creates a new client, so webViewClient always belongs to the most recently
        // initialized window.
        webViewClient = getWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new NXWebChromeClient(getActivity(), this));
        // The WebView is pushed onto the stack and becomes the current window.
        webViewList.add(webView);
        currentWebView = webView;
    }

    /**
     * Before KitKat the code falls back to loadUrl. The script must then be in a form loadUrl
     * accepts, such as a "javascript:" URL.
     */
    protected void evaluateJavascript(@NonNull String script) {
        if (currentWebView != null) {
            if (NXStringUtil.isNull(script)) {
                ToyLog.d("failed evaluate javascript. script is null.");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                currentWebView.evaluateJavascript(script, null);
            } else {
                currentWebView.loadUrl(script);
            }
        }
    }

    /**
     * The new window replaces what the container shows. Earlier WebViews stay in webViewList but
     * are detached from the view tree.
     */
    @Override
    public WebView createWindow() {
        WebView newWindowWebView = new WebView(getActivity());
        initWebView(newWindowWebView);
        newWindowWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        webViewContainer.removeAllViews();
        webViewContainer.addView(newWindowWebView);
        webViewContainer.setVisibility(View.VISIBLE);

        return newWindowWebView;
    }

    /**
     * The top entry is popped first and currentWebView, which is that popped window, is torn down.
     * The new last entry then becomes current, is re-attached, and the back button is re-evaluated
     * with an empty URL. Any exception is printed and the rest of the step is skipped.
     */
    @Override
    public void closeWindow() {
        try {
            webViewList.remove(webViewList.size() - 1);

            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            currentWebView.clearCache(true);
            currentWebView.destroyDrawingCache();
            currentWebView.removeJavascriptInterface(GALLERY_INTERFACE_NAME);
            currentWebView.removeJavascriptInterface(META_INFO_INTERFACE_NAME);
            currentWebView.removeAllViews();
            webViewContainer.removeView(currentWebView);
            currentWebView.destroy();

            currentWebView = webViewList.get(webViewList.size() - 1);
            webViewContainer.addView(currentWebView);
            ((NPWebViewClient) webViewClient).checkCanGoBack(currentWebView, "");

            hideProgressbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After a configuration change the dialog content is rebuilt, but only if the subclass lists
     * view ids to carry over. The container is emptied first so initContent can add the web view
     * again without it still having a parent. The views are backed up before initContent and
     * restored after it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        if (dialog != null) {
            List<Integer> backupResourceIdList = getManagedViewIdList();
            if (backupResourceIdList == null || backupResourceIdList.size() == 0) return;

            if (webViewContainer != null) {
                webViewContainer.removeAllViews();
            }

            List<NXPUIBackupUtil.ViewData> backupList = NXPUIBackupUtil.backupViewDataFromDialog(dialog, backupResourceIdList);

            initContent(dialog);
            NXPUIBackupUtil.restoreViewDataToDialog(dialog, backupList);
            setHeaderButtonClickListener();
        }
    }

    /**
     * Only connect, host-lookup and unknown errors map to the localized network message. Every
     * other code returns an empty string, which makes onReceivedError show an alert with the raw
     * description instead.
     */
    private String getWebViewClientErrorText(final int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_UNKNOWN:
                return localeManager.getString(R.string.npres_check_network);
        }

        return "";
    }
    /**
     * The chooser result may arrive after the dialog was dismissed or the activity stopped
     * running, so both conditions are checked again inside the callback.
     */
    private void callGallery(final String popupId) {
        if (isNotRunningActivity()) {
            ToyLog.dd("Activity is not running!");
            return;
        }

        NXPFileChooser.show(getActivity(), null, new NXPFileChooserListener() {
            @Override
            public void onReceiveResult(String filePath) {
                boolean isNotRunningActivity = isNotRunningActivity();
                if (!didDismiss && !isNotRunningActivity) {
                    uploadFile(filePath, popupId);
                } else {
                    ToyLog.i(String.format("Cannot upload image(dialog dismissed: %s, activity finished: %s)", (didDismiss ? "yes" : "no"), (isNotRunningActivity ? "yes" : "no")));
                }
            }
        });
    }

    /**
     * Does nothing here; subclasses override it to perform the upload.
     */
    protected void uploadFile(String filePath, final String popupId) { }

    /**
     * The owner is held through a weak reference, so the bridge the WebView keeps does not on its
     * own keep the dialog reachable.
     */
    private static class NXPGalleryInterface {
        private WeakReference<NPWebDialogBase> ownerDialog;

        public NXPGalleryInterface(NPWebDialogBase ownerDialog) {
            this.ownerDialog = new WeakReference<>(ownerDialog);
        }

        @JavascriptInterface
        public void open(String popupId) {
            NPWebDialogBase dialogBase = this.ownerDialog.get();
            if (dialogBase == null) {
                ToyLog.dd("ownerDialog is null");
            }
            else if (dialogBase.didDismiss) {
                ToyLog.dd("ownerDialog did dismiss");
            }
            else {
                dialogBase.callGallery(popupId);
            }
        }
    }

    /**
     * Returns a JSON string with os, device model and sdk fields. A JSONException is only printed,
     * and whatever fields were already added are still returned.
     */
    private static class NXPMetaInfoInterface {
        @JavascriptInterface
        public String getMetaInfo() {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("os", "Android " + Build.VERSION.RELEASE);
                jsonData.put("device", Build.MODEL);
                jsonData.put("sdk", "1.5.28");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonData.toString();
        }
    }


    /**
     * An inner, non-static class, so it can read and change the dialog's buttons, window list and
     * error flag.
     */
    public class NPWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ToyLog.dd("onPageStarted(). url :" + url);

            if (backButton != null)
                backButton.setVisibility(View.INVISIBLE);

            // The progress bar is shown only while the activity is running.
            if (!isNotRunningActivity()) {
                showProgressbar();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ToyLog.dd("onPageFinished(). url : " + url + " progress: " + view.getProgress());
            hideProgressbar();

            checkCanGoBack(view, url);

            if (!webViewErrorFlag) {
                view.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Registered scheme actions are tried first. Unhandled http, https or about:blank URLs
         * return false so the WebView loads them itself. Any other URL, for example "tel:", is
         * handed to an ACTION_VIEW intent. The method returns true even if starting that activity
         * failed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ToyLog.dd("shouldOverrideUrlLoading(). url :" + url);

            boolean isHandled = handleURLScheme(url);

            if (!isHandled) {
                if (url.startsWith("http") || url.startsWith("about:blank")) {
                    return false;
                }

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (Exception e) {
                    ToyLog.d("startActivity exception:" + e.getMessage());
                }
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            hideProgressbar();
            ToyLog.e("onReceivedError", "errorCode " + errorCode + " description " + description + " url " + failingUrl);

            webViewErrorFlag = true;

            if (isNotRunningActivity()) {
                ToyLog.dd("Activity is not running!");
            } else {
                final String  chromeErrorText = getWebViewClientErrorText(errorCode);
                if (NXStringUtil.isNotNull(chromeErrorText)) {
                    NXToastUtil.show(applicationContext, chromeErrorText, Toast.LENGTH_SHORT);
                }else{
                    new NXPAlertDialog.Builder(getActivity())
                            .setMessage(description)
                            .setPositiveButton(localeManager.getString(R.string.confirm), new NXClickListener() {
                                @Override
                                protected void onSwallowClick(View v) {
                                    dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }

        private boolean handleURLScheme(String url) {
            boolean isHandled = false;
            if (schemeActions == null || schemeActions.isEmpty() || NXStringUtil.isNull(url)) {
                return false;
            }

            for (NXPSchemeAction schemeAction : schemeActions) {
                String scheme = schemeAction.getScheme();
                NXPWebSchemeActionListener actionListener = schemeAction.getSchemeActionListener();

                //스키마명 지정이 안되었거나 액션 처리를 위한 객체가 없을 경우 다음 핸들러로 위임.
                if (NXStringUtil.isNull(scheme) || !url.toLowerCase().startsWith(scheme.toLowerCase()) || actionListener == null) {
                    continue;
                }

                String[] tmpSchemeData = url.split("\\?");
                String schemeData = tmpSchemeData.length >= 2 ? tmpSchemeData[1] : "";

                ToyLog.d("Call scheme : " + scheme + " / data : " + schemeData + " / action : " + actionListener);
                isHandled = true;
                actionListener.actionPerformed(scheme, schemeData);
                break;
            }

            return isHandled;
        }

        /**
         * The back button is visible when more than one window is open or the view has history.
         * The url argument is not used.
         */
        public void checkCanGoBack(WebView view, String url) {
            if (backButton != null) {
                if (webViewList.size() > 1) {
                    backButton.setVisibility(View.VISIBLE);
                }
                else if (view.canGoBack()) {
                    backButton.setVisibility(View.VISIBLE);
                }
                else {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
