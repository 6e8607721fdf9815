package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

/**
 * The member site's find-ID (mode 0) or find-password (mode 1) page. The page closes itself with
 * nxp://webviewclose; the result listener hears when the page is closed.
 */
public class NPNXComSearchIDPWDialog extends NXPWebDialog {
    public static final String TAG = "NPNXComSearchIDPWDialog";
    public static final String KEY_EXTRA_DATA = "extraData";

    private static final String SEARCH_ID_URL = "https://member.callalin.com/mobile/find/mobilefindid.aspx?accesscode=218&pagetype=2";
    private static final String SEARCH_PASSWORD_URL = "https://member.callalin.com/mobile/find/mobilefindpw.aspx?accesscode=218&pagetype=2";

    public static NPNXComSearchIDPWDialog newInstance(Activity activity, String extraData, int mode) {
        final NPNXComSearchIDPWDialog dialog = new NPNXComSearchIDPWDialog();

        // Mode 0 picks the ID page and every other mode picks the password page; for example, 2
        // opens the password page.
        NXPWebInfo webInfo = new NXPWebInfo(mode == 0 ? SEARCH_ID_URL : SEARCH_PASSWORD_URL);
        webInfo.setTitle(NXToyLocaleManager.getInstance(activity).getString(mode == 0 ? R.string.nplogin_searchid_btn : R.string.nplogin_searchpw_btn));
        // Dismissing fires the close listener that setResultListener installs, which is how the
        // caller hears of it.
        webInfo.addSchemeAction("nxp://webviewclose", new NXPWebSchemeActionListener() {
            @Override
            public void actionPerformed(String scheme, String query) {
                dialog.dismiss();
            }
        });

        Bundle args = new Bundle();
        // The dialog takes the SDK's default theme from its arguments.
        args.putInt("android:theme", getToyDefaultTheme(activity));
        // The web info travels as JSON text under KEY_WEB_INFO, together with the caller's
        // extraData.
        args.putString(KEY_WEB_INFO, NXJsonUtil.toJsonString(webInfo));
        args.putString(KEY_EXTRA_DATA, extraData);
        dialog.setArguments(args);
        // The scheme listener objects are also handed straight to the dialog.
        dialog.setSchemeActions(webInfo.getSchemeActions());

        return dialog;
    }

    /**
     * Told SUCCESS with no data once the page is closed.
     */
    public void setResultListener(final NPAuthListener listener) {
        setCloseListener(new NPCloseListener() {
            @Override
            public void onClose(NXToyCloseResult result) {
                if (listener != null) {
                    // Any close is reported as code 0 with no data, whether the page closed itself
                    // or the dialog was closed another way.
                    listener.onResult(0, "", null);
                }
            }
        });
    }
}
