package kr.co.callalin.npaccount;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callalin.core.android.NXPActivityLifecycleCallbackManager;
import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.locale.NXLocale;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.NexonStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.plate.request.NXToyGetGameInfoRequest;
import kr.co.callalin.npaccount.plate.result.NXToyGameInfoResult;
import kr.co.callalin.toy.android.ui.baseplate.NPGameInfoDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPTermsListDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPUserInfoDialog;
import kr.co.callalin.toy.android.ui.board.NPCSDialog;
import kr.co.callalin.toy.android.ui.board.NPShowTodayDialog;
import kr.co.callalin.toy.android.ui.common.NXPAlertDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The SDK's entry point for the game. The host activity hands it its lifecycle callbacks.
 */
public class NPAccount {
    public static final int LoginTypeFaceBook = 1;
    public static final int LoginTypeGoogle = 4;
    public static final int LoginTypeNXCom = 8;
    public static final int LoginTypeEmail = 9;

    private static NPAccount instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NPAccount() {
    }

    /**
     * The first call with a context of an application sets the SDK up in it: the log, the
     * application manager (config, preferences and session) and the activity lifecycle callbacks.
     */
    public static synchronized NPAccount getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        NXPApplicationManager applicationManager = NXPApplicationManager.getInstance();
        if (applicationManager.getApplication() != application) {
            ToyLog.setupLogcatLogger(application.getPackageManager());
            applicationManager.onCreate(application);
            NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(application);
        }
        return getInstance();
    }

    public static synchronized NPAccount getInstance() {
        if (instance == null) {
            instance = new NPAccount();
        }
        return instance;
    }

    /**
     * Called from the host activity's onCreate.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ToyLog.d("onActivityCreated. activity : " + activity + ", savedInstanceState : " + savedInstanceState);
    }

    /**
     * Called from the host activity's onNewIntent.
     */
    public void onNewIntent(Intent intent) {
        ToyLog.d("onNewIntent. intent : " + intent);
    }

    /**
     * Called from the host activity's onRequestPermissionsResult. The SDK's runtime permission
     * requests get their answers here.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        ToyLog.d("onRequestPermissionsResult. requestCode : " + requestCode + ", permissions : " + Arrays.toString(permissions)
                + ", grantResults : " + Arrays.toString(grantResults));
        NXRuntimePermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called from the host activity's onActivityResult. The results of activities the SDK starts
     * come back here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ToyLog.d("onActivityResult. requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);
        NPActivityResultManager.getInstance().onActivityResult(requestCode, resultCode, data);
        NexonStore.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * The SDK's locale, as NXToyLocaleManager picks it.
     */
    public NXLocale.LOCALE getLocale() {
        return NXToyLocaleManager.getInstance().getLocale();
    }

    public NXLocale.COUNTRY getCountry() {
        return NXToyLocaleManager.getInstance().getCountry();
    }

    /**
     * The login type (a LoginType constant) of the current session.
     */
    public int getLoginType() {
        return NXToySessionManager.getInstance().getSession().getType();
    }

    /*
     * The settings plate's screens. Pages come from the page server in the SDK's locale.
     */
    public void showNotice(Activity activity) {
        showPage(activity, "/sdk/notice", "");
    }

    public void showFAQ(Activity activity) {
        showPage(activity, "/sdk/faq", "");
    }

    public void showItemProbability(Activity activity) {
        showPage(activity, "/sdk/probability", "");
    }

    public void showForum(Activity activity, int forumId) {
        showPage(activity, "/sdk/forum", "&forumId=" + forumId);
    }

    private void showPage(Activity activity, String path, String query) {
        NXPWebInfo webInfo = new NXPWebInfo(getPageURL(path) + query);
        webInfo.setFullScreen(true);
        showWeb(activity, webInfo, null);
    }

    private String getPageURL(String path) {
        String pageURL = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
        return pageURL + path + "?locale=" + NXToyCommonPreferenceController.getInstance().getLocale();
    }

    /**
     * Opens the web dialog. The close listener may be null.
     */
    public void showWeb(Activity activity, NXPWebInfo webInfo, NPCloseListener closeListener) {
        NXBoardManager.getInstance(activity.getApplicationContext()).showWeb(activity, webInfo, closeListener);
    }

    /**
     * The customer center (the page server's /cc), handed params as the game's meta info.
     */
    public void showHelpCenter(Activity activity, Map<String, Object> params) {
        String pageURL = NXPApplicationConfigManager.getInstance().getServerURL(NXPApplicationConfigInterface.ServerType.Page).getUrl();
        NPCSDialog.newInstance(activity, new NXPWebInfo(pageURL + "/cc"), NXJsonUtil.toJsonString(params)).showDialog(activity, NPCSDialog.TAG);
    }

    /**
     * The notice of a group. With useDontShowToday the user may hide it for the day; while it is
     * hidden nothing is shown and the close listener hears at once.
     */
    public void showToday(Activity activity, int group, boolean useDontShowToday, NPCloseListener closeListener) {
        String today = NXDateUtil.getCurrentTimeFormat(NPShowTodayDialog.KEY_DATE_FORMAT);
        if (useDontShowToday && today.equals(NXToyCommonPreferenceController.getInstance().getNotShowDateForShowToday(group))) {
            ToyLog.d("showToday. group " + group + " is hidden today");
            if (closeListener != null) {
                NXToyCloseResult closeResult = new NXToyCloseResult(NXToyErrorCode.SUCCESS.getCode(), "");
                closeResult.screenName = "today";
                closeResult.requestTag = NXToyRequestTag.ShowToday.getValue();
                closeListener.onClose(closeResult);
            }
            return;
        }

        NXPWebInfo webInfo = new NXPWebInfo(getPageURL("/sdk/today") + "&group=" + group);
        NPShowTodayDialog dialog = NPShowTodayDialog.newInstance(activity, webInfo, group, useDontShowToday);
        dialog.setCloseListener(closeListener);
        dialog.showDialog(activity, NPShowTodayDialog.TAG);
    }

    /**
     * The game-data backup page, titled; the listener gets its close result.
     */
    public void showDataBackup(Activity activity, String title, NPListener listener) {
        showMigrationPage(activity, "/sdk/migration/backup", title, listener);
    }

    /**
     * The game-data restore page, titled; the listener gets its close result.
     */
    public void showDataRestore(Activity activity, String title, NPListener listener) {
        showMigrationPage(activity, "/sdk/migration/restore", title, listener);
    }

    private void showMigrationPage(Activity activity, String path, String title, final NPListener listener) {
        NXPWebInfo webInfo = new NXPWebInfo(getPageURL(path));
        webInfo.setTitle(title);
        showWeb(activity, webInfo, new NPCloseListener() {
            @Override
            public void onClose(NXToyCloseResult result) {
                listener.onResult(result);
            }
        });
    }

    /**
     * The terms the logged-in user agreed to; a tap opens a term's text.
     */
    public void showTermsList(Activity activity, String title) {
        List<NXToyTerm> terms = NXToySessionManager.getInstance().getSession().getLoginTermsList();
        if (terms == null) {
            terms = new ArrayList<>();
        }
        NPTermsListDialog.newInstance(activity, title, terms).showDialog(activity, NPTermsListDialog.TAG);
    }

    /**
     * The logged-in user's login type and e-mail.
     */
    public void showMyAccount(Activity activity, String title) {
        NXToySession session = NXToySessionManager.getInstance().getSession();
        NPUserInfoDialog.newInstance(activity, title, session.getType(), session.getEmailId()).showDialog(activity, NPUserInfoDialog.TAG);
    }

    /**
     * The game's information and age rating from the server; a failure is shown as an alert.
     */
    public void showGameInfo(final Activity activity) {
        String locale = NXToyCommonPreferenceController.getInstance().getLocale();
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetGameInfoRequest(locale), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d("showGameInfo result : " + result);
                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    new NXPAlertDialog.Builder(activity).setMessage(result.errorText).show();
                    return;
                }
                String gameInfo = NXJsonUtil.toJsonString(((NXToyGameInfoResult) result).result);
                NPGameInfoDialog.newInstance(activity, gameInfo).showDialog(activity, NPGameInfoDialog.TAG);
            }
        });
    }
}
