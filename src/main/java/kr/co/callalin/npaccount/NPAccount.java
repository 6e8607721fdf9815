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
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXDateUtil;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.npaccount.R;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;
import com.callalin.platform.store.NexonStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.nxcom.NPNexonCom;
import kr.co.callalin.mdev.android.activity.NPActivityResultManager;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetUserInfoRequest;
import kr.co.callalin.npaccount.auth.request.NXToyRecoverUserRequest;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.NXToySignOutRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.gcm.NXPBaseFcmMessagingService;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.npaccount.plate.request.NXToyGetGameInfoRequest;
import kr.co.callalin.npaccount.plate.result.NXToyGameInfoResult;
import kr.co.callalin.npaccount.promotion.NXBannerManager;
import kr.co.callalin.npaccount.push.NXPPush;
import kr.co.callalin.npaccount.services.NXPBanUserHandler;
import kr.co.callalin.npaccount.stats.NXLog;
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
    private static NPAccount instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    static {
        // Loading NXLog adds its application callback, which starts analytics when the SDK is set
        // up in an application.
        NXLog.getInstance();
    }

    /**
     * Set once the sign-in providers are registered for this instance.
     */
    private boolean providersRegistered;

    private NPAccount() {
    }

    /**
     * The first call with a context of an application sets the SDK up in it: the log, the
     * application manager (config, preferences and session), the activity lifecycle callbacks and
     * the ending banner; an activity it was given is handed to analytics' activity callback.
     * After an SDK reset (NXPDisposalUtil.resetApplication), whose finalizers dropped this instance
     * and emptied the sign-in providers, the first call with an activity registers them again.
     */
    public static synchronized NPAccount getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        NXPApplicationManager applicationManager = NXPApplicationManager.getInstance();
        if (applicationManager.getApplication() != application) {
            ToyLog.setupLogcatLogger(application.getPackageManager());
            applicationManager.onCreate(application);
            NXPActivityLifecycleCallbackManager.getInstance().registerToApplication(application);
            // The banner manager fetches the ending banner as it is made.
            NXBannerManager.getInstance(application);
            if (context instanceof Activity) {
                // The activity was created before analytics registered its activity callback.
                NexonAnalytics.getInstance().onActivityCreated((Activity) context);
            }
        } else if (context instanceof Activity && !getInstance().providersRegistered) {
            getInstance().registerProviders((Activity) context);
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
     * Called from the host activity's onCreate. The sign-in providers are registered here, and a
     * notification's click that started the game is handed on.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ToyLog.d("onActivityCreated. activity : " + activity + ", savedInstanceState : " + savedInstanceState);
        registerProviders(activity);
        activityReference = new WeakReference<>(activity);
        handlePushClick(activity, activity.getIntent());
    }

    private void registerProviders(Activity activity) {
        NXPProviderManager.getInstance().initialize(activity);
        providersRegistered = true;
    }

    /**
     * Called from the host activity's onNewIntent. A notification's click is handed on.
     */
    public void onNewIntent(Intent intent) {
        ToyLog.d("onNewIntent. intent : " + intent);
        handlePushClick(NXPApplicationManager.getInstance().getApplication(), intent);
    }

    /**
     * Hands the bundle that NXPBaseFcmMessagingService put in a notification's click intent (a
     * remote or a local push) to NXPPush; an intent without one is not handed on.
     */
    private void handlePushClick(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra(NXPBaseFcmMessagingService.TOY_PUSH_CLICK_EVENT_EXTRA);
        if (bundle == null) {
            bundle = intent.getBundleExtra(NXPBaseFcmMessagingService.TOY_LOCAL_PUSH_CLICK_EVENT_EXTRA);
        }
        if (bundle != null) {
            NXPPush.onPushClick(context, bundle);
        }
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
     * Login and account. The login types are NXToyLoginType's values under the names the game uses.
     */
    public static final int LoginTypeNotLogined = NXToyLoginType.LoginTypeNotLogined.getValue();
    public static final int LoginTypeDefault = NXToyLoginType.LoginTypeDefault.getValue();
    public static final int LoginTypeFaceBook = NXToyLoginType.LoginTypeFaceBook.getValue();
    public static final int LoginTypeTwitter = NXToyLoginType.LoginTypeTwitter.getValue();
    public static final int LoginTypeGameCenter = NXToyLoginType.LoginTypeGameCenter.getValue();
    public static final int LoginTypeGoogle = NXToyLoginType.LoginTypeGoogle.getValue();
    public static final int LoginTypeNaverChannel = NXToyLoginType.LoginTypeNaverChannel.getValue();
    public static final int LoginTypeNaver = NXToyLoginType.LoginTypeNaver.getValue();
    public static final int LoginTypeVKontakte = NXToyLoginType.LoginTypeVKontakte.getValue();
    public static final int LoginTypeNXCom = NXToyLoginType.LoginTypeNXCom.getValue();
    public static final int LoginTypeEmail = NXToyLoginType.LoginTypeEmail.getValue();
    public static final int LoginTypeNXNet = NXToyLoginType.LoginTypeNXNet.getValue();
    public static final int LoginTypeNXArena = NXToyLoginType.LoginTypeNXArena.getValue();
    public static final int LoginTypeApple = NXToyLoginType.LoginTypeApple.getValue();
    public static final int LoginTypeGuest = NXToyLoginType.LoginTypeGuest.getValue();

    /**
     * The activity the SDK was last handed, for screens opened without one.
     */
    private WeakReference<Activity> activityReference = new WeakReference<>(null);

    public Activity getActivity() {
        return activityReference.get();
    }

    /**
     * Logs in with the given type. A guest signs in with the device's uuids. A provider logs in
     * first (it gets the session as extra data); one that signs in by itself hands back the SDK's
     * login result and session, the others hand back an id and token that are signed in here. On
     * success the session is stored; the listener gets an NXToyLoginResult tagged Login, and a
     * provider's cancel reads LOGIN_USER_CANCELED. A banned user is shown the ban first when the
     * ban dialog is on (NXPBanUserHandler).
     */
    public void login(Activity activity, int loginType, NPListener listener) {
        ToyLog.d("login. loginType : " + loginType);
        activityReference = new WeakReference<>(activity);
        signIn(activity, loginType, new NXPBanUserHandler(activity, listener));
    }

    /**
     * Logs in with another type while logged in. A guest's npsn goes with the sign-in, so the
     * server can link the guest account. When the type changes, the previous provider is logged out
     * after success.
     */
    public void changeAccount(Activity activity, final int loginType, final NPListener listener) {
        ToyLog.d("changeAccount. loginType : " + loginType);
        activityReference = new WeakReference<>(activity);
        final int previousLoginType = getLoginType();
        signIn(activity, loginType, new NXPBanUserHandler(activity, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode() && previousLoginType != loginType) {
                    logoutProvider(previousLoginType);
                }
                listener.onResult(result);
            }
        }));
    }

    /**
     * Ends the session on the server; on success the provider is logged out and the stored session
     * removed. The server's result is passed on.
     */
    public void logout(final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToySignOutRequest(), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d("logout result : " + result);
                if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    logoutProvider(getLoginType());
                    NXToySessionManager.getInstance().removeSession();
                }
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Restores the account whose login answered WITHDRAWAL_PROCESSING_BY_THE_USER, with the
     * credentials that login left on the session. On success the session is stored.
     */
    public void recoverUser(Activity activity, final NPListener listener) {
        final NXPProviderAuthenticationInfo pendingAuthInfo = NXToySessionManager.getInstance().getSession().getPendingAuthInfo();
        if (pendingAuthInfo == null) {
            finishLogin(new NXToyLoginResult(), NXToyErrorCode.INVALID_ARGS.getCode(), "No user to recover", listener);
            return;
        }

        char[] password = pendingAuthInfo.getPasswordChars();
        NXToyRecoverUserRequest request = new NXToyRecoverUserRequest(pendingAuthInfo.getId(),
                password == null ? new char[0] : password, pendingAuthInfo.getLoginType(),
                new NXToySignInRequestOptionalBody(activity, pendingAuthInfo.getEmail(), pendingAuthInfo.getFbBizToken()));
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                onSignInComplete((NXToyLoginResult) result, pendingAuthInfo, listener);
            }
        });
    }

    public void resolveAlreadyLoginedUser(Activity activity, NPListener listener) {
        resolveAlreadyLoginedUser(activity, false, listener);
    }

    /**
     * Answers USING_NPSN_USER_NEED_RESOLVE by logging in to the account the credentials already
     * belong to (the login left them on the session), leaving the current account. With
     * logoutCurrentProvider the current provider is logged out first.
     */
    public void resolveAlreadyLoginedUser(Activity activity, boolean logoutCurrentProvider, NPListener listener) {
        NXPProviderAuthenticationInfo pendingAuthInfo = NXToySessionManager.getInstance().getSession().getPendingAuthInfo();
        if (pendingAuthInfo == null) {
            finishLogin(new NXToyLoginResult(), NXToyErrorCode.INVALID_ARGS.getCode(), "No user to resolve", listener);
            return;
        }
        if (logoutCurrentProvider && getLoginType() != pendingAuthInfo.getLoginType()) {
            logoutProvider(getLoginType());
        }
        requestSignIn(activity, pendingAuthInfo, "0", listener);
    }

    /**
     * The logged-in user as the server knows them, as an NXToyUserInfoResult.
     */
    public void getUserInfo(final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(new NXToyGetUserInfoRequest(), new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                if (listener != null) {
                    listener.onResult(result);
                }
            }
        });
    }

    /**
     * Opens the membership withdrawal page of the Nexon account for the session, which the page
     * takes encrypted.
     */
    public void unregisterNexonMembership(final Activity activity, final NPListener listener) {
        if (!providersRegistered) {
            registerProviders(activity);
        }
        final NPNexonCom nexonCom = (NPNexonCom) NXPProviderManager.getInstance().getProvider(LoginTypeNXCom);
        nexonCom.prepareNexonAuth(activity, NXToySessionManager.getInstance().getSession(), new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    listener.onResult(new NXToyResult(errorCode, errorDetail, errorDetail));
                    return;
                }
                NXToyNXKEncryptResult encryptResult = NXJsonUtil.fromObject(bundle.getString(NPAuthPlugin.KEY_TOY_RESULT), NXToyNXKEncryptResult.class);
                nexonCom.unregisterNexonMembership(activity, encryptResult.result.encrypt, listener);
            }
        });
    }

    private void signIn(final Activity activity, final int loginType, final NPListener listener) {
        if (loginType == LoginTypeGuest) {
            requestSignIn(activity, new NXPProviderAuthenticationInfo(loginType, "", new char[0]), null, listener);
            return;
        }
        if (!providersRegistered) {
            // After an SDK reset they are registered with the activity the game hands in.
            registerProviders(activity);
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up on the UI thread, after any registration posted there before.
                NPAuthPlugin provider = NXPProviderManager.getInstance().getProvider(loginType);
                if (provider == null) {
                    finishLogin(new NXToyLoginResult(), NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", listener);
                    return;
                }

                provider.setExtraData(NXJsonUtil.toJsonString(NXToySessionManager.getInstance().getSession()));
                provider.login(activity, new NPAuthListener() {
                    @Override
                    public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                        String toyResult = bundle == null ? null : bundle.getString(NPAuthPlugin.KEY_TOY_RESULT);
                        if (toyResult != null) {
                            onProviderSignedIn(toyResult, bundle.getString(NPAuthPlugin.KEY_TOY_SESSION), listener);
                        } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                            finishLogin(new NXToyLoginResult(), errorCode, errorDetail, listener);
                        } else {
                            String token = bundle.getString(NPAuthPlugin.KEY_ACCESSTOKEN, "");
                            NXPProviderAuthenticationInfo authInfo = new NXPProviderAuthenticationInfo(loginType,
                                    bundle.getString(NPAuthPlugin.KEY_ID), token.toCharArray(),
                                    bundle.getString(NPAuthPlugin.KEY_EMAIL), bundle.getString(NPAuthPlugin.KEY_FB_BIZ_TOKEN));
                            requestSignIn(activity, authInfo, null, listener);
                        }
                    }
                });
            }
        });
    }

    /**
     * A provider that signed in by itself (its own login screen) hands back the login result and
     * the session it filled, pending credentials included.
     */
    private void onProviderSignedIn(String toyResult, String toySession, NPListener listener) {
        NXToyLoginResult result = NXJsonUtil.fromObject(toyResult, NXToyLoginResult.class);
        NXToySession providerSession = toySession == null ? null : NXJsonUtil.fromObject(toySession, NXToySession.class);
        NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        if (providerSession != null) {
            if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                providerSession.setLoginTermsList(result.result.terms);
                sessionManager.setSession(providerSession);
                sessionManager.getSession().setPendingAuthInfo(null);
            } else {
                sessionManager.getSession().setPendingAuthInfo(providerSession.getPendingAuthInfo());
            }
            sessionManager.saveSession();
        }
        finishLogin(result, result.errorCode, result.errorText, listener);
    }

    /**
     * Signs the credentials in. npsn is the header's npsn; null sends the session's npsn for a
     * guest session and "0" otherwise.
     */
    private void requestSignIn(Activity activity, final NXPProviderAuthenticationInfo authInfo, String npsn, final NPListener listener) {
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        String uuid = preferenceController.getUUID();
        String uuid2 = preferenceController.getUUID2();
        if (NXStringUtil.isNull(uuid) || NXStringUtil.isNull(uuid2)) {
            finishLogin(new NXToyLoginResult(), NXToyErrorCode.INVALID_ARGS.getCode(), "UUID is null", listener);
            return;
        }

        if (npsn == null) {
            NXToySession session = NXToySessionManager.getInstance().getSession();
            npsn = session.getType() == LoginTypeGuest ? String.valueOf(session.getNpsn()) : "0";
        }

        NXToySignInRequest request = new NXToySignInRequest(npsn, authInfo.getId(), authInfo.getPasswordChars(), uuid, uuid2,
                authInfo.getLoginType(), new NXToySignInRequestOptionalBody(activity, authInfo.getEmail(), authInfo.getFbBizToken()));
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                onSignInComplete((NXToyLoginResult) result, authInfo, listener);
            }
        });
    }

    /**
     * On success a new session of the account is stored. When the server asks to resolve an
     * account in use or to recover a withdrawn one, the credentials stay on the session for that.
     */
    private void onSignInComplete(NXToyLoginResult result, NXPProviderAuthenticationInfo authInfo, NPListener listener) {
        NXToySessionManager sessionManager = NXToySessionManager.getInstance();
        if (result.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
            NXToySession session = new NXToySession();
            session.setServiceId(sessionManager.getSession().getServiceId());
            session.setNpsn(result.result.npSN);
            session.setNPToken(result.result.npToken);
            session.setUMKey(result.result.umKey);
            session.setLoginTermsList(result.result.terms);
            session.setType(authInfo.getLoginType());
            session.setAccountId(authInfo.getId());
            String email = authInfo.getEmail();
            if (NXStringUtil.isNull(email) && NXStringUtil.isValidEmail(authInfo.getId())) {
                email = authInfo.getId();
            }
            session.setEmailId(email == null ? "" : email);
            sessionManager.setSession(session);
            sessionManager.getSession().setPendingAuthInfo(null);
            sessionManager.saveSession();
        } else if (result.errorCode == NXToyErrorCode.USING_NPSN_USER_NEED_RESOLVE.getCode()
                || result.errorCode == NXToyErrorCode.WITHDRAWAL_PROCESSING_BY_THE_USER.getCode()) {
            NXPProviderAuthenticationInfo pendingAuthInfo = authInfo.copy();
            pendingAuthInfo.setWithdrawExpiresIn(result.result.withdrawExpiresIn);
            sessionManager.getSession().setPendingAuthInfo(pendingAuthInfo);
            sessionManager.saveSession();
        }
        finishLogin(result, result.errorCode, result.errorText, listener);
    }

    /**
     * Tags the result Login; every provider's own cancel code reads LOGIN_USER_CANCELED.
     */
    private void finishLogin(NXToyLoginResult result, int errorCode, String errorText, NPListener listener) {
        if (errorCode == NPAuthPlugin.CODE_USER_CANCEL
                || errorCode == NXToyErrorCode.USER_CANCEL.getCode()
                || errorCode == NXToyErrorCode.FACEBOOK_USER_CANCEL.getCode()
                || errorCode == NXToyErrorCode.GOOGLE_LOGIN_USER_CANCEL.getCode()
                || errorCode == NXToyErrorCode.NAVERCHN_LOGIN_USER_CANCELED.getCode()
                || errorCode == NXToyErrorCode.APPLE_AUTH_USER_CANCELED.getCode()) {
            result.errorDetail = errorText;
            errorCode = NXToyErrorCode.LOGIN_USER_CANCELED.getCode();
            errorText = NXToyLocaleManager.getInstance().getString(R.string.npres_logincancel);
        } else if (NXStringUtil.isNull(result.errorDetail)) {
            result.errorDetail = errorText;
        }
        result.errorCode = errorCode;
        result.errorText = errorText;
        result.requestTag = NXToyRequestTag.Login.getValue();
        ToyLog.d("login result : " + result);
        if (listener != null) {
            listener.onResult(result);
        }
    }

    private void logoutProvider(int loginType) {
        NPAuthPlugin provider = NXPProviderManager.getInstance().getProvider(loginType);
        if (provider != null) {
            provider.logout(NXPApplicationManager.getInstance().getApplicationContext(), null);
        }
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
