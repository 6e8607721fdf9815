package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.content.Context;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;

import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.android.ui.board.NXPWebDialog;

/**
 * Shows one general web dialog at a time, with the web info's scheme actions, and closes it.
 */
public class NXBoardManager {

    private static NXBoardManager instance;
    /**
     * Clearing instance makes the next getInstance build a new manager.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXPWebDialog webDialog;

    public static NXBoardManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NXBoardManager.class) {
                if (instance == null) {
                    instance = new NXBoardManager();
                }
            }
        }
        return instance;
    }

    private NXBoardManager() {
    }

    /**
     * The close listener hears of the dialog's close however it is closed: by Back, its close
     * button or closeWeb.
     */
    public void showWeb(Activity activity, NXPWebInfo webInfo, NPCloseListener closeListener) {
        ToyLog.d("showWeb : " + webInfo);

        NXPWebDialog dialog = NXPWebDialog.newInstance(activity, webInfo);
        dialog.setSchemeActions(webInfo.getSchemeActions());
        dialog.setCloseListener(closeListener);
        dialog.showDialog(activity, NXPWebDialog.TAG);

        webDialog = dialog;
    }

    public void closeWeb() {
        NXPWebDialog dialog = webDialog;
        webDialog = null;

        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
