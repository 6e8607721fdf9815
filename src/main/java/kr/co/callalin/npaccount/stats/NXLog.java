/*
 * Wraps the analytics SDK singleton for this app: a static block registers an application
 * lifecycle callback that initializes the shared NXLog instance when the application is created.
 * Each send and enqueue method first checks isInitialized, then may trigger a one-time restart of
 * the SDK's log sender, turns JSON strings into maps with Gson, and hands them to the SDK queue.
 * User identity goes to the SDK as one shared NxUserInfo object, which is either filled from the
 * current session or cleared.
 */
package kr.co.callalin.npaccount.stats;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.android.NXPApplicationLifeCycleManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;
import com.callalin.nexonanalyticssdk.INxLog;
import com.callalin.nexonanalyticssdk.NexonAnalytics;
import com.callalin.nexonanalyticssdk.NxGameClientInfo;
import com.callalin.nexonanalyticssdk.NxUserInfo;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.callalin.mdev.android.util.NXAdsUtil;
import kr.co.callalin.toy.listener.NPListener;

public class NXLog {
	private final long LOG_SENDER_PERIOD = 3;
	private final TimeUnit LOG_SENDER_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * One mutable object reused for every setUserInfo and clearUserInfo call; its fields are
	 * overwritten in place before it is passed to the SDK.
	 */
	private final NxUserInfo userInfo = new NxUserInfo();
	private boolean isInitialized = false;
	/**
	 * Ensures that, among concurrent callers, only one attempts the sender restart; it is reset to
	 * false only when that attempt fails.
	 */
	private AtomicBoolean restartedLogSender = new AtomicBoolean(false);
	/**
	 * Sticky request flag: once restartLogSender sets it, the flag stays true, so a request made
	 * before initialization is carried out by the first send after initialization.
	 */
	private boolean needToRestartLogSender = false;

	public NXLog() {

	}

	public void initialize(Application application) {
		NXPApplicationConfigManager configManager = NXPApplicationConfigManager.getInstance();
		String analyticsServiceId = configManager.getAnalyticsServiceID();
		String toyServiceId = configManager.getServiceId();

		// Zeroed before the argument check, so even a failed initialization leaves these IDs at 0.
		userInfo.npsn = 0L;
		userInfo.nexonSn = 0L;

		// On this early return isInitialized stays false, so every gated method keeps returning
		// false until a later successful call.
		if (application == null || NXStringUtil.isNull(analyticsServiceId) || NXStringUtil.isNull(toyServiceId)) {
			ToyLog.d("NXLog : context or analyticsServiceId or toyServiceID is null, NXlog init fail.");
			return;
		}

		NxGameClientInfo info = new NxGameClientInfo();
		info.serviceId = analyticsServiceId;

		NXToyCommonPreferenceController commonPref = NXToyCommonPreferenceController.getInstance();
		// Without a loaded preference store the device ID is sent as an empty string instead of
		// reading the UUID.
		if (commonPref.getPreference() == null) {
			info.mid = "";
		} else {
			info.mid = commonPref.getUUID();
		}

		String regionDomain = configManager.getAnalyticsRegionHost();
		// An empty host leaves regionDomain as the SDK's default value instead of overwriting it.
		if (NXStringUtil.isNotEmpty(regionDomain)) {
			info.regionDomain = regionDomain;
		}

		info.appLocale = commonPref.getLocale();
		info.countryName = commonPref.getCountry();

		info.toyVersion = "1.5.28";

		NexonAnalytics nxa = NexonAnalytics.getInstance();
		nxa.initialize(application, info);

		ToyLog.d("NXLog : initialized with Toy service ID : " + toyServiceId + ", analyticsServiceId :" + analyticsServiceId);

		// Set only after the SDK initialize call returns, so no gated method reaches the SDK
		// before it is set up.
		isInitialized = true;
	}

	public boolean sendFunnel(String type, String logData) {

		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}
		restartLogSenderIfNeeded(false);
		// A null payload still enqueues a funnel event with no body; only non-null text that fails
		// to parse makes this method return false.
		if (NXStringUtil.isNull(logData)) {
			return NexonAnalytics.getInstance().enqueueFunnelLog(type, null);
		}

