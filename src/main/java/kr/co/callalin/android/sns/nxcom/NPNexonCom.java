/*
 * An authentication plugin for account login: it shows login and sign-in dialogs, sends sign-in
 * requests through the request postman and keeps two kinds of state. The login result JSON is kept
 * under one key of the plugin preference store (getPref and getEditor), and whether that key holds
 * a value is the whole connection state for isConnect, isConnected and logout. The last used
 * account id is cached in a separate private preferences file and pre-filled into the login and
 * sign-in dialogs. The class registers itself as the dialogs' event handler, so their login,
 * sign-up, ID search, password search and authentication callbacks come back into its methods.
 * Sign-up and membership withdrawal open web pages whose scheme callbacks close the page and
 * report back.
 */
package kr.co.callalin.android.sns.nxcom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.auth.NXPProviderAuthenticationListener;
import com.callalin.platform.auth.NXPSignIn;
import com.callalin.platform.auth.model.NXPProviderAuthenticationInfo;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.android.sns.NPAuthFriendsListener;
import kr.co.callalin.android.sns.NPAuthListener;
import kr.co.callalin.android.sns.NPAuthPlugin;
import kr.co.callalin.android.sns.google.NPGoogleSignIn;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComLoginDialog;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComSearchIDPWDialog;
import kr.co.callalin.android.sns.nxcom.ui.NPNXComUserAuthWebDialog;
import kr.co.callalin.android.sns.nxcom.ui.NXPNXComSignInDialog;
import kr.co.callalin.mdev.android.web.NXPWebInfo;
import kr.co.callalin.mdev.android.web.NXPWebSchemeActionListener;
import kr.co.callalin.npaccount.auth.request.NXToyEncryptForNXKRealNameAuthenticationRequest;
import kr.co.callalin.npaccount.auth.request.NXToySignInRequest;
import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyCloseResult;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;
import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;
import kr.co.callalin.npaccount.board.NXBoardManager;
import kr.co.callalin.npaccount.listener.NPCloseListener;
import kr.co.callalin.toy.listener.NPListener;

public class NPNexonCom extends NPAuthPlugin implements NPNXComLoginDialog.NPNexonComDialogEvent, NXPSignIn {

	/**
	 * Bundle key for the account id; the login result listener caches it, and the in-app sign-up
	 * flow returns the cached id under it.
	 */
	public static final String KEY_NEXON_ACCOUNT_ID = "key_nexon_id";
	/**
	 * Name of the private preferences file that holds only the cached account id, separate from
	 * the plugin store that holds the login result.
	 */
	private static final String NEXON_COM_SHARED_PREFERENCE_NAME = "nxinfo";
	private static final String NEXON_ACCOUNT_ID_SHARED_KEY = "nxid";

	/**
	 * Key in the plugin preference store for the login result JSON; logout removes it, and an
	 * empty or missing value means not connected.
	 */
	private static final String NPSNS_PREF_NXCOM = "nxcom";
	public static final String KEY_TOY_SESSION = "toysession";
	public static final String KEY_TOY_RESULT = "toyresult";
	public static String SERVICE_NAME = "nexon";
	/**
	 * Created on the first login and then reused, so later login dialogs share the same instance.
	 */
	public NPGoogleSignIn googleSignIn;
	private SharedPreferences sharedPreferences;
	/**
	 * Created lazily by getMainLooperHandler the first time work has to be posted to the main
	 * thread.
	 */
	private Handler handler;

