/*
 * Shows web pages in a stack of WebViews inside a FrameLayout. The constructor creates the first
 * WebView, and each window that page script opens through onCreateWindow is pushed on top and
 * becomes the visible view. Back navigation first uses the top WebView's own history, then pops
 * back to the WebView below it; a script closing its window pops the same way. One listener field
 * is shared by all of this: loadUrl or goBack stores it, and the first complete load or load error
 * reports to it and clears it. Links that are not http or about:blank are handed to the system as
 * VIEW intents.
 */
package kr.co.callalin.toy.android.ui.board.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * 새 창으로 열린 WebView 들을 스택으로 관리하며 웹페이지를 보여주는 뷰.
 *
 */
public class NXPCustomWebView extends FrameLayout {

    /**
     * Used as a stack: the last element is the current, visible WebView. Every WebView passed to
     * initWebView is appended here.
     */
    private Deque<WebView> webViewQueue = new ArrayDeque<WebView>();
    /**
     * Listener for the pending request. It is replaced on each loadUrl or history goBack, and set
     * to null after one completion or error callback, so each listener hears at most one result.
     */
    private NXPCustomWebViewListener listener;
    private ProgressBar progressBar;

    public interface NXPCustomWebViewListener {

        public void onLoadCompleted(String url);

        public void onError(int errorCode, String description, String failingUrl);
    }

    public NXPCustomWebView(Context context) {
        super(context);

        progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(param);
        // Hidden until a page starts loading, then shown and hidden by NXPWebViewClient.
        progressBar.setVisibility(View.GONE);

        WebView customWebView = new WebView(context);
        initWebView(customWebView);
        customWebView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(customWebView);
        // Added after the WebView so the spinner is drawn above the page.
        addView(progressBar);
    }

