/*
 * Hosts a stack of WebViews inside one FrameLayout and shows one page at a time, with a centred
 * progress spinner on top. Pages opened as new windows are pushed as child WebViews, and each
 * child replaces the visible view until closeWindow pops it. The NXPWebURLRequest passed to load()
 * is kept. Its scheme actions and link lists then decide, in shouldOverrideUrlLoading, whether a
 * navigation stays in the WebView, runs an app callback or goes to an external activity. Page
 * start, finish and error events go to an optional NXPWebViewListener. Errors are also mapped to
 * toolkit error codes and shown as a toast or an alert dialog.
 */
package kr.co.callalin.toy.android.ui.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.core.util.NXToastUtil;
import com.callalin.npaccount.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.callalin.mdev.android.web.NXPSchemeAction;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.mdev.android.web.NXWebChromeClient;
import kr.co.callalin.mdev.android.web.jsinterface.NXPWebJavascriptInterface;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.web.NXPWebURLRequest;
import kr.co.callalin.npaccount.web.result.NXPToyWebResult;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Also acts as the delegate of NXWebChromeClient: createWindow and closeWindow are the hooks it
 * calls when page script opens or closes a window.
 */
public class NXPWebView extends FrameLayout implements NXWebChromeClient.NXWebChromeClientDelegate
{
    /**
     * Used as a stack of open windows. The last element is the current, visible WebView, and the
     * first is the root created in the constructor.
     */
    private final Deque<WebView> webViewQueue;
    /**
     * Every interface added is kept here so that each child WebView created later gets the same
     * JavaScript bridges.
     */
    private final List<NXPWebJavascriptInterface> javascriptInterfaces;

    private ProgressBar progressBar;
    /**
     * Cached result of checkCanGoBack. It is refreshed only when a page finishes loading or a
     * window is closed, so it can lag behind the real history in between.
     */
    private boolean canGoBack;

    private NXPWebViewListener webViewListener;
    /**
     * Set by load() when the URL is non-empty. While it is null, shouldOverrideUrlLoading returns
     * false and the WebView handles every navigation itself.
     */
    private NXPWebURLRequest request;

    public NXPWebView(@NonNull Context context)
    {
        this(context, null);
    }

    public NXPWebView(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Builds the root WebView and the spinner. The WebView is added first so that the spinner,
     * added second, is drawn above it in the FrameLayout.
     */
    public NXPWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.setBackgroundColor(Color.WHITE);

        webViewQueue = new ArrayDeque<>();
        javascriptInterfaces = new ArrayList<>();

        // The spinner is created hidden. onPageStarted and onPageFinished toggle it.
        progressBar = new ProgressBar(context);

        {
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);
        }

        progressBar.setVisibility(View.GONE);

