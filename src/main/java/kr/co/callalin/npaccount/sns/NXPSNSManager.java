/*
 * Singleton that runs SNS work for the signed-in member through the auth plugins held by
 * NXPProviderManager, and reports each outcome to an NPListener as an NXToyResult subtype carrying
 * a request tag. Connecting and disconnecting pair a plugin login or logout with a server request
 * that links or unlinks the member. Each records the outcome with setSnsEnable in the session
 * manager, and queryAllConnectionStatus later reads that flag back. Friend lookups take the
 * plugin's friend list, post its SNS IDs to the server and pair the returned NPSNs with the
 * friends by position, sorting them into joined friends and invite candidates. The fb* methods
 * forward to the Facebook provider when one is registered, and share picks a dialog, Facebook or a
 * plain-text send intent.
 */
package kr.co.callalin.npaccount.sns;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.constants.NXToyShareType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToyUserInfo;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.toylog.constant.NXToyIntegrationTestCode;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.NPAuthUser;
import kr.co.callalin.android.sns.facebook.NPFacebook;
import kr.co.callalin.mdev.android.util.NXActivityUtil;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.auth.NXPProviderManager;
import kr.co.callalin.npaccount.auth.request.NXToyGetNPSNsRequest;
import kr.co.callalin.npaccount.auth.request.NXToyLinkMemIDtoNPSNRequest;
import kr.co.callalin.npaccount.auth.request.NXToyUnlinkMemIDtoNPSNRequest;
import kr.co.callalin.npaccount.auth.result.NXAuthConnectionStatusListResult;
import kr.co.callalin.npaccount.auth.result.NXAuthResult;
import kr.co.callalin.npaccount.auth.result.NXAuthTokenResult;
import kr.co.callalin.npaccount.auth.result.NXToyAppLinkDataResult;
import kr.co.callalin.npaccount.auth.result.NXToyFriendsResult;
import kr.co.callalin.npaccount.auth.result.NXToyMapResult;
import kr.co.callalin.npaccount.auth.result.NXToyNPSNsResult;
import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;
import kr.co.callalin.npaccount.auth.result.model.NXAuthConnectionStatus;
import kr.co.callalin.npaccount.auth.result.model.NXAuthToken;
import kr.co.callalin.toy.android.ui.etc.NPShareDialog;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Holds no fields of its own; the state it reads and writes lives in the session manager, the
 * provider manager and the plugins.
 */
public class NXPSNSManager {

    /**
     * Filter values for the filterType argument of both getFriends overloads; the overload without
     * snsType compares them ignoring case, the paged overload compares them exactly.
     */
    public static final String FRIEND_FILTER_TYPE_FRIENDS = "friends";
    public static final String FRIEND_FILTER_TYPE_INVITES = "invites";

    /**
     * Holder class idiom: instance is created when the JVM first initializes Singleton, which
     * happens on the first getInstance call, and class initialization makes that creation happen
     * once even with concurrent callers.
     */
    private static class Singleton {
        private static final NXPSNSManager instance = new NXPSNSManager();
    }

    public static NXPSNSManager getInstance(){
        return Singleton.instance;
    }

    /**
     * Links the SNS of snsType to the current member. It checks support, the guest policy and that
     * snsType is not the session's own login type, then runs the plugin login on the UI thread and
     * posts a link request with the returned SNS ID. Every path ends in exactly one listener call
     * when a listener is given. The call arrives on whatever thread the plugin or the request
     * postman calls back on. Example: in a guest session with guest connection disabled in config,
     * the result is SNS_DONT_CONNECT_WITH_GUEST and the plugin is not touched.
     */
    public void connectToNpsn(@NonNull final Activity activity,final  int snsType, NPListener listener) {
        // Only Facebook and Twitter types resolve here (see getSnsProvider), so any other type
        // ends with UNSUPPORTED before the guest or login checks run.
        final NPAuthPlugin snsPlugin = getSnsProvider(snsType);

        if (snsPlugin == null) {
            if (listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type"));
            }
            return;
        }

        final Context context = activity.getApplicationContext();

        // One result object is filled in step by step and handed to the listener on every later
        // path; type, name and requestTag let the caller tell which SNS the answer belongs to, and
        // on full success the error fields are left as constructed.
        final NXAuthResult snsResult = new NXAuthResult();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
        snsResult.result.type = snsType;
        snsResult.result.name = snsPlugin.getServiceName();
        snsResult.requestTag = NXToyRequestTag.getSnsConnectCodeFromSnsType(snsType);

        // Guests are blocked only when the app config does not allow SNS connection with a guest
        // account; other login types pass this check.
        boolean supportSnsConnectWithGuest = NXPApplicationConfigManager.getInstance().isSupportSnsConnectWithGuest();
        boolean dontConnectWithGuest = supportSnsConnectWithGuest == false;
        // The session login type and snsType share one numbering, which is what lets the equality
        // test below compare them directly.
        final int currentLoginType = NXToySessionManager.getInstance().getSession().getType();
        if (currentLoginType == NXToyLoginType.LoginTypeGuest.getValue() && dontConnectWithGuest) {
            snsResult.errorCode = NXToyErrorCode.SNS_DONT_CONNECT_WITH_GUEST.getCode();
            snsResult.errorText = localeManager.getString(R.string.npres_dont_connect_with_guest);
            snsResult.errorDetail = "The guest account cannot use the SNS connection.";
            if(listener != null){
                listener.onResult(snsResult);
            }
            return;
        }

        // Refused when snsType equals the session's login type, e.g. a session logged in with
        // Twitter asking to connect Twitter again.
        if(currentLoginType == snsType){
            snsResult.errorCode = NXToyErrorCode.SNS_ALREADY_LOGIN.getCode();
            snsResult.errorText = localeManager.getString(R.string.npres_already_login);
            snsResult.errorDetail = "already login";
            if(listener != null){
                listener.onResult(snsResult);
            }
            return;
        }

        // The plugin login is started on the UI thread with the activity; this method returns
        // right away and the result comes later through the callbacks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                snsPlugin.login(activity, new NPAuthListener() {
                    @Override
                    public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                        // A Twitter invalid-token code is passed on with the fixed code 89 and a
                        // fixed English text in place of the localized login-failed message; the
                        // plugin's detail is kept.
                        if(errorCode == NXToyErrorCode.TWITTER_INVALID_TOKEN.getCode()){
                            snsResult.errorCode = 89;
                            snsResult.errorText = "Invalid or expired token";
                            snsResult.errorDetail = errorDetail;
                            if (listener != null) {
                                listener.onResult(snsResult);
                            }
                            return;
                        }

                        // Any other failure keeps the plugin's own code and uses the localized
                        // login-failed text.
                        if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                            snsResult.errorCode = errorCode;
                            snsResult.errorText = localeManager.getString(R.string.npres_loginfailed);
                            snsResult.errorDetail = errorDetail;
                            if (listener != null) {
                                listener.onResult(snsResult);
                            }
                            return;
                        }

