package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.security.SecureRandom;

import kr.co.callalin.mdev.android.util.NXLocalizedString;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.NPDialogBase;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;

/**
 * Third Party Account login interface. Provided by OAuth2 through the web.\n
 * 제 3자 OAuth2 인증을 이용한 계정 로그인 인터페이스.
 */
public class NXPNXComLoginByTPADialog extends NPDialogBase {
    /**
     * KEY_SCHEME and KEY_TPA_STATE also serve as the query parameter names in the login URL built
     * in createView.
     */
    public static final String KEY_TPA_TYPE = "tpaType";
    public static final String KEY_SCHEME = "scheme";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_TPA_STATE = "state";

    /**
     * A callback invoked when you get a result after a success OAuth2 login.\n
     * OAuth2 로그인 성공 시 결과값을 받았을 때 호출되는 콜백.
     */
    public interface WebTPACallback {
        /**
         * A successful API process.\n
         * API 처리를 성공한 경우.
         *
         * @param code token value received from the login page.\n
         *             로그인 페이지에서 받은 token 값.
         */
        void onSuccess(@NonNull String code, @NonNull String state);
        /**
         * A failure API process.\n
         * API 처리를 실패한 경우.
         *
         * @param errorMessage A failure error message.\n
         *                     Failure 에러 메시지.
         */
        void onFailure(@NonNull String errorMessage);
    }

    /**
     * A callback invoked when you close the window OAuth2 login.\n
     * OAuth2 로그인 창을 닫을 때 호출되는 콜백.
     */
    public interface WebTPACloseCallback {
        /**
         * Close the window over the OAuth2 login.\n
         * OAuth2 로그인 창을 닫은 경우.
         */
        void onClose();
    }

    private WebTPACallback resultListener;
    private WebTPACloseCallback closeListener;
    private WebView webview;

    /**
     * Create without additional direct dialog and DialogFragment, create instance using the Factory Method.\n
     * 추가적으로 dialog 와 DialogFragment 를 생성하지 않고, Factory Method 를 이용하여 인스턴스를 생성한다.
     *
     * @param activity the currently active Activity.\n
     *                 현재 Activity.
     * @param tpaType SNS type.\n
     *                SNS 종류.
     *
     * @return Instance of NXPNXComLoginByTPADialog through the factory pattern.\n
     * factory pattern 을 통해 생성 된 NXPNXComLoginByTPADialog 인스턴스.
     */
    public static NXPNXComLoginByTPADialog newInstance(Activity activity, String tpaType) {
        NXPNXComLoginByTPADialog nxpnxComLoginTPADialog = new NXPNXComLoginByTPADialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", NPDialogBase.getToyDefaultTheme(activity));
        args.putString(KEY_TPA_TYPE, tpaType);
        args.putString(KEY_SCHEME, "nxp");
        args.putString(KEY_PACKAGE, activity.getPackageName());
        // The state is made once per instance and kept in the arguments, so the value sent in the
        // login URL is the same one later passed to onSuccess.
        args.putString(KEY_TPA_STATE, generatorTPAStateString());
        nxpnxComLoginTPADialog.setArguments(args);


        return nxpnxComLoginTPADialog;
    }

    @Override
    public View createView() {
        Dialog dialog = getDialog();
        dialog.setContentView(R.layout.nxp_common_web);

        FrameLayout webViewContainer  = (FrameLayout)dialog.findViewById(R.id.webViewContainer);
        webview = new WebView(getActivity());
        webview.setBackgroundResource(R.color.nxp_color_common_webview_background);
        webViewContainer.addView(webview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

        Button backButton = (Button)dialog.findViewById(R.id.btnBack);
        // The back button is hidden; the close button is the only way out, and it goes through
        // onBackPressed so the close listener still fires.
        backButton.setVisibility(View.INVISIBLE);
        Button closeButton = (Button)dialog.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new NXClickListener() {
            @Override
            public void onSwallowClick(View v) {
                onBackPressed();
            }
        });

        // For tpaType "google" this builds ".../login/app/google?scheme=nxp&state=" followed by 64
        // state characters. No value is URL-encoded, so tpaType must already be valid as a path
        // segment.
        StringBuilder urlBuffer = new StringBuilder();
        urlBuffer.append("https://login.service.example/login/app/");
        urlBuffer.append(getArguments().getString(KEY_TPA_TYPE));
        urlBuffer.append("?");
        urlBuffer.append(KEY_SCHEME);
        urlBuffer.append("=");
        urlBuffer.append(getArguments().get(KEY_SCHEME));
        urlBuffer.append("&");
        urlBuffer.append(KEY_TPA_STATE);
        urlBuffer.append("=");
        urlBuffer.append(getArguments().get(KEY_TPA_STATE));
        initTPALogin(urlBuffer.toString());

        return getView();
    }

    @Override
    public void onBackPressed() {
        // The close listener runs before the base class handles the back press.
        if(closeListener != null) {
            closeListener.onClose();
        }
        super.onBackPressed();
    }