	public NPNexonCom(Context context)
	{
		super(context);
		// The cache file is opened here so getCachedNexonAccountId and cacheNexonAccountId work
		// before any login has run.
		sharedPreferences = context.getSharedPreferences(NEXON_COM_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void login(Activity activity, final NPAuthListener listener) {
		if(googleSignIn == null)
		{
			googleSignIn = new NPGoogleSignIn(activity);
		}
		
		// Returns "" when nothing has been cached yet, so the dialog then opens with an empty id.
		String npSn = getCachedNexonAccountId();
		NPNXComLoginDialog dialog = NPNXComLoginDialog.newInstance(activity, npSn, extraData);
		// Registering this object lets the dialog's login, sign-up, search and authentication
		// events reach the onXxx overrides below.
		dialog.setEventHandler(this);

		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorMessage, Bundle resultData) {
				String toyResult = resultData.getString(NPNexonCom.KEY_TOY_RESULT);
				NXToyLoginResult result =  NXJsonUtil.fromObject(toyResult, NXToyLoginResult.class);
				// Only a successful result is stored. Storing it makes isConnected true, and the
				// caller's listener is called in every case with the dialog's original values.
				if(result.errorCode == NXToyErrorCode.SUCCESS.getCode())
				{
					// commit() writes synchronously, so an isConnected call made from the listener
					// already sees the stored result.
					getEditor().putString(NPSNS_PREF_NXCOM, toyResult).commit();
					String nexonAccountId = resultData.getString(KEY_NEXON_ACCOUNT_ID, null);
					if(NXStringUtil.isNotNull(nexonAccountId))
					{
						cacheNexonAccountId(nexonAccountId);
					}
				}
				
				if(listener != null)
				{
					listener.onResult(errorCode, errorMessage, resultData);
				}
			}
		});