    /**
     * Applies settings and clients, then pushes the WebView onto the stack, so calling this makes
     * it the current view. Multiple-window support together with script-opened windows is what
     * lets NXPChromeClient.onCreateWindow be called.
     */
    private void initWebView(WebView webView) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Mixed content mode only exists from API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new NXPWebViewClient());
        webView.setWebChromeClient(new NXPChromeClient());

	    WebSettings settings = webView.getSettings();
	    settings.setUseWideViewPort(true);  // html의 컨텐츠가 웹뷰보다 클 경우 스크린 크기에 맞게 조정
	    settings.setLoadWithOverviewMode(true);

        webViewQueue.addLast(webView);
    }

    /**
     * 컨탠츠 로딩
     * @param url 로딩할 컨텐츠 url
     * @param postData 요청 post data
     * @param listener 로딩 결과를 받을 리스너.
     */
    public void loadUrl(@NonNull String url, @Nullable String postData, @Nullable NXPCustomWebViewListener listener) {

        ToyLog.dd("Custom web view load Url. url :" + url + " postData:" + postData);

        // Replaces any listener still waiting, which will then never be called.
        this.listener = listener;
        loadUrl(url, postData);
    }

    /**
     * True when the top WebView has history, or when there is more than one WebView to pop back
     * to. For example, with two WebViews and no history on the top one, the size is 2, so the
     * result is true. An empty stack gives false.
     */
    public boolean canGoBack() {
        boolean isCanGoBack = true;
        WebView currentWebView = webViewQueue.peekLast();
        if (currentWebView == null) {
            isCanGoBack = false;
            ToyLog.d("In canGoBack, currentWebView is null");
        } else {
            if (currentWebView.canGoBack()) {
                return true;
            }

            if (webViewQueue.size() <= 1) {
                isCanGoBack = false;
            }
        }

        return isCanGoBack;
    }

    public void goBack(@Nullable NXPCustomWebViewListener listener) {
        if (!canGoBack()) {
            if (listener != null) {
                listener.onError(-1, "Can not go back.", "");
            }
        } else {

            WebView currentWebView = webViewQueue.peekLast();
            // History case: the result arrives later through onPageFinished or onReceivedError,
            // because the listener is stored first.
            if (currentWebView.canGoBack()) {
                this.listener = listener;
                currentWebView.goBack();
            } else {
                // Pop case: the listener is called at once with the revealed page's current URL
                // and is never stored.
                currentWebView = replaceToPrevWebView();
                if (currentWebView == null) {
                    if (listener != null) {
                        listener.onError(-1, "Can not go back.", "");
                    }
                } else {
                    //이전 webview 의 url 전달
                    if (listener != null) {
                        listener.onLoadCompleted(currentWebView.getUrl());
                    }
                }
            }

        }

    }
    
    /**
     * Stops and destroys every WebView and sets the deque to null, so this must be the last call
     * made on the view.
     */
    public void clear() {
        removeAllViews();		//add된 WebView 모두 제거

        for (WebView webView : webViewQueue) {
            webView.stopLoading();
            webView.destroy();
        }
        
        //Deque의 요소들을 모두 삭제
        webViewQueue.clear();
        
        webViewQueue = null;
        progressBar = null;
        listener = null;
    }

    /**
     * Posts the UTF-8 bytes of postData when NXStringUtil.isNotNull accepts it, and otherwise does
     * a plain GET. With an empty stack nothing loads, and the stored listener stays pending.
     */
    private void loadUrl(String url, String postData) {
        WebView currentWebView = webViewQueue.peekLast();
        if (currentWebView == null) {
            ToyLog.d("currentWebView is null");
            return;
        }

        if (NXStringUtil.isNotNull(postData)) {
            currentWebView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
        } else {
            currentWebView.loadUrl(url);
        }
    }

    private void showProgressbar() {
    	if (progressBar != null) {
    		progressBar.setVisibility(View.VISIBLE);
    	}
    }

    private void dismissProgressbar() {
    	if (progressBar != null) {
    		progressBar.setVisibility(View.GONE);
    	}
    }

    private WebView getCurrentWebView() {
        return webViewQueue.peekLast();
    }

    /**
     * Returns null and changes nothing when one WebView or none is left. Otherwise it removes,
     * stops, detaches and destroys the top WebView. It then re-attaches the one below, which
     * onCreateWindow had detached, and returns it. Any exception also yields null.
     */
    @Nullable
    private WebView replaceToPrevWebView() {
        WebView prevWebView = null;
        try {
            //webview 를 닫기전 먼저 view를 제거한다.
            ToyLog.dd("customVebViewQueue size :" + webViewQueue.size());

            if (webViewQueue.size() <= 1) {
                return null;
            }

            WebView topWebView = webViewQueue.removeLast();
            topWebView.stopLoading();
            removeView(topWebView);
            topWebView.destroy();

            prevWebView = webViewQueue.peekLast();
            if (prevWebView != null) {
                addView(prevWebView);
                // The re-added WebView would otherwise cover the progress bar.
                bringChildToFront(progressBar);
            }


        } catch (Exception e) {
            ToyLog.d("closeWindow exception:" + e.toString());
            prevWebView = null;
        }

        return prevWebView;
    }

    public class NXPWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showProgressbar();
            ToyLog.dd("NXPWebViewClient.onPageStarted url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressbar();

            //로딩이 끝나지 않은 경우 완료로 처리하지 않는다.
            int progress = view.getProgress();
            ToyLog.dd("NXPWebViewClient.onPageFinished url:" + url + " , progress: " + progress);
            if (progress < 100) {
                return;
            }

            if (listener != null) {
                listener.onLoadCompleted(url);
                listener = null;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressbar();
            ToyLog.d("NXPCustomWebview.onReceivedError", "errorCode " + errorCode + " description " + description + " url " + failingUrl);
            if (listener != null) {
                listener.onError(errorCode, description, failingUrl);
                listener = null;
            }
        }

        /**
         * API 24+ overload. The older string overload below routes to the same handleUri.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            ToyLog.dd("shouldOverrideUrlLoading(WebView view, WebResourceRequest request) :" + uri+ "  method:"+request.getMethod()+" , header:"+request.getRequestHeaders());
            return handleUri(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            ToyLog.dd("shouldOverrideUrlLoading(WebView view, String url) :" + uri);
            return handleUri(uri);
        }

        /**
         * Returns false, so the WebView loads the page itself, for any URL starting with "http"
         * (https included) or "about:blank". Any other scheme is launched as a browsable VIEW
         * intent. True is returned even when startActivity throws, so the WebView never loads such
         * URLs.
         */
        private boolean handleUri(Uri uri) {
            String url = uri.toString();
            ToyLog.dd("uri.toString() :" + url);

            if (url.startsWith("http") || url.startsWith("about:blank")) {
                return false;
            }

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clears any explicit component, so the target is resolved only by action,
                // category and data.
                intent.setComponent(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getContext().startActivity(intent);
            } catch (Exception e) {
                ToyLog.d("startActivity Exception.:" + e.toString());
            }

            return true;
        }
    }

    public class NXPChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            ToyLog.dd("onCreateWindow ");

            try {
                NXPCustomWebView.this.removeAllViews();

                WebView newWebView = new WebView(getContext());
                initWebView(newWebView);
                newWebView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                NXPCustomWebView.this.addView(newWebView);
                if (progressBar != null) {
                    NXPCustomWebView.this.addView(progressBar);
                }

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            } catch (Exception e) {
                ToyLog.d("onCreateWindow exception:" + e);
            }

            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            ToyLog.dd("============onCloseWindow================");
            // Pops the top of the stack; the window argument is not consulted. The listener is not
            // notified.
            replaceToPrevWebView();
        }

		/**
		 * Only when the OS release string starts with "4." and the context is an Activity is a
		 * custom NXPAlertDialog shown; otherwise WebView's default handling applies. Returning
		 * true means the page's script stays blocked until result.confirm runs. Because the dialog
		 * is non-cancelable, the button is the only way out.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

            if (Build.VERSION.RELEASE.startsWith("4.")) {

                Context context = getContext();
                ToyLog.d("context info: " + context.getClass().getName());
                if ((context instanceof Activity) == false) {
                    return super.onJsAlert(view, url, message, result);
                }

                NXToyLocaleManager lm = NXToyLocaleManager.getInstance(context);
                NXPAlertDialog.Builder noShow = new NXPAlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(lm.getString(R.string.yes), new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                result.confirm();
                            }
                        });

                NXPAlertDialog dialog = noShow
                        .setCancelable(false)
                        .create();
                dialog.show();

                return true;

            } else {
                return super.onJsAlert(view, url, message, result);
            }
		}

        /**
         * Same gating as onJsAlert, with two buttons: yes calls result.confirm and no calls
         * result.cancel. One of them must run for the script to resume.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {

            if (Build.VERSION.RELEASE.startsWith("4.")) {

                Context context = getContext();
                ToyLog.d("context info: " + context.getClass().getName());
                if ((context instanceof Activity) == false) {
                    return super.onJsConfirm(view, url, message, result);
                }

                NXToyLocaleManager lm = NXToyLocaleManager.getInstance(context);
                NXPAlertDialog.Builder noShow = new NXPAlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(lm.getString(R.string.yes), new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(lm.getString(R.string.no), new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                result.cancel();
                            }
                        });

                NXPAlertDialog dialog = noShow
                        .setCancelable(false)
                        .create();
                dialog.show();

                return true;

            } else {
                return super.onJsConfirm(view, url, message, result);
            }

        }

    }
}