		Map<String, Object> logMap = convertLogDataToMap(logData);

		if (logMap == null)
			return false;

		ToyLog.d("NXLog : enqueueLog " + logData);

		return NexonAnalytics.getInstance().enqueueFunnelLog(type, logMap);
	}

	public boolean sendNXLog(final String type, final String logData) {

		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}
		restartLogSenderIfNeeded(false);

		ToyLog.d("NXLog : enqueueLog " + logData);

		// Parsing is deferred to getNxLogBody, so invalid JSON does not make this return false;
		// the SDK receives a null body when it asks for it.
		return NexonAnalytics.getInstance().enqueueNxLog(new INxLog() {
			@Override
			public String getTypeName() {
				return type;
			}

			@Override
			public Map getNxLogBody() {
				Map<String, Object> logMap = convertLogDataToMap(logData);
				return logMap;
			}
		});
	}

	public void setUserInfo(String accountNo, String sessionId) {

		ToyLog.d("NXLog : setUserInfo.", "accountNo", accountNo, "sessionId", sessionId == null ? null : "***");

		// These two fields are stored even when the class is not initialized, so they travel with
		// the next successful setUserInfo call.
		userInfo.accountNo = accountNo;
		userInfo.sessionId = sessionId;
		setUserInfo();
	}

	public void setUserInfo() {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return;
		}
		NXToySessionManager sessionManager = NXToySessionManager.getInstance();

		NXToySession session = sessionManager.getSession();

		// With no active session the shared user info is reset instead of keeping IDs from an
		// earlier login.
		if (session == null) {
			clearUserInfo();
		} else {

			userInfo.npsn = session.getNpsn();
			userInfo.umk = session.getUMKey();
			userInfo.nexonSn = session.getNexonSn();
			userInfo.tpaType = session.getType();

			ToyLog.dd("NXLog : userInfo.npsn:" + userInfo.npsn + ", userInfo.umk:" + (userInfo.umk == null ? null : "***") + ", userInfo.nexonSn:"
					+ userInfo.nexonSn + ", userInfo.tpaType:" + userInfo.tpaType);

			NexonAnalytics nxa = NexonAnalytics.getInstance();
			nxa.setUserInfo(userInfo);
		}
	}

	public void clearUserInfo() {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return;
		}
		userInfo.accountNo = null;
		userInfo.sessionId = null;
		userInfo.npsn = 0L;
		userInfo.umk = null;
		// Cleared to null here, whereas initialize sets it to 0L.
		userInfo.nexonSn = null;
		// Marks the user as not logged in, using the login-type constant instead of leaving the
		// previous type.
		userInfo.tpaType = NXToyLoginType.LoginTypeNotLogined.getValue();

		NexonAnalytics nxa = NexonAnalytics.getInstance();
		nxa.setUserInfo(userInfo);
	}

	public boolean enqueueStageLog(int stage, String detail) {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}
		ToyLog.d("NXLog enqueue StageLog.", "stageCode", stage, "comment", detail);

		restartLogSenderIfNeeded(false);

		return NexonAnalytics.getInstance().enqueueStageLog(stage, detail);
	}

	public boolean enqueueErrorLog(int errorCode, String detail) {

		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}
		ToyLog.d("NXLog enqueue ErrorLog.", "errorCode", errorCode, "comment", detail);

		restartLogSenderIfNeeded(false);

		return NexonAnalytics.getInstance().enqueueErrorLog(errorCode, detail);
	}

	public boolean enqueueLog(String type, String logData) {

		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}
		ToyLog.d("NXLog enqueue Log.", "type", type, "logData", logData);

		restartLogSenderIfNeeded(false);

		Map<String, Object> logMap = convertLogDataToMap(logData);

		if (logMap == null)
			return false;

		return NexonAnalytics.getInstance().enqueueLog(type, logMap);
	}

	public boolean enqueueLogOnlyOnce(String type, String logData) {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}

		// Parsing happens before the restart check, so a payload that is not JSON returns false
		// without triggering a pending sender restart, unlike enqueueLog.
		Map<String, Object> logMap = convertLogDataToMap(logData);

		if (logMap == null)
			return false;

		ToyLog.d("NXLog enqueue Log only once.", "type", type, "logData", logData);

		restartLogSenderIfNeeded(false);

		return NexonAnalytics.getInstance().enqueueLogOnlyOnce(type, logMap);
	}

	/**
	 * Records the restart request even before initialization; it then returns false until
	 * initialized.
	 */
	public boolean restartLogSender() {
		return restartLogSenderIfNeeded(true);
	}

	private boolean restartLogSenderIfNeeded(boolean needed) {
		if (needed) {
			needToRestartLogSender = true;
		}

		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. cannot restart LogSender.");
			return false;
		}

		// getAndSet lets exactly one caller run the restart. With a 3-second period the SDK sender
		// is restarted once, and later calls skip this block and return true.
		if (needToRestartLogSender && !restartedLogSender.getAndSet(true)) {
			if (!NexonAnalytics.getInstance().restartLogSender(LOG_SENDER_PERIOD, LOG_SENDER_TIME_UNIT)) {
				ToyLog.d("NXLog : failed to restartLogSender.");
				// Re-arms the guard so the next send or restart call tries again.
				restartedLogSender.set(false);
				return false;
			}
			ToyLog.d("NXLog : restartLogSender succeeded.");
		}
		return true;
	}

	public static NXLog getInstance() {
		return Singleton.instance;
	}

	/**
	 * Holder class: the instance is created when getInstance first touches this class, and the
	 * JVM's class initialization makes creation happen once.
	 */
	private static class Singleton {
		private static final NXLog instance = new NXLog();
	}

	private Map<String, Object> convertLogDataToMap(String logData) {
		Map<String, Object> logMap = null;

		try {
			Gson gson = new Gson();
			// Gson turns a JSON object into a map with Double numbers, e.g. {"a":1} becomes
			// {a=1.0}. A null input gives a null map, which callers treat as failure. Malformed or
			// non-object text throws and is caught below.
			logMap = gson.fromJson(logData, Map.class);
		} catch (Exception e) {
			ToyLog.d("NXLog convertLogDataToMap logdata is not Json String.", "logData", logData);
			return null;
		}
		return logMap;
	}

	public boolean setUserExtraInfo(String key, String info) {
		// Forwards directly to the SDK without the isInitialized check the other methods use.
		return NexonAnalytics.getInstance().setUserExtraInfo(key, info);
	}

	public boolean sendDevLog(int logLevel, String logMessage) {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog must be initialized before setting log level. Failed to set log level.");
			return false;
		}
		return NexonAnalytics.getInstance().enqueueDevLog(logLevel, logMessage);
	}

	public boolean setNexonAnalyticsDevLogLevel(int logLevel) {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog should be initialized before setting log level. Failed to set log level.");
			return false;
		}
		return NexonAnalytics.getInstance().setDevLogLevel(logLevel);
	}

	public boolean enqueueSystemInfoLog(Object object) {
		if (!isInitialized) {
			ToyLog.d("NXLog : NXlog need to init. send fail.");
			return false;
		}

		return NexonAnalytics.getInstance().enqueueSystemInfoLog(object);
	}

	// Initializes NXLog and caches the advertising ID when the application is created
	private static NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks applicationLifecycleCallback =
			new NXPApplicationLifeCycleManager.ApplicationLifecycleCallbacks() {
				@Override
				public void onCreate(final Application application) {
					ToyLog.dd("onCreate(Application) in NXLog. application:" + application);
					final Context applicationContext = application.getApplicationContext();
					NXLog.getInstance().initialize(application);
					// The listener ignores the result; the call is made only so the advertising ID
					// gets cached.
					NXAdsUtil.getAdvertisingIdAfterCaching(applicationContext, new NPListener() {
						@Override
						public void onResult(NXToyResult result) {
							// do nothing
						}
					});
				}
			};

	static {
		// Registration happens when NXLog is loaded, so initialization on application create
		// depends on this class being loaded before that callback fires.
		NXPApplicationLifeCycleManager manager = NXPApplicationLifeCycleManager.getInstance();
		manager.addApplicationLifecycleCallbacks(applicationLifecycleCallback);
	}
}
