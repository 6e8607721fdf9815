/*
 * Shows an offerwall page in a WebView dialog whose header button switches between the offerwall
 * contents and a help page. newInstance packs the title, theme, the activity's current requested
 * orientation and the web info as JSON into the arguments. initContent reads them back, binds the
 * header views and builds the help URL. The WebView client records which page last finished
 * loading in printedPageInfo, and the back key, header button and configuration changes all branch
 * on that value. Dismissing restores the orientation captured at creation.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.NXToyLocaleManager;

public class NXPOfferwallDialog extends NPWebDialogBase {

    public static final String TAG = "NXPOfferwallDialog";

    private static final String KEY_OFFERWALL_TITLE = "offerwallTitle";
    private static final String KEY_SCREEN_ORIENTATION = "screenOrientation";

    /**
     * Values for printedPageInfo; it starts as 0, so the dialog counts as being on the contents
     * page until a load finishes.
     */
    private static final int KEY_OFFERWALL_CONTENTS_PAGE = 0;
    private static final int KEY_OFFERWALL_HELP_PAGE = 1;

    private TextView title;
    private String offerwallTitle;
    private String helpPageUrl;

    /**
     * Set only in onPageFinished, from whether the finished URL contains helpPageUrl.
     */
    private int printedPageInfo;

    public static NXPOfferwallDialog newInstance(Activity activity, NXPWebInfo webInfo, String offerwalTitle) {
        NXPOfferwallDialog offerwallDialog = new NXPOfferwallDialog();
        Bundle args = new Bundle();
        args.putString(KEY_OFFERWALL_TITLE, offerwalTitle);
        args.putInt("android:theme", getToyDefaultTheme(activity));
        // Stored so onDismiss can put the activity back to the orientation it had before the
        // dialog opened.
        args.putInt(KEY_SCREEN_ORIENTATION, activity.getRequestedOrientation());
        String jsonString = NXJsonUtil.toJsonString(webInfo);
        args.putString("web_info", jsonString);
        offerwallDialog.setArguments(args);
        return offerwallDialog;
    }

    @Override
    public String getDialogName() {
        return "offerwall";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.ShowOfferwall;
    }

    @Override
    public View createView() {
        currentWebView = new WebView(getActivity());
        currentWebView.setBackgroundResource(R.color.nxp_color_common_webview_background);
        currentWebView.getSettings().setTextZoom(100);

        return super.createView();
    }

    @Override
    void initContent(Dialog dialog) {
        // An absent "web_info" argument falls back to "{}", an empty object, instead of a null
        // string.
        webInfo = NXJsonUtil.fromObject(getArguments().getString("web_info", "{}"), NXPWebInfo.class);
        ToyLog.d("NXPOfferwallDialog initContent, Dialog dialog : " + dialog);
        dialog.setContentView(R.layout.nxp_offerwall_web);
        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        title = (TextView) dialog.findViewById(R.id.title);
        closeButton = dialog.findViewById(R.id.closeBtn);
        backButton = dialog.findViewById(R.id.backBtn);
        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);

        offerwallTitle = getArguments().getString(KEY_OFFERWALL_TITLE);
        ((ImageButton) backButton).setImageResource(R.drawable.common_webview_question_btn_selector);

        // With a page server base of P the help URL is "P/offerwall/help"; later steps test URLs
        // with contains() against it, so this must be set before any page starts loading.
        helpPageUrl = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl() + "/offerwall/help";

        // Pages can call the methods of the inner interface class through the JavaScript object
        // named "Offerwall".
        currentWebView.addJavascriptInterface(new NXPOfferwallJavaScriptInterface(), "Offerwall");
    }

    @Override
    public void onBackPressed() {
        hideProgressbar();
        // On the contents page the back key closes the dialog; on the help page it reloads the
        // offerwall URL from getURL() instead.
        if (printedPageInfo == KEY_OFFERWALL_CONTENTS_PAGE) {
            dismiss();
        } else if (printedPageInfo == KEY_OFFERWALL_HELP_PAGE) {
            loadURL(getURL());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reads the orientation stored by newInstance.
        getActivity().setRequestedOrientation(getArguments().getInt(KEY_SCREEN_ORIENTATION));
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        ToyLog.d("NXPOfferwallDialog, onSaveInstanceState");
        // Copies the orientation from the arguments into the saved state.
        outState.putInt(KEY_SCREEN_ORIENTATION, getArguments().getInt(KEY_SCREEN_ORIENTATION));
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setHeaderButtonClickListener() {

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The same button opens help from the contents page and acts like the back key
                    // on the help page.
                    if (printedPageInfo == KEY_OFFERWALL_CONTENTS_PAGE) {
                        loadURL(helpPageUrl);
                    } else if (printedPageInfo == KEY_OFFERWALL_HELP_PAGE) {
                        onBackPressed();
                    }
                }
            });
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected NPWebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The title is chosen when a load starts, so it changes before the page content
                // appears.
                if (url.contains(helpPageUrl)) {
                    setTitle(NXToyLocaleManager.getInstance().getString(R.string.npres_offerwall_help_view_title));
                } else {
                    setTitle(offerwallTitle);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressbar();
                // URLs containing "redirect_uri" leave the button icon and printedPageInfo
                // untouched, so the page recorded before them stays current.
                if (!url.contains("redirect_uri")) {
                    // The button is shown again after every other finished load, whichever page it
                    // was.
                    backButton.setVisibility(View.VISIBLE);
                    if (url.contains(helpPageUrl)) {
                        ((ImageButton) backButton).setImageResource(R.drawable.common_titlebar_back_btn_selector);
                        printedPageInfo = KEY_OFFERWALL_HELP_PAGE;
                    } else {
                        ((ImageButton) backButton).setImageResource(R.drawable.common_webview_question_btn_selector);
                        printedPageInfo = KEY_OFFERWALL_CONTENTS_PAGE;
                    }
                }
            }
        };
    }

    @Override
    List<Integer> getManagedViewIdList() {
        return Arrays.asList(
                R.id.btnClose,
                R.id.btnBack,
                R.id.npcommon_progress_bar,
                R.id.webViewContainer,
                R.id.title
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads whichever page was last recorded so it is shown again after the configuration
        // change.
        if (printedPageInfo == KEY_OFFERWALL_CONTENTS_PAGE) {
            loadURL(getURL());
        } else if (printedPageInfo == KEY_OFFERWALL_HELP_PAGE) {
            loadURL(helpPageUrl);
        }
    }

    /**
     * Guarded because the page callbacks may run when no title view was found in the layout.
     */
    private void setTitle(String text) {
        if (title != null) {
            title.setText(text);
        }
    }

    private class NXPOfferwallJavaScriptInterface {

        public NXPOfferwallJavaScriptInterface() {
        }

        @JavascriptInterface
        public void CallOnTargetGame(String scheme, String packageName) {
            // Uses the package manager's launch intent; when the package has none, the market
            // details page for that package is opened instead.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } else {
                startActivity(intent);
            }
        }

    }

}
