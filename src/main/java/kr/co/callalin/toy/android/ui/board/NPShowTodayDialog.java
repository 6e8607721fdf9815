/*
 * Shows a full-screen web page dialog that can carry a "don't show today" row. The factory puts
 * the web info (as JSON), a group code and an on/off flag into the fragment arguments, and
 * initContent reads them back when the base class builds the view. Tapping the row flips the
 * checkbox, then stores today's date or an empty string under the group code in the common
 * preferences, and dismisses the dialog. The row is shown only while the dialog is on its first
 * page. It is hidden whenever a page starts loading, and re-checked after a page finishes or after
 * back navigation.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.mdev.android.web.NXPWebInfo;

public class NPShowTodayDialog extends NPWebDialogFullScreen {

    /**
     * Pattern for the stored not-show date: a four-digit year, then two-digit month and day, as
     * one eight-digit string.
     */
    public static final String KEY_DATE_FORMAT = "yyyyMMdd";
    public static final String TAG = NPShowTodayDialog.class.getSimpleName();
    private static final String KEY_GROUP_CODE = "groupCode";
    private static final String KEY_USE_DONTSHOWTODAY = "useDontShowToday";

    private CheckBox dontShowTodayCheckBox;
    private LinearLayout dontShowTodayLayout;

    /**
     * All state goes into the argument bundle, which Android restores when the fragment is
     * recreated. The web info is serialized to JSON under KEY_WEB_INFO and decoded again in
     * initContent.
     */
    public static NPShowTodayDialog newInstance(final Activity activity, final NXPWebInfo webInfo, final int groupCode, final boolean useDontShowToday) {
        NPShowTodayDialog showTodayDialog = new NPShowTodayDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("android:theme", getToyDefaultTheme(activity));
        bundle.putInt(KEY_GROUP_CODE, groupCode);
        bundle.putBoolean(KEY_USE_DONTSHOWTODAY, useDontShowToday);
        String webString = NXJsonUtil.toJsonString(webInfo);
        bundle.putString(KEY_WEB_INFO, webString);

        showTodayDialog.setArguments(bundle);

        return showTodayDialog;
    }

    @Override
    public void initContent(Dialog dialog) {
        // If the arguments carry no web info, the code falls back to an empty JSON object.
        // initContent can run more than once, because the base class calls it again on
        // configuration change, so every view is looked up fresh each time.
        webInfo = NXJsonUtil.fromObject(getArguments().getString(KEY_WEB_INFO, "{}"), NXPWebInfo.class);
        dialog.setContentView(R.layout.nxp_showtoday_web);

        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        // currentWebView must already exist at this point; it is attached to the container of the
        // newly inflated layout.
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backButton = dialog.findViewById(R.id.btnBack);
        closeButton = dialog.findViewById(R.id.btnClose);
        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);

        // getBoolean returns false when the key is absent, so the row stays off unless the factory
        // enabled it.
        boolean useDontShowToday = getArguments().getBoolean(KEY_USE_DONTSHOWTODAY);

        // 투데이는 처리하지 않을 경우가 있으므로
        // 체크 값이 아닐경우 해당 버튼을 생성하지 않는다.
        if(!useDontShowToday) {
            ToyLog.d("Don't Show Today button is not Displayed. useDontShowToday : " + useDontShowToday);
        } else {
            // The row's views are looked up only when the feature is on. Otherwise
            // dontShowTodayLayout stays null, and the null checks in the web client and in
            // displayDontShowToday skip all row handling.
            dontShowTodayCheckBox = (CheckBox) dialog.findViewById(R.id.dontShowTodayCheckBox);
            TextView dontShowTodayText = (TextView) dialog.findViewById(R.id.dontShowTodayText);
            dontShowTodayText.setText(localeManager.getString(R.string.dont_show_today));
            dontShowTodayLayout = (LinearLayout) dialog.findViewById(R.id.dontShowTodayLayout);
            dontShowTodayLayout.setVisibility(View.VISIBLE);
            dontShowTodayLayout.setOnClickListener(new NXClickListener() {
                @Override
                protected void onSwallowClick(View v) {
                    // If the argument is missing, group code 0 is used.
                    int groupCode = getArguments().getInt(KEY_GROUP_CODE, 0);
                    NXToyCommonPreferenceController commonPrefCtl = NXToyCommonPreferenceController.getInstance();
                    // The click listener is on the whole row, not the checkbox, so the new state
                    // is the inverse of the current one and is set by hand. Example: an unchecked
                    // box gives true, so today's date is saved for this group.
                    final boolean isCheckedOfDontShowTodayCheckBox = !dontShowTodayCheckBox.isChecked();
                    dontShowTodayCheckBox.setChecked(isCheckedOfDontShowTodayCheckBox);
                    if (isCheckedOfDontShowTodayCheckBox) {
                        commonPrefCtl.setNotShowDateForShowToday(groupCode, NXDateUtil.getCurrentTimeFormat(KEY_DATE_FORMAT));
                    } else {
                        // An empty string clears the stored not-show date for this group code.
                        commonPrefCtl.setNotShowDateForShowToday(groupCode, "");
                    }
                    // The dialog closes after every tap, whether the box ended up checked or
                    // unchecked.
                    NPShowTodayDialog.this.dismiss();
                }
            });
        }
    }

    @Override
    public WebViewClient getWebViewClient() {
        return new NPWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The super call keeps the base behaviour (back button hidden, progress bar shown)
                // before the row is hidden. INVISIBLE keeps the row's layout space, so the page
                // does not jump.
                super.onPageStarted(view, url, favicon);

                if(dontShowTodayLayout != null) {
                    dontShowTodayLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The row is re-evaluated only after the base client has updated the progress bar
                // and back button.
                displayDontShowToday();
            }
        };
    }

    /**
     * Uses the same three-step back order as the base class, but re-checks the row after going
     * back in history or closing a window. The check runs again in onPageFinished once the
     * resulting page loads.
     */
    @Override
    public void onBackPressed() {
        hideProgressbar();

        if (currentWebView.canGoBack()) {
            currentWebView.goBack();
            displayDontShowToday();
        }
        else if (webViewList.size() > 1) {
            closeWindow();
            displayDontShowToday();
        }
        else {
            // The window list is emptied before dismissing, when only the root window remains.
            webViewList.clear();
            dismiss();
        }
    }

    @Override
    public String getDialogName() {
        return "today";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.ShowToday;
    }

    /**
     * The row is visible only when exactly one window is open and it has no back history. Example:
     * with a popup window open the list size is 2, so the row stays hidden even if the popup has
     * no history.
     */
    private void displayDontShowToday() {
        if (dontShowTodayLayout != null) {
            if (webViewList.size() == 1 && !currentWebView.canGoBack()) {
                dontShowTodayLayout.setVisibility(View.VISIBLE);
            } else {
                dontShowTodayLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

}
