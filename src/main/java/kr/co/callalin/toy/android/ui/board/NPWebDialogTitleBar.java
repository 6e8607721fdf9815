package kr.co.callalin.toy.android.ui.board;

import com.callalin.npaccount.R;

/**
 * Web dialog whose page sits under a title bar showing the web info's title.
 */
public abstract class NPWebDialogTitleBar extends NPWebDialogFullScreen {

    @Override
    int getContentLayoutId() {
        return R.layout.nxp_web_titlebar;
    }
}