        WebView webView = createWebView(context);
        initWebView(webView);
        webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The order of these two calls matters: a FrameLayout draws later children on top, so
        // swapping them would hide the spinner behind the page.
        this.addView(webView);
        this.addView(progressBar);
    }

    /**
     * Applies the shared settings and clients and registers the known JavaScript interfaces. It
     * then pushes the view onto the stack, which makes it the current WebView for load, goBack and
     * the other calls. In the constructor the interface list is still empty, so the root view gets
     * its bridges later through addJavascriptInterface.
     */
    private void initWebView(WebView webView)
    {
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new NXPWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());

        // Child windows inherit every interface registered so far, under the name each interface
        // reports.
        for (NXPWebJavascriptInterface javascriptInterface : javascriptInterfaces)
        {
            webView.addJavascriptInterface(javascriptInterface, javascriptInterface.getName());
        }

        webViewQueue.addLast(webView);
    }

    /**
     * Subclasses can override this to supply their own WebView type. It is used for the root and
     * for every child window.
     */
    @NonNull
    protected WebView createWebView(@NonNull Context context)
    {
        return new WebView(context);
    }

    /**
     * Called once per WebView. The Activity found by getActivity may be null when the view's
     * context does not wrap one.
     */
    @NonNull
    protected WebChromeClient createWebChromeClient()
    {
        return new NXWebChromeClient(getActivity(), this);
    }

    /**
     * Walks the ContextWrapper chain to the underlying Activity. For example, a view inflated with
     * a ContextThemeWrapper around an Activity is unwrapped once. The method returns null when the
     * chain ends in a non-Activity context.
     */
    protected Activity getActivity()
    {
        Context context = getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
        {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (context instanceof Activity) ? (Activity) context : null;
    }

    public void setWebViewListener(NXPWebViewListener webViewListener)
    {
        this.webViewListener = webViewListener;
    }

    /**
     * The interface is stored for future child windows and also attached right away to the current
     * WebView. Views deeper in the stack do not receive it.
     */
    public void addJavascriptInterface(@NonNull NXPWebJavascriptInterface javascriptInterface)
    {
        javascriptInterfaces.add(javascriptInterface);

        WebView webView = getCurrentWebView();
        if (webView != null)
        {
            webView.addJavascriptInterface(javascriptInterface, javascriptInterface.getName());
        }
    }

    /**
     * Wraps a plain URL in a request with no headers, link lists or scheme actions. A null or
     * empty URL is ignored.
     */
    public void load(@NonNull String url)
    {
        if (!NXStringUtil.isNull(url))
        {
            load(new NXPWebURLRequest(url));
        }
    }

    /**
     * Loads into the current (topmost) WebView, not the root, so after a window has been opened
     * the new page replaces the child's content.
     */
    public void load(@NonNull NXPWebURLRequest request)
    {
        WebView webView = getCurrentWebView();
        if (webView == null)
        {
            ToyLog.d("No WebView to load");
            return;
        }

        String url = request.getUrl();
        if (NXStringUtil.isNull(url))
        {
            return;
        }

        // The request is stored only after the URL check passes. This means an empty request never
        // clears the link rules of the previous one.
        this.request = request;

        // The header overload of loadUrl is used only when headers are actually present.
        Map<String, String> requestHeaders = request.getRequestHeader();
        if (requestHeaders == null || requestHeaders.isEmpty())
        {
            webView.loadUrl(url);
        }
        else
        {
            webView.loadUrl(url, requestHeaders);
        }
    }

    /**
     * From KitKat on, the script runs through evaluateJavascript with its result ignored. On older
     * versions it is passed to loadUrl as is.
     */
    public void evaluateJavascript(@NonNull String script)
    {
        WebView webView = getCurrentWebView();
        if (webView == null)
        {
            ToyLog.d("No WebView to load");
            return;
        }

        if (NXStringUtil.isNull(script))
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            webView.evaluateJavascript(script, null);
        }
        else
        {
            webView.loadUrl(script);
        }
    }

    public void reload()
    {
        WebView webView = getCurrentWebView();
        if (webView == null)
        {
            ToyLog.d("No WebView to load");
            return;
        }

        webView.reload();
    }

    /**
     * Returns the cached flag rather than asking the WebView. A caller that checks it before
     * goBack sees the state as of the last page finish or window close.
     */
    public boolean canGoBack()
    {
        return canGoBack;
    }

    /**
     * Back navigation moves through the current view's history first. Once that history is empty,
     * it closes the current child window, which does nothing when only the root is left.
     */
    public void goBack()
    {
        WebView webView = getCurrentWebView();
        if (webView == null)
        {
            ToyLog.d("No WebView to goBack");
            return;
        }

        // The live WebView state is checked here instead of the cached canGoBack field.
        if (webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            closeWindow();
        }
    }

    /**
     * Back is possible when the current view has history or when a child window could be closed.
     * For example, with two windows stacked and no history in the top one, size 2 > 1 gives true.
     */
    private void checkCanGoBack()
    {
        WebView webView = getCurrentWebView();
        if (webView == null)
        {
            canGoBack = false;
        }
        else
        {
            canGoBack = webView.canGoBack() ? true : webViewQueue.size() > 1;
        }
    }

    /**
     * Returns null only if the stack is empty. The constructor always pushes a view, and
     * closeWindow never pops the last one.
     */
    private WebView getCurrentWebView()
    {
        return webViewQueue.peekLast();
    }

    private void showProgressBar()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar()
    {
        if (progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Creates, configures and pushes a child WebView and hands it back to the chrome client. Only
     * the child stays attached to the layout, while the earlier views remain in the stack,
     * detached.
     */
    @Override
    public WebView createWindow()
    {
        final WebView childWebView = createWebView(getContext());
        initWebView(childWebView);
        childWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 이 라이브러리는 2개 이상의 WebView을 보여줄 수 없다.
        removeAllViews();
        // removeAllViews also detached the spinner, so it is re-added after the child to keep it
        // on top.
        addView(childWebView);
        if (progressBar != null)
        {
            addView(progressBar);
        }

        return childWebView;
    }

    /**
     * Pops and destroys the top child window and reattaches the one below it. With one view or
     * fewer in the stack nothing happens, so the root is never destroyed here.
     */
    @Override
    public void closeWindow()
    {
        // Only this guard keeps the root view alive. goBack depends on it when the root has no
        // history.
        if (webViewQueue.size() > 1)
        {
            try
            {
                WebView webView = webViewQueue.removeLast();
                webView.stopLoading();
                removeView(webView);
                webView.destroy();

                // The previous window was detached by createWindow and is attached again here.
                // addView places it above the spinner, so the spinner is then brought to the
                // front.
                webView = webViewQueue.peekLast();
                if (webView != null)
                {
                    addView(webView);
                    bringChildToFront(progressBar);
                }
            }
            catch (Exception ex)
            {
                ToyLog.d("Exception occurred while closeWindow : " + ex.toString());
                ex.printStackTrace();
            }

            // Recomputed because the stack just shrank. For example, going from 2 views to 1 with
            // no history turns canGoBack false.
            checkCanGoBack();
        }
    }

    /**
     * Shows the spinner and forwards the URL to the listener. It is used by every WebView in the
     * stack because each one gets its own NXPWebViewClient.
     */
    private void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        ToyLog.dd("onPageStarted: " + url);
        showProgressBar();

        if (webViewListener != null)
        {
            webViewListener.onStartedLoading(url);
        }
    }

    /**
     * The finished page is where canGoBack is refreshed, since the WebView history has changed by
     * then.
     */
    private void onPageFinished(WebView view, String url)
    {
        ToyLog.dd("onPageFinished(). url : " + url + " progress: " + view.getProgress());
        checkCanGoBack();
        hideProgressBar();

        if (webViewListener != null)
        {
            webViewListener.onFinishedLoading(url);
        }
    }

    /**
     * Builds an NXPToyWebResult for the failing URL and maps the WebView error code to a toolkit
     * code and message. It then shows a toast for network problems or an alert dialog otherwise,
     * and finally passes the result to the listener.
     */
    private void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        ToyLog.d("onReceivedError", "errorCode " + errorCode + " description " + description + " url " + failingUrl);

        Context applicationContext = this.getContext().getApplicationContext();
        NXToyLocaleManager toyLocaleManager = NXToyLocaleManager.getInstance(applicationContext);

        // errorDetail always keeps the raw code and description, whatever the mapping below
        // chooses for errorText.
        NXPToyWebResult webResult = new NXPToyWebResult();
        webResult.result.url = failingUrl;
        webResult.errorDetail = String.format(Locale.US, "Error Code : %d, %s", errorCode, description);

        // Authentication, URL, file, redirect, SSL, IO and timeout codes get fixed English texts.
        // Connection and unknown failures use the localized check-network string, and any code not
        // listed falls to WEBVIEW_UNKNOWN_ERROR.
        switch (errorCode)
        {
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                // 프록시에서 사용자 인증 실패
                webResult.errorCode = NXToyErrorCode.WEBVIEW_FAILED_PROXY_AUTHENTICATION.getCode();
                webResult.errorText = "User authentication failed on proxy";
                break;
            case WebViewClient.ERROR_AUTHENTICATION:
                // 서버에서 사용자 인증 실패
                webResult.errorCode = NXToyErrorCode.WEBVIEW_FAILED_AUTHENTICATION.getCode();
                webResult.errorText = "User authentication failed on server";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                // 인증 스키마가 지원하지 않음
                webResult.errorCode = NXToyErrorCode.WEBVIEW_UNSUPPORTED_AUTH_SCHEME.getCode();
                webResult.errorText = "Unsupported authentication scheme (not basic or digest)";
                break;
            case WebViewClient.ERROR_BAD_URL:
                // 잘못된 형식의 URL.
                webResult.errorCode = NXToyErrorCode.WEBVIEW_BAD_URL.getCode();
                webResult.errorText = "Malformed URL";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                // 지원되지 않는 스키마
                webResult.errorCode = NXToyErrorCode.WEBVIEW_UNSUPPORTED_SCHEME.getCode();
                webResult.errorText = "Unsupported URI scheme";
                break;
            case WebViewClient.ERROR_FILE:
                // 일반적인 파일 에러
                webResult.errorCode = NXToyErrorCode.WEBVIEW_FILE_ERROR.getCode();
                webResult.errorText = "Generic file error";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                // 파일을 찾을 수 없음
                webResult.errorCode = NXToyErrorCode.WEBVIEW_FILE_NOT_FOUND.getCode();
                webResult.errorText = "File not found";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                // 너무 많은 리다이렉트
                webResult.errorCode = NXToyErrorCode.WEBVIEW_REDIRECT_LOOP.getCode();
                webResult.errorText = "Too many redirects";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                // SSL 핸드셰익 실패
                webResult.errorCode = NXToyErrorCode.WEBVIEW_FAILED_SSL_HANDSHAKE.getCode();
                webResult.errorText = "Failed to perform SSL handshake";
                break;
            case WebViewClient.ERROR_IO:
                // 서버에서 읽기/쓰기를 실패
                webResult.errorCode = NXToyErrorCode.WEBVIEW_IO_ERROR.getCode();
                webResult.errorText = "Failed to read or write to the server";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                // 연결 시간 초과
                webResult.errorCode = NXToyErrorCode.NETWORK_TIMEOUT.getCode();
                webResult.errorText = "Connection timed out";
                break;
            case -16:
                // safe browser를 통한 대상 리소스 로드 취소
                webResult.errorCode = NXToyErrorCode.WEBVIEW_UNSAFE_RESOURCE.getCode();
                webResult.errorText = "Resource load was cancelled by Safe Browsing";
                break;
            case -15:
                // 한 번 요청을 너무 많이했다
                webResult.errorCode = NXToyErrorCode.WEBVIEW_TOO_MANY_REQUESTS.getCode();
                webResult.errorText = "Too many requests during this load";
                break;
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_UNKNOWN:
                // 연결 실패 또는 알 수 없는 오류
                webResult.errorCode = NXToyErrorCode.INVALID_NETWORK.getCode();
                webResult.errorText = toyLocaleManager.getString(R.string.npres_check_network);
                break;
            // The same localized text is used in both branches. Only the error code tells an
            // offline device, detected from the description, apart from a general network failure.
            case -2:
                // 서버 또는 프록시 호스트 이름 조회 실패
                if (description != null && description.contains("ERR_INTERNET_DISCONNECTED"))
                {
                    webResult.errorCode = NXToyErrorCode.NETWORK_UNAVAILABLE.getCode();
                }
                else
                {
                    webResult.errorCode = NXToyErrorCode.INVALID_NETWORK.getCode();
                }

                webResult.errorText = toyLocaleManager.getString(R.string.npres_check_network);
                break;
            default:
                webResult.errorCode = NXToyErrorCode.WEBVIEW_UNKNOWN_ERROR.getCode();
                webResult.errorText = "Unknown Error";
                break;
        }

        // The three network-related codes are shown as a short toast through the application
        // context, so no dialog is needed.
        if (webResult.errorCode == NXToyErrorCode.INVALID_NETWORK.getCode()
            || webResult.errorCode == NXToyErrorCode.NETWORK_UNAVAILABLE.getCode()
            || webResult.errorCode == NXToyErrorCode.NETWORK_TIMEOUT.getCode())
        {
            NXToastUtil.show(applicationContext, webResult.errorText, 0);
        }
        else
        {
            String msg;
            // For unmapped codes the dialog shows the WebView's own description, because errorText
            // would only say Unknown Error.
            if (webResult.errorCode == NXToyErrorCode.WEBVIEW_UNKNOWN_ERROR.getCode())
            {
                msg = description;
            }
            else
            {
                msg = webResult.errorText;
            }
            new NXPAlertDialog.Builder(getContext())
                .setMessage(msg)
                .setPositiveButton(toyLocaleManager.getString(R.string.confirm), null)
                .create()
                .show();
        }

        // The listener is called after the toast or dialog, for every error, whichever branch was
        // taken.
        if (webViewListener != null)
        {
            webViewListener.onReceivedError(webResult);
        }
    }

    /**
     * Returns true when the URL was consumed by a scheme action, an external activity or the
     * browser, which stops the WebView from loading it. The browser action passed on opens the URL
     * with ACTION_VIEW and logs any failure to start the activity instead of throwing.
     */
    private boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (this.request == null)
        {
            return false;
        }

        if (NXStringUtil.isNull(url))
        {
            return false;
        }

        boolean urlHandled = this.handleUrl(url, new BrowserAction()
        {
            @Override
            public void openBrowser()
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                }
                catch (Exception ex)
                {
                    ToyLog.d("Exception occurred while openBrowser :" + ex.toString());
                    ex.printStackTrace();
                }
            }
        });

        if (urlHandled)
        {
            return true;
        }

        return false;
    }

    /**
     * The checks run in a fixed order: about:blank, then scheme actions, then in-app links, then
     * web links, then non-http URLs. A non-empty in-app list decides the outcome by itself, and
     * the web-link and non-http checks are skipped. The method reads request directly, so it is
     * meant to be called only after load() has set one.
     */
    public boolean handleUrl(String url, BrowserAction action)
    {
        // about:blank is never intercepted, which lets new windows start from a blank page.
        if (url.startsWith("about:blank"))
        {
            return false;
        }

        if (handleURLScheme(url))
        {
            return true;
        }

        // When in-app links are configured, every URL that matches none of them is sent to the
        // browser, http or not.
        List<String> inAppWebLinkURLs = request.getInAppWebLinkURLs();
        if (inAppWebLinkURLs != null && !inAppWebLinkURLs.isEmpty())
        {
            return handleInAppWebLink(url, action);
        }

        if (handleWebLink(url))
        {
            return true;
        }

        // Any scheme not starting with http, such as a mailto or intent URL, is handed to the
        // browser action. Plain http and https URLs stay in the WebView.
        if (!url.startsWith("http"))
        {
            action.openBrowser();
            return true;
        }

        return false;
    }

    private boolean handleURLScheme(String url)
    {
        if (this.request == null)
        {
            return false;
        }

        if (NXStringUtil.isNull(url))
        {
            return false;
        }

        Map<String, NXPSchemeAction> schemeActionMap = this.request.getSchemeActions();
        if (schemeActionMap == null || schemeActionMap.isEmpty())
        {
            return false;
        }

        // Both sides are lower-cased with the default locale before comparing.
        String lowerUrl = url.toLowerCase();
        Set<String> schemeList = schemeActionMap.keySet();
        for (String scheme : schemeList)
        {
            if (!lowerUrl.startsWith(scheme.toLowerCase()))
            {
                continue;
            }
            NXPSchemeAction schemeAction = schemeActionMap.get(scheme);
            if (schemeAction == null)
            {
                // A matched key with no action object ends the search and reports the URL as not
                // handled, so the later checks in handleUrl still run.
                break;
            }
            NXPWebSchemeActionListener action = schemeAction.getSchemeActionListener();
            if (action != null)
            {
                ToyLog.d("actionPerformed for scheme '" + scheme + "', url '" + url + "', action '" + action + "'");
                action.actionPerformed(scheme, url);
                return true;
            }
            // 처음 일치한 스키마만 처리한다.
            break;
        }

        return false;
    }

    /**
     * URLs whose lower-cased form starts with a listed prefix are opened externally with
     * ACTION_VIEW. The method returns true even if starting the activity fails, so the WebView
     * does not load them either.
     */
    private boolean handleWebLink(String url)
    {
        if (this.request == null)
        {
            return false;
        }

        if (NXStringUtil.isNull(url))
        {
            return false;
        }

        String lowerUrl = url.toLowerCase();
        List<String> webLinkURLs = this.request.getWebLinkURLs();
        if (webLinkURLs != null && !webLinkURLs.isEmpty())
        {
            for (String urlStartsWith : webLinkURLs)
            {
                if (!lowerUrl.startsWith(urlStartsWith.toLowerCase()))
                {
                    continue;
                }

                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    getContext().startActivity(intent);
                }
                catch (Exception ex)
                {
                    ToyLog.d("Exception occurred while startActivity :" + ex.toString());
                    ex.printStackTrace();
                }

                // Returns after the first matching prefix, so only one external activity is
                // started per URL.
                return true;
            }
        }

        return false;
    }

    /**
     * The in-app list works as an allow-list: a URL starting with any listed prefix returns false
     * and loads in the WebView, and every other URL goes to the browser. The caller guarantees the
     * list is non-null and non-empty.
     */
    private boolean handleInAppWebLink(String url, BrowserAction action)
    {
        String lowerUrl = url.toLowerCase();
        List<String> inAppWebLinkURLs = this.request.getInAppWebLinkURLs();
        for (String urlStartsWith : inAppWebLinkURLs)
        {
            if (!lowerUrl.startsWith(urlStartsWith.toLowerCase()))
            {
                continue;
            }

            // 웹뷰 유지
            return false;
        }

        // 브라우저 실행
        action.openBrowser();
        return true;
    }

    /**
     * One instance is given to each WebView in the stack. It forwards every callback to the
     * enclosing view, so all windows share the same listener, spinner and URL rules.
     */
    private class NXPWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            NXPWebView.this.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            NXPWebView.this.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            NXPWebView.this.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * On API 21 and above the WebResourceRequest overload is used. It routes to the same
         * string-based logic as the older overload below.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return NXPWebView.this.shouldOverrideUrlLoading(view, uri.toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return NXPWebView.this.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Supplied by the caller of handleUrl to decide how a URL is sent out of the WebView when no
     * other rule handles it.
     */
    public interface BrowserAction
    {
        void openBrowser();
    }
}