		dialog.setGoogleSignIn(googleSignIn);
		dialog.showDialog(activity, "NPNXComLoginDialog");
	}

	@Override
	public void logout(final Context context, final NPAuthListener listener) {
		// Only the login result is removed; the cached account id stays, so the next login dialog
		// is still pre-filled.
		getEditor().remove(NPSNS_PREF_NXCOM).commit();

		if(listener != null) {
			// Reports 0 with no data, whatever was stored before.
			listener.onResult(0, null, null);
		}
	}

	@Override
	public void getUserInfo(Context context, final NPAuthListener listener)
	{
		// No user details are fetched. The caller only gets isConnect's code, 0 or 90200, with a
		// null bundle.
		isConnect(context, new NPAuthListener() {
			@Override
			public void onResult(int errorCode, String errorMessage, Bundle resultData) {
				listener.onResult(errorCode, errorMessage, resultData);
			}
		});

	}

	@Override
	public void getFriends(Context context, boolean bNext, NPAuthFriendsListener npAuthFriendsListener) {
		// Friends are never loaded; the reply is always 90200, the same code isConnect gives when
		// no login is stored.
		npAuthFriendsListener.onResult(90200, null, false, null);
	}

	@Override
	public void getAccessToken(Context context, NPAuthListener npAuthListener) {
		Bundle resultData = new Bundle();
		// Both token entries are empty strings, returned with code 0.
		resultData.putString("KEY_ACCESSTOKEN", "");
		resultData.putString("KEY_SECRETTOKEN", "");
		npAuthListener.onResult(0, null, resultData);
	}

	@Override
	public void isConnect(Context context, NPAuthListener npAuthListener) {
		// Defaulting to "" sends a missing key to the 90200 branch.
		String nxcomResultJson = getPref().getString(NPSNS_PREF_NXCOM, "");
		if(NXStringUtil.isNull(nxcomResultJson))
		{
			npAuthListener.onResult(90200, null, null);
		}
		else
		{
			npAuthListener.onResult(0, null, null);
		}
	}

	@Override
	public boolean isConnected() {
		return NXStringUtil.isNotNull(getPref().getString(NPSNS_PREF_NXCOM, ""));
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	private void cacheNexonAccountId(String nexonAccountId)
	{
		// apply() writes in the background, unlike the commit() used for the login result.
		sharedPreferences.edit().putString(NEXON_ACCOUNT_ID_SHARED_KEY, nexonAccountId).apply();
	}
	
	private String getCachedNexonAccountId()
	{
		return sharedPreferences.getString(NEXON_ACCOUNT_ID_SHARED_KEY, "");
	}


	/**
	 * Signs in with an account id and password and fills the caller's session object in place when
	 * the sign-in succeeds. Both stored UUIDs must be present; otherwise the listener gets
	 * INVALID_ARGS and no request is sent.
	 */
	public void nexonComLogin(Activity activity, String account, char[] password, final NXToySession session, final NPAuthListener listener)
	{
		final String id = account;
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		String uuid = pref.getUUID();
		String uuid2 = pref.getUUID2();
		if (NXStringUtil.isNull(uuid) || NXStringUtil.isNull(uuid2)) {
			listener.onResult(NXToyErrorCode.INVALID_ARGS.getCode(), "UUID is null", null);
			return;
		}

		// npsn is sent as "0" unless the current session is a guest session, in which case the
		// guest's number goes into the request.
		String npsn = "0";
		if(session.getType() == NXToyLoginType.LoginTypeGuest.getValue()) {
			npsn = String.valueOf(session.getNpsn());
		}
		
		NXToySignInRequest request = new NXToySignInRequest(
				npsn, id, password, uuid, uuid2, NXToyLoginType.LoginTypeNXCom.getValue(),
				new NXToySignInRequestOptionalBody(activity, id, null));
		
		NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				Bundle bundle = new Bundle();
				NXToyLoginResult loginResult = (NXToyLoginResult) result;
				// On success the session receives the new number, token, UM key, login type and
				// account id. The email is the id when it is a valid email address, and ""
				// otherwise.
				if (result.errorCode == 0) {
					NXToyLoginResult.ResultSet resultSet = loginResult.result;
					session.setNpsn(resultSet.npSN);
					session.setNPToken(resultSet.npToken);
					session.setUMKey(resultSet.umKey);
					session.setType(NXToyLoginType.LoginTypeNXCom.getValue());
					session.setAccountId(id);
					String email = "";
					if (NXStringUtil.isValidEmail(id)) {
						email = id;
					}

					session.setEmailId(email);
				}

				NXToyErrorCode errorCode = NXToyErrorCode.convertIntErrorCodeToEnumErrorCode(result.errorCode);
				// For these two error codes the type, id and password are kept on the session as
				// pending authentication info.
				switch (errorCode) {
					case USING_NPSN_USER_NEED_RESOLVE:
					case WITHDRAWAL_PROCESSING_BY_THE_USER:
						NXPProviderAuthenticationInfo pendingAuthInfo = new NXPProviderAuthenticationInfo(NXToyLoginType.LoginTypeNXCom.getValue(), id, password, id);
						session.setPendingAuthInfo(pendingAuthInfo);
						break;
				}

				// The result and the possibly updated session are both serialized to JSON, under
				// KEY_TOY_RESULT and KEY_TOY_SESSION.
				bundle.putString(KEY_TOY_RESULT, NXJsonUtil.toJsonString(result));
				bundle.putString(KEY_TOY_SESSION, NXJsonUtil.toJsonString(session));
				// The password array is wiped here, after the pending info was built and before
				// the listener runs.
				Arrays.fill(password, '\0');
				listener.onResult(result.errorCode, result.errorText, bundle);


			}
		});
	}

	public void showSignUpDialog(Activity activity, NPAuthListener listener)
	{
		NXToyCommonPreferenceController pref = NXToyCommonPreferenceController.getInstance();
		// The stored GbKrpc flag picks the flow. The in-app webview reports back through the
		// listener; the external browser flow never calls it.
		if(pref.getUseGbKrpc())
		{
			nxcomSignupInAppWebview(activity, listener);
		}
		else
		{
			int nxkATL = pref.getNxkATL();
			nxcomSignupInBrowser(activity, nxkATL);
		}
	}

	public void showSearchIDDialog(Activity activity)
	{
		ToyLog.d("Search ID");
		// Mode 0 opens the ID search and mode 1 the password search; the result listener is left
		// empty.
		NPNXComSearchIDPWDialog dialog = NPNXComSearchIDPWDialog.newInstance(activity, extraData, 0);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int i, String s, Bundle bundle) {
				
			}
		});
		dialog.showDialog(activity, "NPNXComSearchIDPWDialog");
	}

	public void showSearchPasswordDialog(Activity activity)
	{
		ToyLog.d("Search PW");
		NPNXComSearchIDPWDialog dialog = NPNXComSearchIDPWDialog.newInstance(activity, extraData, 1);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int i, String s, Bundle bundle) {

			}
		});
		dialog.showDialog(activity, "NPNXComSearchIDPWDialog");
	}

	public void prepareNexonAuth(Activity activity, NXToySession session, NPAuthListener listener)
	{
		// The request's result is passed on as JSON under KEY_TOY_RESULT, together with its error
		// code and text.
		NXToyRequestListener encryptForNXKRealNameAuthenticationRequestCompletionCallback = new NXToyRequestListener() {
			@Override
			public void onComplete(NXToyResult result) {
				NXToyNXKEncryptResult encryptResult = (NXToyNXKEncryptResult) result;
				Bundle bundle = new Bundle();
				bundle.putString(NPNexonCom.KEY_TOY_RESULT, NXJsonUtil.toJsonString(encryptResult));
				listener.onResult(result.errorCode, result.errorText, bundle);
			}
		};
		
		NXToyEncryptForNXKRealNameAuthenticationRequest encryptForNXKRealNameAuthenticationRequest = new NXToyEncryptForNXKRealNameAuthenticationRequest(session);
		
		NXToyRequestPostman.getInstance().postRequest(encryptForNXKRealNameAuthenticationRequest, encryptForNXKRealNameAuthenticationRequestCompletionCallback);


	}

	public void showNXAuth(Activity activity, NXToySession session, String encryptedString, NPAuthListener listener)
	{
		Gson gson = new Gson();
		// The session is serialized with Gson and passed to the web dialog together with the
		// encrypted string.
		String sessionJsonString = gson.toJson(session);
		NPNXComUserAuthWebDialog dialog = NPNXComUserAuthWebDialog.newInstance(activity, encryptedString, sessionJsonString);
		dialog.setResultListener(new NPAuthListener() {
			@Override
			public void onResult(int i, String s, Bundle bundle) {

			}
		});
		dialog.showDialog(activity, "NPNXComUserAuthWebDialog");
	}

	@Override
	public void onLogin(Activity activity, String account, char[] password, NXToySession session, NPAuthListener listener) {
		//account와 password 값은 사용후 memset처리 해야함.
		nexonComLogin(activity, account, password, session, listener);
	}

	@Override
	public void onSignUpNXCom(Activity activity, NPAuthListener listener) {
		showSignUpDialog(activity, listener);
	}

	@Override
	public void onSearchID(Activity activity) {
		showSearchIDDialog(activity);
	}

	@Override
	public void onSearchPassword(Activity activity) {
		showSearchPasswordDialog(activity);
	}

	@Override
	public void onPrepareNXAuth(Activity activity, NXToySession session, NPAuthListener listener) {
		prepareNexonAuth(activity, session, listener);
	}

	@Override
	public void onNeedShowNXAuth(Activity activity, NXToySession session, String appCrypt, NPAuthListener listener) {
		showNXAuth(activity, session, appCrypt, listener);
	}

	public void unregisterNexonMembership(final Activity activity, final String appCrypt, final NPListener listener)
	{
		final NXBoardManager boardManager = NXBoardManager.getInstance(applicationContext);
		// The appCrypt value is placed in the page query as given, and the page opens full screen.
		NXPWebInfo webInfo = new NXPWebInfo("https://member.callalin.com/mobile/secede/mobilesecede.aspx?appcrypt=" + appCrypt + "&accesscode=218&pagetype=2");
		webInfo.setFullScreen(true);
		// Both scheme actions only close the page; which one fires does not change what the caller
		// receives.
		webInfo.addSchemeAction("nxp://webviewclose", new NXPWebSchemeActionListener() {
			@Override
			public void actionPerformed(String schemeUrl, String querys) {
				boardManager.closeWeb();
			}
		});
		
		webInfo.addSchemeAction("nxp://NexonComSecedeSuccess", new NXPWebSchemeActionListener() {
			@Override
			public void actionPerformed(String schemeUrl, String querys) {
				boardManager.closeWeb();
			}
		});
		
		
		boardManager.showWeb(activity, webInfo, new NPCloseListener() {
			@Override
			public void onClose(NXToyCloseResult result) {
				// The listener always gets code 0 once the page closes, however it was closed.
				if (listener != null)
					listener.onResult(new NXToyResult(0, ""));
			}
		});
	}
	
	private void nxcomSignupInBrowser(Activity activity, final int nxkATL)
	{
		final Activity act = activity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// An nxkATL of 2 sets needverify=1, and any other value sets 0.
				Uri uri = Uri.parse("https://member.callalin.com/mobile/join/mobilejoin.aspx?accesscode=218&pagetype=1&needverify=" + (nxkATL == 2 ? "1" : "0"));
				Intent web = new Intent(Intent.ACTION_VIEW, uri);
				Bundle d = new Bundle();
				// The create_new_tab extra is put on the intent that opens the page.
				d.putBoolean("create_new_tab", true);
				web.putExtras(d);

				act.startActivity(web);
			}
		});
	}

	/**
	 * Opens the sign-up page in the in-app board web view. Each callback is routed through
	 * runOnUiThread, so it runs on the main thread whichever thread delivers it.
	 */
	private void nxcomSignupInAppWebview(Activity activity, final NPAuthListener listener)
	{
		final NXBoardManager boardManager = NXBoardManager.getInstance(applicationContext);
		NXPWebInfo webInfo = new NXPWebInfo("https://member.callalin.com/mobile/join/mobilejoin.aspx?accesscode=218&pagetype=2");
		webInfo.setFullScreen(true);

		webInfo.addSchemeAction("nxp://NexonComJoinSuccess", new NXPWebSchemeActionListener() {
			@Override
			public void actionPerformed(final String schemeUrl, final String querys) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The scheme query is split into a map by parseQueryString.
						HashMap<String, String> params = parseQueryString(querys);

						// the joined account id arrives hex-encoded and encrypted
						String email = params.get("email");
						if (NXStringUtil.isNotNull(email)) {
							NXCrypto crypt = new NXCrypto();
							byte[] data = NXByteUtil.HexStringToBytes(email);

							// new String(byte[]) decodes with the platform default charset.
							String NXComId = new String(crypt.decrypt(data, NXToyCryptoType.NXCOMSIGNUP, 0));
							cacheNexonAccountId(NXComId);
						}

						boardManager.closeWeb();
					}
				});
			}
		});

		webInfo.addSchemeAction("nxp://webviewclose", new NXPWebSchemeActionListener() {
			@Override
			public void actionPerformed(String schemeUrl, String querys) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boardManager.closeWeb();
					}
				});
			}
		});

		boardManager.showWeb(activity, webInfo, new NPCloseListener() {
			@Override
			public void onClose(NXToyCloseResult result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The cached id read on close can be from an earlier login, or "" if no id
						// was ever cached; the code is always 0.
						Bundle bundle = new Bundle();
						bundle.putString(KEY_NEXON_ACCOUNT_ID, getCachedNexonAccountId());
						listener.onResult(0, "", bundle);
					}
				});
			}
		});
	}

	private void runOnUiThread(@NonNull Runnable action)
	{
		// On the main looper the action runs synchronously right away; from any other thread it is
		// queued and runs later.
		if(Looper.myLooper() == Looper.getMainLooper())
		{
			action.run();
		}
		else
		{
			getMainLooperHandler().post(action);
		}
	}

	private Handler getMainLooperHandler()
	{
		if(handler == null)
			handler = new Handler(Looper.getMainLooper());

		return handler;
	}

	/**
	 * Splits on "&" and then on "=", keeping only entries with exactly two parts and a non-empty
	 * value. For "a=1&b=&c=x=y&d" only a→1 is kept: "b=" splits into one part, "c=x=y" into three
	 * and "d" into one. Values are not URL-decoded, and for a repeated key the last entry wins.
	 */
	public static HashMap<String, String> parseQueryString(String querys)
	{
		HashMap<String, String> retMap = new HashMap<>();
		String[] sets = querys.split("&");
		for(int i=0; i<sets.length; i++)
		{
			String kvPair[] = sets[i].split("=");
			if(kvPair.length == 2)
			{
				if(NXStringUtil.isNull(kvPair[1]))
					continue;
				retMap.put(kvPair[0], kvPair[1]);
			}
		}

		return retMap;
	}

	@Override
	public void signIn(Activity activity, final NXPProviderAuthenticationListener listener) {
		// A second sign-in entry point that reports through provider authentication callbacks
		// instead of NPAuthListener. It is pre-filled with the cached id and uses the same event
		// handler.
		NXPNXComSignInDialog dialog = NXPNXComSignInDialog.newInstance(activity, getCachedNexonAccountId());
		dialog.setEventHandler(this);
		dialog.setResultListener(new NXPProviderAuthenticationListener() {
			@Override
			public void onSuccess(@NonNull NXPProviderAuthenticationInfo authenticationInfo) {
				String id = authenticationInfo.getId();
				// Only a successful sign-in updates the cached id. Failures are forwarded
				// unchanged, and a null listener is tolerated on both paths.
				cacheNexonAccountId(id);
				if(listener != null)
				{
					listener.onSuccess(authenticationInfo);
				}
			}

			@Override
			public void onFailure(int failCode, String reason) {
				if(listener != null)
				{
					listener.onFailure(failCode, reason);
				}
			}
		});
		dialog.showDialog(activity, "NXPNXComSignInDialog");
	}
}
