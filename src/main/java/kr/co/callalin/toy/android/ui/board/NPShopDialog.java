/*
 * Shows a full-screen web page and intercepts navigations to addresses starting with the webshop
 * catalog prefix, acting on their linktype query parameter. URL_SCHEME opens the link through an
 * ACTION_VIEW intent and closes the dialog. META passes the link to the registered listener inside
 * a web-shop result and closes the dialog. Other addresses go to the base client. onDestroy tears
 * down each tracked WebView before the base cleanup runs.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.auth.result.NXToyWebShopResult;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * @exclude
 * */
public class NPShopDialog extends NPWebDialogFullScreen {
    public static final String TAG = NPShopDialog.class.getSimpleName();

    /**
     * Only URLs starting with exactly this text, including the '?', are handled by this dialog;
     * the match is case-sensitive.
     */
    private static final String NP_COMMON_PREFIX = "webshop://catalog.example?";
    private static final String NP_QUERY_PARAMETER_LINKTYPE = "linktype";
    private static final String NP_QUERY_PARAMETER_LINK = "link";
    private static final String NP_LINKTYPE_URL_SCHEME = "URL_SCHEME";
    private static final String NP_LINKTYPE_META = "META";

    //param
    private NPListener resultListener;

    /**
     * The result listener is not part of the arguments and must be set separately with
     * setResultListener.
     */
    public static NPShopDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        NPShopDialog dialog = new NPShopDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));

        String jsonString = NXJsonUtil.toJsonString(webInfo);
        args.putString("web_info", jsonString);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public String getDialogName() {
        return "webshop";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.WebShop;
    }

    //====== override ======
    @Override
    protected void loadURL(String url) {
        // Wide-viewport mode is turned off before each load, so the page lays out at the WebView's
        // own width.
        currentWebView.getSettings().setUseWideViewPort(false);
        super.loadURL(url);
    }

    //====== private ======
    private void showAlert(String message) {
        NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(getActivity());
        builder.setMessage(message).show();
    }

    //====== life cycle ======
    @Override
    public void onDestroy() {
        if (webViewList == null) {
            super.onDestroy();
        } else {
            int webviewSize = webViewList.size();
            for (int i = 0; i < webviewSize; i++) {
                // The container is emptied first so each WebView is out of the view hierarchy
                // before it is destroyed.
                if (webViewContainer != null) {
                    webViewContainer.removeAllViews();
                }

                WebView webView = webViewList.get(i);

                webView.stopLoading();
                // Replacing the shop page with a blank one after stopping it halts its content
                // before the cache is cleared and the view destroyed.
                webView.loadUrl("about:blank");
                webView.clearCache(true);
                webView.destroyDrawingCache();

                webView.removeAllViews();
                webView.destroy();
            }

            webViewList.clear();

            //WebShopCallback 제거
            if (resultListener != null) {
                // Dropped so that no result is delivered through this dialog after it is
                // destroyed.
                resultListener = null;
            }

            super.onDestroy();
        }
    }

    //====== web ======
    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True tells the WebView not to load the URL itself; every early return below
                // keeps that value.
                boolean returnResult = true;

                ToyLog.d("webshop url:" + url);

                if(!url.startsWith(NP_COMMON_PREFIX)) {
                    returnResult = super.shouldOverrideUrlLoading(view, url);
                } else {
                    Uri uri = Uri.parse(url);

                    String linkType = uri.getQueryParameter(NP_QUERY_PARAMETER_LINKTYPE);
                    // A missing linktype is treated as an error: an alert is shown and the dialog
                    // closes.
                    if(NXStringUtil.isNull(linkType)) {
                        showAlert("Linktype is empty.");
                        dismiss();
                    } else {
                        String link = uri.getQueryParameter(NP_QUERY_PARAMETER_LINK);
                        if(linkType.equals(NP_LINKTYPE_URL_SCHEME)) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(link));
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);

                                dismiss();
                            } catch (Exception e) {
                                showAlert("The scheme cannot be called.");
                                return returnResult;
                            }
                        } else if(linkType.equals(NP_LINKTYPE_META)) {
                            NXToyWebShopResult result;
                            // Without a listener the META link cannot be delivered, so an alert is
                            // shown and the dialog stays open.
                            if(resultListener != null) {
                                result = new NXToyWebShopResult();
                                result.result.meta = link;
                                result.requestTag = NXToyRequestTag.WebShop.getValue();
                                resultListener.onResult(result);
                                NPShopDialog.this.dismiss();
                                return returnResult;
                            } else {
                                showAlert("The listener is not registered.");
                                return returnResult;
                            }
                        }

                        // Reached for unknown linktype values and also after a successful
                        // URL_SCHEME launch, so the base client decides the return value in both
                        // cases.
                        returnResult = super.shouldOverrideUrlLoading(view, url);
                    }
                }
                return returnResult;
            }
        };
    }

    /**
     * Must be set before the page sends a META link; otherwise that link only produces an alert.
     */
    public void setResultListener(NPListener resultListener) {
        this.resultListener = resultListener;
    }
}