                        // The plugin hands back the SNS user ID under KEY_ID; that ID, with
                        // snsType, is what the link request sends to the server.
                        String snsId = bundle.getString("KEY_ID");
                        NXToyLinkMemIDtoNPSNRequest request = new NXToyLinkMemIDtoNPSNRequest(snsId, snsType);

                        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                            @Override
                            public void onComplete(NXToyResult result) {
                                // When the server refuses the link, the plugin is logged out again
                                // so the plugin login is undone along with the failed link, and
                                // the session flag is cleared; on success the flag is set, which
                                // queryAllConnectionStatus reads.
                                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                                    snsPlugin.logout(activity, null);
                                    snsResult.errorCode = result.errorCode;
                                    snsResult.errorText = result.errorText;
                                    snsResult.errorDetail = result.errorDetail;
                                    NXToySessionManager.getInstance().setSnsEnable(snsType, false);
                                }else{
                                    NXToySessionManager.getInstance().setSnsEnable(snsType, true);
                                }

                                if (listener != null) {
                                    listener.onResult(snsResult);
                                }
                            }
                        });
                    }
                });
            }
        });
    }


    /**
     * Logs out every registered plugin without a listener; no server unlink request is sent and
     * the session SNS flags are left as they are.
     */
    public void disconnectAll(@NonNull Context context) {
        List<NPAuthPlugin> plugins = NXPProviderManager.getInstance().getAllSNSList();
        for (NPAuthPlugin plugin : plugins) {
            plugin.logout(context, null);
        }
    }


    /**
     * Plugin-only logout for snsType, with no server request and no session flag change. For a
     * type with no plugin the listener gets SNS_DONT_DISCONNECT_LOGINED_SNS with that localized
     * message and a null bundle.
     */
    public void disconnect(Context context, int snsType, NPAuthListener listener) {
        NPAuthPlugin provider = getSnsProvider(snsType);

        if(provider == null){
            if (listener != null) {
                final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
                String errorMessage = localeManager.getStringEx(R.string.npres_dont_disconnect_logined_sns, "");
                listener.onResult(NXToyErrorCode.SNS_DONT_DISCONNECT_LOGINED_SNS.getCode(), errorMessage, null);
            }
            return;
        }

        // The caller's listener goes straight to the plugin, so it receives the plugin's own code,
        // detail and bundle.
        provider.logout(context, listener);
    }


    /**
     * Reverse of connectToNpsn: logs the plugin out, then posts an unlink request for snsType and
     * clears the session flag. The SNS used to log in cannot be disconnected this way. Only a
     * failed plugin logout reaches the listener as an error; otherwise it receives snsResult after
     * the server answers, whatever code that answer carries.
     */
    public void disconnectFromNpsn(Context context, final int snsType, NPListener listener) {
        final NPAuthPlugin snsPlugin = getSnsProvider(snsType);

        if (snsPlugin == null) {
            if (listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type"));
            }
            return;
        }

        final NXAuthResult snsResult = new NXAuthResult();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
        snsResult.result.type = snsType;
        snsResult.result.name = snsPlugin.getServiceName();
        snsResult.requestTag = NXToyRequestTag.getSNSDisconnectCodeFromSnsType(snsType);

        final int currentLoginType = NXToySessionManager.getInstance().getSession().getType();
        // The login SNS is refused; with a null listener this returns silently after the debug
        // log.
        if (snsType == currentLoginType) {
            ToyLog.d("Disconnect With NPSN. CurrentLoginType :" + currentLoginType + ", snsType :" + snsType);

            if (listener != null) {
                snsResult.errorCode = NXToyErrorCode.SNS_DONT_DISCONNECT_LOGINED_SNS.getCode();
                snsResult.errorText = localeManager.getStringEx(R.string.npres_dont_disconnect_logined_sns, "");
                snsResult.errorDetail = "Do not logout logined sns";
                listener.onResult(snsResult);
            }

            return;
        }

        snsPlugin.logout(context, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                // A failed logout stops here, before the server is asked to unlink, and the
                // plugin's detail is used as both the error text and the detail.
                if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    snsResult.errorCode = errorCode;
                    snsResult.errorText = errorDetail;
                    snsResult.errorDetail = errorDetail;

                    if(listener != null) {
                        listener.onResult(snsResult);
                    }
                    return;
                }

                // The unlink request carries only snsType, unlike the link request, which also
                // carries the SNS ID.
                NXToyUnlinkMemIDtoNPSNRequest request = new NXToyUnlinkMemIDtoNPSNRequest(snsType);

                // The server result is only logged, not copied into snsResult, so the caller sees
                // the same result once the plugin logout has succeeded.
                NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                    @Override
                    public void onComplete(NXToyResult result) {
                        ToyLog.d("unlink result:" + result);
                        if (listener != null) {
                            listener.onResult(snsResult);
                        }
                    }
                });
                // Clears the session flag right after posting, without waiting for onComplete, so
                // queryAllConnectionStatus reports this SNS as not connected from then on.
                NXToySessionManager.getInstance().setSnsEnable(snsType, false);
            }
        });
    }


    /**
     * Reads the profile of snsType from its plugin and copies the bundle fields into an
     * NXToyUserInfo. Unlike the other SNS methods this also accepts Google and VKontakte, through
     * getLegacySnsProvider. A null listener makes it return before any work, since every outcome
     * is reported only through the listener.
     */
    public void getUserInfo(final int snsType,final Activity activity,final NPListener listener) {
        if(listener == null){
            ToyLog.d("getUserInfo listener param is null.");
            return;
        }

        Context context = activity.getApplicationContext();

        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);
        final NXToyUserInfoResult result = new NXToyUserInfoResult();
        result.result.npsnUserInfo = new NXToyUserInfo();
        result.requestTag = NXToyRequestTag.getSnsUserInfoCodeFromSnsType(snsType);

        final NPAuthPlugin snsPlugin = getLegacySnsProvider(snsType);

        // No plugin for this type: the same localized user-info failure text is used as both text
        // and detail.
        if (snsPlugin == null) {
            result.errorCode = NXToyErrorCode.SNS_GET_USERINFO_FAILED.getCode();
            result.errorText = localeManager.getStringEx(R.string.npres_get_userinfo_fail, "");
            result.errorDetail = localeManager.getStringEx(R.string.npres_get_userinfo_fail, "");
            listener.onResult(result);
            return;
        }

        snsPlugin.getUserInfo(context, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                ToyLog.d("getUserInfo(sns) result.", "errorCode", errorCode, "errorDetail", errorDetail, "bundle", bundle);
                // Failure keeps the plugin's code; the generic user-info text is then replaced for
                // the Facebook, Twitter and VKontakte access-token failures, and any other code
                // keeps the generic text.
                if(errorCode != NXToyErrorCode.SUCCESS.getCode()){
                    NXToyErrorCode errorCodeType = null;

                    result.errorCode = errorCode;
                    result.errorText = localeManager.getString(R.string.npres_get_userinfo_fail);
                    result.errorDetail = errorDetail;

                    errorCodeType = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(errorCode);
                    switch (errorCodeType) {
                        case FACEBOOK_GET_ACCESSTOKEN_FAILED:
                            result.errorText = localeManager.getString(R.string.npres_fbgetting_access_token_failed);
                            break;
                        case TWITTER_GET_REQUEST_TOKEN_FAIL:
                            result.errorText = localeManager.getString(R.string.npres_twitter_getting_access_token_failed);
                            break;
                        case VKONTAKTE_GET_ACCESSTOKEN_FAILED:
                            result.errorText = localeManager.getString(R.string.npres_vkontakte_getting_access_token_failed);
                            break;
                    }

                    listener.onResult(result);
                    return;
                }

                // Missing bundle keys give null for strings and 0 for ints, as Bundle.getString
                // and getInt do; the two token keys default to an empty string instead. npsn comes
                // from the current session, not from the plugin.
                NXToyUserInfo npsnUserInfo = result.result.npsnUserInfo;
                npsnUserInfo.memType = snsType;
                npsnUserInfo.subID = bundle.getString("KEY_ID");
                npsnUserInfo.name = bundle.getString("KEY_PERSON_NAME");
                npsnUserInfo.pictureUrl = bundle.getString("KEY_PICTURE_URL");
                npsnUserInfo.npsn = NXToySessionManager.getInstance().getSession().getNpsn();
                npsnUserInfo.email = bundle.getString("KEY_EMAIL");
                npsnUserInfo.gender = bundle.getInt("KEY_GENDER");
                npsnUserInfo.age_range_max = bundle.getInt("KEY_AGERANGE_MAX");
                npsnUserInfo.age_range_min = bundle.getInt("KEY_AGERANGE_MIN");
                npsnUserInfo.birthDay = bundle.getString("KEY_BIRTHDAY");
                npsnUserInfo.firstName = bundle.getString("KEY_FIRSTNAME");
                npsnUserInfo.middleName = bundle.getString("KEY_MIDDLENAME");
                npsnUserInfo.lastName = bundle.getString("KEY_LASTNAME");
                npsnUserInfo.thirdPartyToken = bundle.getString("KEY_ACCESSTOKEN", "");
                npsnUserInfo.fbBizToken = bundle.getString("KEY_FB_BIZ_TOKEN", "");

                listener.onResult(result);
            }
        });
    }


    /**
     * Collects access tokens from every registered plugin, one plugin after another, and reports
     * them together in a single NXAuthTokenResult. With no plugins the empty list is returned at
     * once.
     */
    public void getTokenList(@NonNull Activity activity, final NPListener listener) {
        if(listener == null){
            ToyLog.d("getTokenList listener param is null.");
            return;
        }

        // Plugin order here fixes the order of both the calls and the entries in the returned
        // list.
        List<NPAuthPlugin> snsList = NXPProviderManager.getInstance().getAllSNSList();

        final NXAuthTokenResult listResult = new NXAuthTokenResult();
        listResult.requestTag = NXToyRequestTag.GetTokenList.getValue();
        listResult.result.list = new ArrayList<>();
        if (snsList.isEmpty()) {
            listener.onResult(listResult);
        }else{
            final List<NPAuthPlugin> pluginList = snsList;
            // Queries each provider in turn, reusing this listener until the last one answers.
            pluginList.get(0).getAccessToken(activity, new NPAuthListener() {
                // index is the position of the plugin whose answer is being handled; the same
                // listener object is passed to the next plugin, so the counter carries over
                // between calls.
                private int index = 0;

                @Override
                public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                    // A failing plugin adds no entry, so the list can be shorter than the plugin
                    // count; the overall result carries no error either way.
                    if (errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                        NXAuthToken authToken = new NXAuthToken();
                        authToken.sns = bundle.getString("KEY_SNS_NAME");
                        authToken.accessToken = bundle.getString("KEY_ACCESSTOKEN");
                        authToken.secretToken = bundle.getString("KEY_SECRETTOKEN");
                        listResult.result.list.add(authToken);
                    }

                    // Example with three plugins: the answers raise index to 1, 2 and then 3,
                    // which equals the size, so the listener is called once, after the third. This
                    // needs each plugin to call back exactly once.
                    if (++index == pluginList.size()) {
                        listener.onResult(listResult);
                    } else {
                        pluginList.get(index).getAccessToken(activity, this);
                    }
                }
            });
        }
    }


    /**
     * Asks each plugin in turn whether it is connected and builds one NXAuthConnectionStatus per
     * plugin, in plugin order. A Facebook or Twitter entry counts as connected (1) only when
     * isConnect succeeds and the session's SNS flag for that type is set. A plugin that is logged
     * in but was never linked through connectToNpsn therefore reads as 0.
     */
    public void queryAllConnectionStatus(@NonNull Activity activity, final NPListener listener) {
        if(listener == null){
            ToyLog.d("getTokenList listener param is null.");
            return;
        }

        // Same sequential chaining as getTokenList; an empty plugin list is answered at once with
        // an empty status list.
        List<NPAuthPlugin> snsList = NXPProviderManager.getInstance().getAllSNSList();

        final NXAuthConnectionStatusListResult intListResult = new NXAuthConnectionStatusListResult();
        intListResult.requestTag = NXToyRequestTag.GetSnsConnectionStatus.getValue();
        intListResult.result.list = new ArrayList<>();
        if (snsList.isEmpty()) {
            listener.onResult(intListResult);
        }else{
            final List<NPAuthPlugin> pluginList = snsList;
            // Queries each provider in turn, reusing this listener until the last one answers.
            pluginList.get(0).isConnect(activity, new NPAuthListener() {
                private int index = 0;

                @Override
                public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                    NXAuthConnectionStatus result = new NXAuthConnectionStatus();
                    // index still points at the plugin that just answered, because it is raised
                    // only after the entry has been added.
                    result.name = pluginList.get(index).getServiceName();

                    // The type is chosen by service name; a plugin with any other name still gets
                    // an entry, with type and isConnect as the constructor left them.
                    if (result.name.equals("facebook")) {
                        result.type = NXToyLoginType.LoginTypeFaceBook.getValue();
                        result.isConnect = ((errorCode == NXToyErrorCode.SUCCESS.getCode())
                                && (NXToySessionManager.getInstance().getSnsEnable(NXToyLoginType.LoginTypeFaceBook.getValue()))) ? 1 : 0;
                    } else if (result.name.equals("twitter")) {
                        result.type = NXToyLoginType.LoginTypeTwitter.getValue();
                        result.isConnect = ((errorCode == NXToyErrorCode.SUCCESS.getCode())
                                && (NXToySessionManager.getInstance().getSnsEnable(NXToyLoginType.LoginTypeTwitter.getValue()))) ? 1 : 0;
                    }
                    intListResult.result.list.add(result);

                    // The listener is called once, after the last plugin answers; otherwise the
                    // next plugin is asked with this same listener.
                    if (++index == pluginList.size()) {
                        listener.onResult(intListResult);
                    } else {
                        pluginList.get(index).isConnect(activity, this);
                    }
                }
            });
        }
    }

    /**
     * Fetches all friends of the SNS the session is logged in with and sorts them by the server's
     * NPSN. A nonzero NPSN puts the friend in friends and 0 puts them in invites. filterType,
     * compared ignoring case, leaves one of the two lists empty; any other value, null included,
     * fills both. Unlike the paged overload, no requestTag or hasNext is set on success.
     */
    public void getFriends(@NonNull final Context context, String filterType, final NPListener listener){
        int currentLoginType = NXToySessionManager.getInstance().getSession().getType();

        // The test log is written before the null-listener check, so it is recorded even when
        // nothing will be reported.
        ToyLog.it(NXToyIntegrationTestCode.GetSNSFriendList, "Get SNS friend list.", "filterType", filterType, "SNSType", currentLoginType);

        if(listener == null){
            ToyLog.d("getFriends(Context, String, NPListener) listener param is null!!");
            return;
        }

        // The application context is kept for the callbacks, which may run after the passed
        // context is gone.
        final Context applicationContext = context.getApplicationContext();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);

        final int snsType = currentLoginType;

        // A guest session or any type other than Facebook and Twitter has no plugin here, which is
        // reported with the detail guest.
        NPAuthPlugin snsAuthPlugin = getSnsProvider(snsType);

        if (snsAuthPlugin == null) {
            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), "guest"));
        } else {
            NPAuthFriendsListener friendListener = new NPAuthFriendsListener() {

                @Override
                public void onResult(int errorCode, String errorDetail, boolean hasNext, List<NPAuthUser> snsFriends) {
                    // Token failures keep the plugin code and get a provider-specific text; other
                    // failures become TWITTER_GET_FRIENDS_FAIL for Twitter and GET_FRIENDS_FAILED
                    // otherwise.
                    if (errorCode == NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode()) {
                        listener.onResult(new NXToyFriendsResult(errorCode, localeManager.getString(R.string.npres_fbgetting_access_token_failed), errorDetail));
                        return;
                    } else if (errorCode == NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode()) {
                        listener.onResult(new NXToyFriendsResult(errorCode, localeManager.getString(R.string.npres_twitter_getting_access_token_failed), errorDetail));
                        return;
                    } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                        if (snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                        } else {
                            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                        }
                        return;
                    }

                    // IDs are sent in plugin order, and the server's npSNs list is read back by
                    // the same index.
                    List<String> ids = new ArrayList<>();

                    for (NPAuthUser NXAuthUser : snsFriends) {
                        ids.add(NXAuthUser.memID);
                    }

                    NXToyGetNPSNsRequest request = new NXToyGetNPSNsRequest(snsType, ids);

                    NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                        @Override
                        public void onComplete(NXToyResult result) {
                            ToyLog.d(result.toString());

                            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                                NXToyFriendsResult friendResult = new NXToyFriendsResult(result.errorCode, result.errorText, result.errorDetail);
                                listener.onResult(friendResult);
                                return;
                            }

                            // The cast relies on a successful NXToyGetNPSNsRequest answering with
                            // an NXToyNPSNsResult.
                            NXToyNPSNsResult nxToyNPSNsResult = (NXToyNPSNsResult) result;

                            NXToyFriendsResult friendResult = new NXToyFriendsResult();
                            friendResult.result.friends = new ArrayList<>();
                            friendResult.result.invites = new ArrayList<>();

                            List<Long>npsns = nxToyNPSNsResult.result.npSNs;

                            // Pairing by index only holds when both lists have the same length, so
                            // a size difference fails the whole call instead of matching friends
                            // with the wrong NPSN.
                            if (npsns.size() != snsFriends.size()) {
                                ToyLog.e("mismatch friend size from server");
                                if (snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                                    listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                } else {
                                    listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                }
                                return;
                            }


                            // Example with filter friends and npSNs [0, 7]: index 0 is skipped and
                            // index 1 becomes a friend with npsn 7. With filter invites only index
                            // 0 is kept, as an invite.
                            for (int i=0; i<npsns.size(); i++) {
                                long friendNPSN = npsns.get(i);
                                if (NXPSNSManager.FRIEND_FILTER_TYPE_FRIENDS.equalsIgnoreCase(filterType) && friendNPSN == 0) {
                                    continue;
                                }

                                if (NXPSNSManager.FRIEND_FILTER_TYPE_INVITES.equalsIgnoreCase(filterType) && friendNPSN > 0) {
                                    continue;
                                }


                                NPAuthUser authUser = snsFriends.get(i);
                                NXToyUserInfo friend = makeFriendUserInfo(authUser, friendNPSN, snsType);

                                if (friendNPSN == 0) {
                                    friendResult.result.invites.add(friend);
                                } else {
                                    friendResult.result.friends.add(friend);
                                }
                            }

                            listener.onResult(friendResult);
                        }
                    });

                }
            };

            snsAuthPlugin.getFriendsAll(applicationContext, friendListener);
        }
    }


    /**
     * Paged friend lookup for an explicit snsType. filterType must equal
     * FRIEND_FILTER_TYPE_INVITES or FRIEND_FILTER_TYPE_FRIENDS exactly, case included; any other
     * value fails without calling the plugin. nextPage above 0 asks the plugin for the next page,
     * and 0 or less for the first. The plugin's hasNext comes back as 1 or 0, and successful
     * results are tagged GetFriends.
     */
    public void getFriends(@NonNull final Context contextParam,final int snsType, final int nextPage, String filterType, final NPListener listener){
        ToyLog.it(NXToyIntegrationTestCode.GetSNSFriendList, "Get SNS friend list.", "filterType", filterType, "SNSType", snsType);

        if(listener == null){
            ToyLog.d("getFriends listener param is null!!");
            return;
        }

        NPAuthPlugin snsAuthPlugin = getSnsProvider(snsType);

        final Context context = contextParam.getApplicationContext();
        final NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(context);

        // Unlike the other overload, the no-plugin failure here also carries the GetFriends
        // request tag.
        if(snsAuthPlugin == null){
            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), "guest", NXToyRequestTag.GetFriends.getValue()));
        }else if (NXPSNSManager.FRIEND_FILTER_TYPE_INVITES.equals(filterType)) {
            if (snsType == NXToyLoginType.LoginTypeFaceBook.getValue()) {//페이스북은 친구 초대 리스트를 제공하지 않음.
                listener.onResult(new NXToyFriendsResult(NXToyErrorCode.FACEBOOK_NOT_SUPPORT.getCode(), localeManager.getString(R.string.npres_get_friend_failed)));
            }else {
                // Invites path for Twitter; the Facebook case is answered above with
                // FACEBOOK_NOT_SUPPORT before any plugin call.
                NPAuthFriendsListener friendsListener = new NPAuthFriendsListener() {

                    @Override
                    public void onResult(int errorCode, String errorDetail, boolean hasNext, List<NPAuthUser> snsFriends) {
                        // Only the Twitter token failure gets its own text here; any other failure
                        // maps to the same two codes as in the friends path.
                        if (errorCode == NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode()) {
                            NXToyFriendsResult nXToyFriendsResult = new NXToyFriendsResult(errorCode, localeManager.getString(R.string.npres_twitter_getting_access_token_failed), errorDetail);
                            listener.onResult(nXToyFriendsResult);
                            return;
                        } else if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                            if (snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                                listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                            } else {
                                listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                            }
                            return;
                        }

                        final ArrayList<String> ids = new ArrayList<>();

                        for (NPAuthUser npSnsUser : snsFriends) {
                            ids.add(npSnsUser.memID);
                        }

                        // The IDs of this page only are sent, so NPSNs are resolved page by page.
                        NXToyGetNPSNsRequest request = new NXToyGetNPSNsRequest(snsType, ids);

                        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                            @Override
                            public void onComplete(NXToyResult result) {
                                ToyLog.d(result.toString());

                                if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                                    listener.onResult(new NXToyFriendsResult(result.errorCode, result.errorText, result.errorDetail));
                                    return;
                                }

                                NXToyNPSNsResult nxToyNPSNsResult = (NXToyNPSNsResult) result;
                                // linkWithSNS is keyed by SNS ID with lists of NPSNs, and may be
                                // null; both checks below allow for that.
                                Map<String, List<Long>> linkWithSNS = nxToyNPSNsResult.result.linkWithSNS;
                                List<Long> npsns = nxToyNPSNsResult.result.npSNs;

                                NXToyFriendsResult friendResult = new NXToyFriendsResult();
                                friendResult.requestTag = NXToyRequestTag.GetFriends.getValue();
                                friendResult.result.friends = new ArrayList<>();
                                friendResult.result.invites = new ArrayList<>();

                                // As in the other overload, the index pairing needs npSNs and the
                                // page's friends to be the same length.
                                if (npsns.size() != snsFriends.size()) {
                                    ToyLog.e("mismatch friend size from server");

                                    if (snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                                        listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                    } else {
                                        listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                    }

                                    return;
                                }


                                // An invite candidate must have NPSN 0 and no linkWithSNS entry.
                                // Example: for npSNs [0, 0, 5] where the second ID has a
                                // linkWithSNS entry, only the first ID becomes an invite.
                                for (int i = 0; i < npsns.size(); i++) {
                                    long friendNPSN = npsns.get(i);

                                    // getFriendInvites 에서는 가입한 친구 정보를 제외시켜준다.
                                    if (friendNPSN > 0) {
                                        continue;
                                    }

                                    NPAuthUser authUser = snsFriends.get(i);
                                    if(linkWithSNS != null && linkWithSNS.get(authUser.memID) != null){
                                        continue;
                                    }

                                    NXToyUserInfo friend = makeFriendUserInfo(authUser, friendNPSN, snsType);
                                    friendResult.result.invites.add(friend);
                                }
                                // hasNext reflects the plugin's page, not the filtered count, so a
                                // page can come back empty with hasNext 1.
                                friendResult.result.hasNext = (hasNext) ? 1 : 0;

                                listener.onResult(friendResult);
                            }
                        });
                    }
                };

                // nextPage is only tested for being above 0; the number itself is not passed on.
                snsAuthPlugin.getFriends(context, (nextPage > 0), friendsListener);
            }
        }else if(NXPSNSManager.FRIEND_FILTER_TYPE_FRIENDS.equals(filterType)){
            // Friends path, open to both Facebook and Twitter; its error mapping matches the
            // overload without snsType.
            NPAuthFriendsListener friendsListener = new NPAuthFriendsListener() {
                @Override
                public void onResult(int errorCode, String errorDetail, boolean hasNext, List<NPAuthUser> snsFriends) {
                    if (errorCode == NXToyErrorCode.FACEBOOK_GET_ACCESSTOKEN_FAILED.getCode()) {
                        listener.onResult(new NXToyFriendsResult(errorCode, localeManager.getString(R.string.npres_fbgetting_access_token_failed), errorDetail));
                        return;
                    } else if (errorCode == NXToyErrorCode.TWITTER_GET_REQUEST_TOKEN_FAIL.getCode()) {
                        listener.onResult(new NXToyFriendsResult(errorCode, localeManager.getString(R.string.npres_twitter_getting_access_token_failed), errorDetail));
                        return;
                    } else if(errorCode != NXToyErrorCode.SUCCESS.getCode()){
                        if(snsType == NXToyLoginType.LoginTypeTwitter.getValue()){
                            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                        }else{
                            listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), errorDetail));
                        }
                        return;
                    }

                    final ArrayList<String> ids = new ArrayList<>();

                    for (NPAuthUser npSnsUser : snsFriends) {
                        ids.add(npSnsUser.memID);
                    }

                    NXToyGetNPSNsRequest request = new NXToyGetNPSNsRequest(snsType, ids);

                    NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
                        @Override
                        public void onComplete(NXToyResult result) { ToyLog.d(result.toString());
                            if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                                listener.onResult(new NXToyFriendsResult(result.errorCode, result.errorText, result.errorDetail));
                                return;
                            }

                            NXToyNPSNsResult nxToyNPSNsResult = (NXToyNPSNsResult) result;
                            Map<String, List<Long>> linkWithSNS = nxToyNPSNsResult.result.linkWithSNS;
                            // The cast to ArrayList needs the server result to hold an ArrayList,
                            // not just any List.
                            ArrayList<Long> npsns = (ArrayList<Long>) nxToyNPSNsResult.result.npSNs;

                            NXToyFriendsResult friendResult = new NXToyFriendsResult();
                            friendResult.requestTag = NXToyRequestTag.GetFriends.getValue();
                            friendResult.result.friends = new ArrayList<>();
                            friendResult.result.invites = new ArrayList<>();

                            if (npsns.size() != snsFriends.size()) {
                                ToyLog.e("mismatch friend size from server");
                                if (snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                                    listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                } else {
                                    listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_mismatch_friend_size), ""));
                                }
                                return;
                            }

                            // A friend with a nonzero NPSN is added once, then again once per NPSN
                            // in its linkWithSNS entry, each copied from the same profile with
                            // that NPSN. Example: NPSN 3 with linkWithSNS [8, 9] gives three
                            // entries, with npsn 3, 8 and 9; NPSN 0 with [8] gives one entry, with
                            // npsn 8.
                            for (int i=0; i<npsns.size(); i++) {
                                long friendNPSN = npsns.get(i);

                                NPAuthUser authUser = snsFriends.get(i);

                                NXToyUserInfo friend = makeFriendUserInfo(authUser, friendNPSN, snsType);
                                if(friendNPSN != 0) {
                                    friendResult.result.friends.add(friend);
                                }

                                if(linkWithSNS == null || linkWithSNS.get(authUser.memID) == null){
                                    continue;
                                }

                                List<Long> connectedNpsnList = linkWithSNS.get(authUser.memID);
                                for(long connectedNPSN : connectedNpsnList){
                                    NXToyUserInfo connectedFriend = new NXToyUserInfo();
                                    // copyFrom fills the new record from friend, then only npsn is
                                    // replaced by the linked value.
                                    connectedFriend.copyFrom(friend);
                                    connectedFriend.npsn = connectedNPSN;
                                    friendResult.result.friends.add(connectedFriend);
                                }
                            }

                            // Set after the loop, from the plugin's page flag.
                            friendResult.result.hasNext = (hasNext) ? 1 : 0;
                            listener.onResult(friendResult);
                        }
                    });
                }
            };

            snsAuthPlugin.getFriends(context, (nextPage > 0), friendsListener);
        }else{
            // Unknown filter: no plugin call, and Twitter keeps its own failure code.
            if(snsType == NXToyLoginType.LoginTypeTwitter.getValue()) {
                listener.onResult(new NXToyFriendsResult(NXToyErrorCode.TWITTER_GET_FRIENDS_FAIL.getCode(), localeManager.getString(R.string.npres_get_friend_failed), "not supported filter type"));
            }else{
                listener.onResult(new NXToyFriendsResult(NXToyErrorCode.GET_FRIENDS_FAILED.getCode(), localeManager.getString(R.string.npres_get_friend_failed), "not supported filter type"));
            }
        }
    }

    /**
     * Sends invites through the Facebook provider. When none is registered the failure uses
     * SNS_INVITE_FAILED with the localized user-info failure text, and a null listener makes it
     * return silently.
     */
    public void invite(@NonNull Activity activity, int snsType, List<String> ids, String title, String data, final NPListener listener){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(activity.getApplicationContext());
        NXToyResult result = new NXToyResult();

        if(facebook == null){
            if(listener != null) {
                result.errorCode = NXToyErrorCode.SNS_INVITE_FAILED.getCode();
                result.errorText = localeManager.getString(R.string.npres_get_userinfo_fail);
                result.errorDetail = localeManager.getString(R.string.npres_get_userinfo_fail);
                listener.onResult(result);
            }
            return;
        }

        // The plugin's code is passed through and its detail is used as both text and detail; no
        // request tag is set.
        facebook.invite(activity, ids, title, data, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                if(listener == null){
                    ToyLog.d("sns invite listener param is null");
                    return;
                }

                NXToyResult result = new NXToyResult();
                result.errorCode = errorCode;
                result.errorText = errorDetail;
                result.errorDetail = errorDetail;

                listener.onResult(result);
            }
        });
    }


    /**
     * Builds a friend record from a plugin user: the SNS ID is stored as both subID and memID,
     * memType is the SNS type, and npsn is whatever the caller passes, either the server value or
     * a linked NPSN. Fields not copied here, such as email and tokens, keep the NXToyUserInfo
     * defaults.
     */
    private NXToyUserInfo makeFriendUserInfo(NPAuthUser authUser, long friendNpsn, int snsType){
        NXToyUserInfo friendUserInfo = new NXToyUserInfo();
        friendUserInfo.npsn = friendNpsn;
        friendUserInfo.subID = authUser.memID;
        friendUserInfo.memID = authUser.memID;
        friendUserInfo.name = authUser.name;
        friendUserInfo.gender = authUser.gender;
        friendUserInfo.pictureUrl = authUser.pictureURL;
        friendUserInfo.age_range_max = authUser.agerangeMax;
        friendUserInfo.age_range_min = authUser.agerangeMin;
        friendUserInfo.birthDay = authUser.birthDay;
        friendUserInfo.memType = snsType;
        friendUserInfo.firstName = authUser.firstName;
        friendUserInfo.lastName = authUser.lastName;

        return friendUserInfo;
    }

    /**
     * Returns the registered plugin only for Facebook and Twitter types and null for any other
     * type; callers check for null before use.
     */
    @Nullable
    public NPAuthPlugin getSnsProvider(int snsType){
        NPAuthPlugin provider = null;
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(snsType)) {
            case LoginTypeFaceBook:
            case LoginTypeTwitter:
                provider = NXPProviderManager.getInstance().getProvider(snsType);
                break;
        }

        return provider;
    }

    /**
     * Wider lookup used only by getUserInfo: Google and VKontakte types are looked up as well.
     */
    @Nullable
    private NPAuthPlugin getLegacySnsProvider(int snsType){
        NPAuthPlugin provider = null;
        switch (NXToyLoginType.convertIntLoginTypeToEnumLoginType(snsType)) {
            case LoginTypeFaceBook:
            case LoginTypeTwitter:
            case LoginTypeGoogle:
            case LoginTypeVKontakte:
                provider = NXPProviderManager.getInstance().getProvider(snsType);
                break;
        }

        return provider;
    }

    /**
     * Asks the Facebook provider for extra permissions. Every failure code gets the same fixed
     * English text, the plugin's detail is kept, and success gets an empty text; the result is
     * tagged RequestPermissions.
     */
    public void fbAddPermission(Activity activity, List<String> perms, int defaultAudience, final NPListener listener){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            if(listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type", NXToyRequestTag.RequestPermissions.getValue()));
            }
            return;
        }

        facebook.addPermission(activity, perms, defaultAudience, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                if(listener == null){
                    ToyLog.d("fbAddPermission listener param is null");
                    return;
                }

                String errorTxt = "";
                if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    errorTxt = "Please agree permission";
                }
                NXToyResult nxToyAddPermissionResult = new NXToyResult(errorCode, errorTxt, errorDetail);
                nxToyAddPermissionResult.requestTag = NXToyRequestTag.RequestPermissions.getValue();

                listener.onResult(nxToyAddPermissionResult);
            }
        });
    }

    /**
     * Analytics forwarders: this method and the fbLogEvent overloads hand their arguments to the
     * Facebook provider, only log when none is registered, and report nothing back to the caller.
     */
    public void fbLogPurchase(Double purchaseAmount, String currency, String jsonparams) {
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.logPurchase(purchaseAmount, currency, jsonparams);
    }

    public void fbLogEvent(String eventName){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.logEvent(eventName);
    }

    public void fbLogEvent(String eventName, String jsonparams){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.logEvent(eventName, jsonparams);
    }


    public void fbLogEvent(String eventName, double valueToSum){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.logEvent(eventName, valueToSum);
    }


    public void fbLogEvent(String eventName, double valueToSum, String jsonparams){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.logEvent(eventName, valueToSum, jsonparams);
    }

    /**
     * Same forwarding pattern, with the Application passed through to the provider.
     */
    public void fbActivateApp(Application application) {
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. facebook provider not found.");
            return;
        }

        facebook.activateApp(application);
    }


    /**
     * Fetches the deferred app link through the Facebook provider and reports it tagged
     * FetchDeferredAppLink.
     */
    public void fbFetchDeferredAppLink(@NonNull final Context context, final NPListener listener) {
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            if(listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type", NXToyRequestTag.FetchDeferredAppLink.getValue()));
            }
            return;
        }

        facebook.fetchDeferredAppLinkData(context, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                // The plugin's detail is used as both text and detail; the URL is read from
                // KEY_URL only on success, so a failed result carries no URL.
                NXToyAppLinkDataResult appLinkDataResult = new NXToyAppLinkDataResult(errorCode, errorDetail, errorDetail);
                appLinkDataResult.requestTag = NXToyRequestTag.FetchDeferredAppLink.getValue();

                if(errorCode == NXToyErrorCode.SUCCESS.getCode()){
                    String targetUrl = bundle.getString("KEY_URL");
                    appLinkDataResult.result.url = targetUrl;
                }

                if(listener != null) {
                    listener.onResult(appLinkDataResult);
                }
            }
        });
    }

    // facebook share
    public void fbShare(Activity activity, String title, String message, String link, String picture, final NPListener listener) {
        // With no Facebook provider the failure is tagged ShareFacebook; share calls this with a
        // null listener, so in that case the outcome is dropped.
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            if(listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type", NXToyRequestTag.ShareFacebook.getValue()));
            }
            return;
        }

        // The plugin's detail becomes both the text and the detail of the result handed on.
        facebook.share(activity, null, title, message, link, picture, new NPAuthListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, Bundle bundle) {
                if(listener != null) {
                    NXToyResult nxToyShareResult = new NXToyResult(errorCode, errorDetail, errorDetail);
                    nxToyShareResult.requestTag = NXToyRequestTag.ShareFacebook.getValue();

                    listener.onResult(nxToyShareResult);
                }
            }
        });
    }


    // facebook share image
    public void fbShareImage(Activity activity, Bitmap picture, final NPListener listener) {
        // Shares a bitmap through the Facebook provider, tagging both the no-provider failure and
        // the plugin's answer ShareImageFacebook.
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            if(listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type", NXToyRequestTag.ShareImageFacebook.getValue()));
            }
            return;
        }

        // The plugin builds the NXToyResult itself; only its request tag is overwritten before it
        // is passed on.
        facebook.shareImage(activity, picture, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                if(listener != null) {
                    result.requestTag = NXToyRequestTag.ShareImageFacebook.getValue();
                    listener.onResult(result);
                }
            }
        });
    }


    /**
     * Returns the raw plugin friends without the server NPSN lookup, in an NXToyMapResult with the
     * keys friends and hasNext (1 or 0). nextPage above 0 asks for the next page.
     */
    public void fbGetFriends(@NonNull final Context context, int nextPage, final NPListener listener) {
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            if(listener != null) {
                listener.onResult(new NXToyResult(NXToyErrorCode.UNSUPPORTED.getCode(), "Unsupported type", "Unsupported type", NXToyRequestTag.GetFriends.getValue()));
            }
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        NPAuthFriendsListener authFriendsListener = new NPAuthFriendsListener() {
            @Override
            public void onResult(int errorCode, String errorDetail, boolean hasNext, List<NPAuthUser> friends) {
                if(listener == null) {
                    ToyLog.d("fbGetFriends listener param is null");
                    return;
                }

                // Failure keeps the plugin's code and detail with the localized friend-list
                // failure text.
                if (errorCode != NXToyErrorCode.SUCCESS.getCode()) {
                    NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(applicationContext);
                    String errorText = localeManager.getStringEx(R.string.npres_get_friend_failed, "");

                    NXToyMapResult toyFriendsResult = new NXToyMapResult(errorCode, errorText, errorDetail);
                    toyFriendsResult.requestTag = NXToyRequestTag.GetFriends.getValue();
                    listener.onResult(toyFriendsResult);
                    return;
                }

                NXToyMapResult toyFriendsResult = new NXToyMapResult();
                toyFriendsResult.requestTag = NXToyRequestTag.GetFriends.getValue();
                toyFriendsResult.result.put("friends", friends);
                toyFriendsResult.result.put("hasNext", (hasNext) ? 1 : 0);
                listener.onResult(toyFriendsResult);
            }
        };

        facebook.getFriends(applicationContext, (nextPage > 0), authFriendsListener);
    }

    /**
     * Forwards the debug switch to the Facebook provider, or only logs when none is registered.
     */
    public void fbSetIsDebugEnabled(boolean enabled){
        final NPFacebook facebook = NXPProviderManager.getInstance().getFacebookProvider();

        if(facebook == null){
            ToyLog.d("Unsupported type. Facebook provider not found.");
            return;
        }

        facebook.setIsDebugEnabled(enabled);
    }

    /**
     * Routes a share by type. ALL shows the share dialog and FACEBOOK goes through fbShare with no
     * listener. Any other type sends a plain-text ACTION_SEND limited to that type's package.
     * Example: title T, message M and link L give the text [T], then M, then L on three lines.
     */
    public void share(Activity activity, int intType, String title, String message, String link) {
        NXToyShareType type = NXToyShareType.getShareTypeFromType(intType);
        // ALL is matched on the converted enum and FACEBOOK on the raw int; any other value must
        // convert to a type whose package name can be read below.
        if (type == NXToyShareType.ALL) {
            NPShareDialog.newInstance(activity, title, message, link).showDialog(activity, "NPShareDialog");
        } else if (intType == NXToyShareType.FACEBOOK.getType()) {
            fbShare(activity, title, message, link, null, null);
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "[" + title + "]" + "\n" + message + "\n" + link);
            intent.setPackage(type.getPackageName());
            // startActivity throws ActivityNotFoundException when nothing can take the intent, so
            // availability is checked before launching.
            if (NXActivityUtil.isIntentAvailable(activity, intent)) {
                activity.startActivity(intent);
            } else {
                // Target app is not installed: open its store page instead.
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + type.getPackageName()));
                // SINGLE_TOP reuses an existing instance at the top of the stack instead of
                // opening another copy.
                intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent2);
            }
        }
    }
}
