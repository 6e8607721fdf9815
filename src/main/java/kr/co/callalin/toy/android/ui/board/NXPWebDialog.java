/*
 * newInstance puts the theme and the web info, as JSON, into the arguments. initContent parses
 * them back and then calls getContentLayoutId, which picks the full-screen or title-bar layout
 * from isFullScreen. The dialog names itself "web" and answers with the CloseWeb request tag.
 */
package kr.co.callalin.toy.android.ui.board;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.web.NXPWebInfo;

/**
 * The general web dialog: full screen, or under a title bar, as the web info asks.
 */
public class NXPWebDialog extends NPWebDialogTitleBar {
    public static final String TAG = NXPWebDialog.class.getSimpleName();

    public static NXPWebDialog newInstance(Activity activity, NXPWebInfo webInfo) {
        NXPWebDialog dialog = new NXPWebDialog();

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_WEB_INFO, NXJsonUtil.toJsonString(webInfo));

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    int getContentLayoutId() {
        // webInfo must already be parsed here; initContent sets it before asking for the layout.
        return webInfo.isFullScreen() ? R.layout.nxp_web_fullscreen : R.layout.nxp_web_titlebar;
    }

    @Override
    public String getDialogName() {
        return "web";
    }

    @Override
    public NXToyRequestTag getRequestTag() {
        return NXToyRequestTag.CloseWeb;
    }
}
