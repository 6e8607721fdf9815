package kr.co.callalin.android.sns.nxcom.ui;

import android.app.Activity;
import android.os.Bundle;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

/**
 * The member site's real-name authentication page for the encrypted session of an NXCom sign-in
 * that answered NEED_AUTH. The page ends with nxp://NexonComAuthSuccess, or closes with
 * nxp://webviewclose; closing without success is a user cancel.
 */
public class NPNXComUserAuthWebDialog extends NXPWebDialog {
    public static final String TAG = "NPNXComUserAuthWebDialog";
    public static final String KEY_SESSION = "session";

    private static final String USER_AUTH_URL = "https://member.callalin.com/mobile/auth/mobileauth.aspx?appcrypt=%s&accesscode=218&pagetype=2";

    private boolean authenticated;

    /**
     * appCrypt is the server's encrypted session; it goes into the page address as it is.
     */
    public static NPNXComUserAuthWebDialog newInstance(Activity activity, String appCrypt, String sessionJson) {
        final NPNXComUserAuthWebDialog dialog = new NPNXComUserAuthWebDialog();

        NXPWebInfo webInfo = new NXPWebInfo(String.format(USER_AUTH_URL, appCrypt));
        webInfo.setTitle(NXToyLocaleManager.getInstance(activity).getString(R.string.nxp_nxcom_user_auth_title));
        webInfo.addSchemeAction("nxp://NexonComAuthSuccess", new NXPWebSchemeActionListener() {
            @Override
            public void actionPerformed(String scheme, String query) {
                dialog.authenticated = true;
                dialog.dismiss();
            }
        });
        webInfo.addSchemeAction("nxp://webviewclose", new NXPWebSchemeActionListener() {
            @Override
            public void actionPerformed(String scheme, String query) {
                dialog.dismiss();
            }
        });

        Bundle args = new Bundle();
        args.putInt("android:theme", getToyDefaultTheme(activity));
        args.putString(KEY_WEB_INFO, NXJsonUtil.toJsonString(webInfo));
        args.putString(KEY_SESSION, sessionJson);
        dialog.setArguments(args);
        dialog.setSchemeActions(webInfo.getSchemeActions());

        return dialog;
    }

    /**
     * Told once the page is closed: SUCCESS with the session under "toysession" after the
     * authentication, a user cancel otherwise.
     */
    public void setResultListener(final NPAuthListener listener) {
        setCloseListener(new NPCloseListener() {
            @Override
            public void onClose(NXToyCloseResult result) {
                if (listener == null) {
                    return;
                }
                if (authenticated) {
                    Bundle bundle = new Bundle();
                    bundle.putString(NPAuthPlugin.KEY_TOY_SESSION, getArguments().getString(KEY_SESSION));
                    listener.onResult(NXToyErrorCode.SUCCESS.getCode(), "", bundle);
                } else {
                    listener.onResult(NPAuthPlugin.CODE_USER_CANCEL, "user cancel", null);
                }
            }
        });
    }
}