    /**
     * Set a callback invoked when you get a result after a success OAuth2 login.\n
     * OAuth2 로그인 성공 후 결과값 획득 시 callback 호출될 객체 설정.
     *
     * @param listener A callback that will be invoked when you get a result after a OAuth2 login.\n
     *                 OAuth2 로그인 성공 후 결과값 획득 시 호출 될 콜백.
     */
    public void setResultListener(WebTPACallback listener) {
        resultListener = listener;
    }

    /**
     * Set a callback invoked when you close the window OAuth2 login.\n
     * OAuth2 로그인 창을 닫는 시점에 호출될 객체 설정.
     *
     * @param listener A callback that will be invoked when you close the window OAuth2 login.\n
     *                 OAuth2 로그인 창을 닫는 시점에 호출될 콜백.
     */
    public void setCloseListener(WebTPACloseCallback listener) {
        closeListener = listener;
    }

    /**
     * Builds 64 characters, each picked from a 65-character set of letters, digits, "_", "." and
     * "-". That gives about 6 bits per character, roughly 385 bits in all. All of these characters
     * are unreserved in URLs, so the value goes into the query without encoding.
     */
    private static String generatorTPAStateString() {
        SecureRandom generator = new SecureRandom();
        String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_.-";
        int length = 64;
        StringBuilder randomString = new StringBuilder();

        for(int i=0; i<length; i++) {
            randomString.append(charSet.charAt(generator.nextInt(charSet.length())));
        }

        return randomString.toString();
    }

    public void initTPALogin(String url) {
        // The clients and settings must be in place before loadUrl, or the first page's callbacks
        // and the cookie clearing would miss it.
        initWebView();
        webview.loadUrl(url);
    }

    public class NXTPAWebViewClient extends WebViewClient {
        /**
         * Its "nxp" scheme matches the scheme value passed in the login URL, so a redirect to this
         * address marks the end of the login.
         */
        private static final String TPA_LOGIN_COMPLETION_SCHEME = "nxp://NexonComTPAAuth";

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The progress dialog is shown when a page starts and hidden when it finishes or
            // fails, so each path checks its current state first.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ToyLog.d(errorCode + " " + description + " " + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            ToyLog.d(url);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ToyLog.d(url);

            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for the completion address stops the WebView from trying to load the
            // custom scheme itself.
            if (url.startsWith(TPA_LOGIN_COMPLETION_SCHEME)) {
                ToyLog.d(TPA_LOGIN_COMPLETION_SCHEME);

                String tokenValue;
                try {
                    int idx = url.indexOf("token=");
                    String tempString = url.substring(idx);
                    tokenValue = tempString.substring(tempString.indexOf("=")+1);
                    ToyLog.d("tokenValue received");
                } catch (IndexOutOfBoundsException e) {
                    if (resultListener != null) {
                        resultListener.onFailure("internal parsing error occurred.");
                    }
                    // The dialog closes after either callback, so each completion reports only
                    // once.
                    dismiss();
                    return true;
                }

                String state = getArguments().getString(KEY_TPA_STATE);
                ToyLog.d("state : " + state);

                if (resultListener != null){
                    resultListener.onSuccess(tokenValue, state);
                }

                dismiss();
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }
    }

    private void initWebView() {
        // The locale is read once per WebView setup and used for the alert button labels.
        final String locale = NXToyCommonPreferenceController.getInstance().getLocale();

        webview.setWebViewClient(new NXTPAWebViewClient());

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                boolean retValue = true;

                // Below API 21 the alert uses the library dialog. Both the button and a cancel
                // confirm the JsResult so the page's script is not left blocked. Returning true
                // tells the WebView the result is handled here.
                if (Build.VERSION.SDK_INT < 21) {
                    NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(getActivity());
                    builder.setMessage(message)
                            .setPositiveButton(NXLocalizedString.getText(applicationContext, locale, R.string.yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            result.confirm();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.confirm();
                                }
                            }).create().show();
                } else {
                    retValue = super.onJsAlert(view, url, message, result);
                }

                return retValue;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                boolean retValue = true;

                // In the library dialog, "yes" confirms and both "no" and a cancel reject, so a
                // dismissed prompt makes the page's confirm() return false.
                if (Build.VERSION.SDK_INT < 21) {
                    NXPAlertDialog.Builder builder = new NXPAlertDialog.Builder(getActivity());
                    builder.setMessage(message)
                            .setPositiveButton(NXLocalizedString.getText(applicationContext, locale, R.string.yes),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(NXLocalizedString.getText(applicationContext, NXToyCommonPreferenceController.getInstance().getLocale(), R.string.no),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            }).create().show();
                } else {
                    retValue = super.onJsConfirm(view, url, message, result);
                }

                return retValue;
            }
        });

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort( true );
        webSettings.setLoadWithOverviewMode( true );
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

        // Cache and cookies are cleared before each login page loads. CookieManager is shared by
        // all WebViews in the app, so this also drops their cookies.
        webview.clearCache(true);

        CookieManager cookieManager =CookieManager.getInstance();
        // removeAllCookies exists from API 21 on; older versions use removeAllCookie.
        if(Build.VERSION.SDK_INT>20) {
            cookieManager.removeAllCookies(null);
        } else{
            cookieManager.removeAllCookie();
        }
    }
}
