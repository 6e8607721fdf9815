/*
 * createView makes a fresh WebView on the activity and then defers to the base class. initContent
 * parses the web info, sets the layout chosen by getContentLayoutId and places that WebView into
 * the layout's container at full size. Subclasses change only the layout id, so any layout they
 * return must hold the container, button and progress bar ids looked up here.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.web.NXPWebInfo;

/**
 * Web dialog over the whole screen with back and close buttons above the page.
 */
public abstract class NPWebDialogFullScreen extends NPWebDialogBase {

    @Override
    public View createView() {
        // A new WebView is made on each createView before the base class runs; initContent only
        // places this one and never creates its own.
        currentWebView = new WebView(getActivity());
        return super.createView();
    }

    /**
     * Also run again after a configuration change, so the web view moves into the new layout.
     */
    @Override
    void initContent(Dialog dialog) {
        // A missing argument falls back to "{}" rather than null.
        webInfo = NXJsonUtil.fromObject(getArguments().getString(KEY_WEB_INFO, "{}"), NXPWebInfo.class);
        // webInfo is parsed first because a subclass may choose the layout from it.
        dialog.setContentView(getContentLayoutId());

        webViewContainer = (FrameLayout) dialog.findViewById(R.id.webViewContainer);
        webViewContainer.addView(currentWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backButton = dialog.findViewById(R.id.btnBack);
        closeButton = dialog.findViewById(R.id.btnClose);
        progressBar = (ProgressBar) dialog.findViewById(R.id.npcommon_progress_bar);

        TextView titleView = (TextView) dialog.findViewById(R.id.title);
        // The title is set only when the layout has a title view.
        if (titleView != null) {
            titleView.setText(webInfo.getTitle());
        }
    }

    int getContentLayoutId() {
        return R.layout.nxp_web_fullscreen;
    }

    @Override
    List<Integer> getManagedViewIdList() {
        // The ids this layout supplies for the base class to manage; all four are looked up in
        // initContent.
        return Arrays.asList(
                R.id.btnBack,
                R.id.btnClose,
                R.id.npcommon_progress_bar,
                R.id.webViewContainer
        );
    }
}
