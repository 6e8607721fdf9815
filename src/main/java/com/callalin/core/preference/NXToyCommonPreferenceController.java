/*
 * Persists per-service settings in a private SharedPreferences file named after the configured
 * service id, behind a lazily created singleton. initialize(Context) must run first. It opens the
 * file, fills in uuid, country and locale when they are absent, stores the Android ID as uuid2,
 * and records the file name in the default preferences. Each getter reads one key with a fixed
 * default. Each setter writes synchronously through commit() on an editor obtained under the class
 * lock. Device model and os live only in memory and are reset on every initialize.
 */
package com.callalin.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.preference.model.NXToyMaintenanceEnterToyResultInfo;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;
import com.callalin.platform.NXPFinalizer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NXToyCommonPreferenceController {
	private static final String PREF_NAME = "NPACommon";
	/**
	 * Key in the default SharedPreferences whose string set collects the name of every common
	 * preference file opened by initialize.
	 */
	public static final String KEY_SET_NAME = "NXPCommonPrefKeySetName";

	/**
	 * Null until initialize runs; most accessors dereference it without a check, so calling them
	 * earlier throws NullPointerException.
	 */
	private SharedPreferences preference;

	private String androidID;
	private String deviceModel;
	private String os;

	private final static String KEY_RSA_KEYPAIR_CREATION_METHOD = "nxp_rsa_cipher_method";
	private static NXToyCommonPreferenceController instance;
	/**
	 * When finalize() is called on this object, the singleton reference is dropped, so the next
	 * getInstance builds a fresh controller that must be initialized again.
	 */
	private static NXPFinalizer finalizer = new NXPFinalizer() {
		@Override
		public void finalize() {
			instance = null;
		}
	};

	private NXToyCommonPreferenceController() {
		super();
	}

	/**
	 * Double-checked lazy creation; the lock taken is the NXToySessionManager class object, not
	 * this class.
	 */
	public static NXToyCommonPreferenceController getInstance() {
		if (instance == null) {
			synchronized (NXToySessionManager.class) {
				if (instance == null) {
					instance = new NXToyCommonPreferenceController();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns last RSA keypair creation method.
	 * @return RSA keypair creation method, null if not defined.
	 */
	@Nullable
	public static String getLastKeyPairCreationMethod() {
		// Static shortcut over the singleton; it needs initialize to have run, since preference is
		// dereferenced directly.
		return getInstance().preference.getString(KEY_RSA_KEYPAIR_CREATION_METHOD, null);
	}

	/**
	 * Stores last RSA keypair creation method.
	 */
	public static void setLastKeyPairCreationMethod(@Nullable String method) {
		// A null method is stored as null, which SharedPreferences treats as removing the key, so
		// the getter then returns null.
		getInstance().getEditor().putString(KEY_RSA_KEYPAIR_CREATION_METHOD, method).commit();
	}

	/**
	 * Initialize Common Preference.
	 * Must called before using this class.
	 */
	public void initialize(Context context) {
		// The service id must already be available from NXPApplicationConfigManager, because it
		// names the preference file.
		String serviceID = NXPApplicationConfigManager.getInstance().getServiceId();
		// For example, a service id of 1234 gives the file name NPACommon.1234, so each service
		// keeps separate settings.
		String keyName = PREF_NAME + "." + serviceID;
		preference = context.getSharedPreferences(keyName, Context.MODE_PRIVATE);

		androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String uuid = preference.getString("uuid", "");
		// An empty or missing uuid is replaced with a random one; an existing uuid is kept across
		// initializations.
		if (!NXStringUtil.isNotNull(uuid)) {
			setUUID(UUID.randomUUID().toString());
		}
		// Logs the value read before any replacement, so on first run it shows the empty string.
		ToyLog.d("Set uuid : " + uuid);

		// Country and locale fall back to the device's default locale only when unset, so values
		// stored earlier survive re-initialization.
		if (getCountry().equals("")) {
			String DefaultCountry = Locale.getDefault().getCountry();
			setCountry(DefaultCountry);
		}

		ToyLog.d("Set default country : " + getCountry());

		if (getLocale().equals("")) {
			String DefaultLocale = Locale.getDefault().toString();
			setLocale(DefaultLocale);
		}

		ToyLog.d("Set default locale : " + getLocale());

		// uuid2 is overwritten with the current Android ID on every initialize, unlike uuid, which
		// is kept once created.
		setUUID2(androidID);
		deviceModel = Build.MODEL;
		// Fixed to A here, replacing any value set earlier through setOs.
		os = "A";
		// keep track of every common preference file name in the default preferences
		SharedPreferences defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Copies the returned set before adding, because the set that getStringSet returns must
		// not be modified; adding a name that is already there changes nothing.
		final Set<String> prefKeySet = new HashSet<>(defaultSharedPref.getStringSet(KEY_SET_NAME, new HashSet<String>()));
		prefKeySet.add(keyName);
		defaultSharedPref.edit().putStringSet(KEY_SET_NAME, prefKeySet).apply();
	}

	public String getAndroidID() {
		return androidID;
	}

	private SharedPreferences.Editor getEditor() {
		// The lock covers only creating the editor; the put and commit that callers chain
		// afterwards run outside it.
		synchronized (NXToyCommonPreferenceController.class) {
			return preference.edit();
		}
	}

	public void removeAll() {
		// Clears every key in this service's file, including uuid; androidID, deviceModel and os
		// in memory are untouched.
		getEditor().clear().commit();
	}

	public String getCustomerService() {
		return preference.getString("customerService", "");
	}

	public void setCustomerService(String customerService) {
		getEditor().putString("customerService", customerService).commit();
	}

	public String getCountry() {
		return preference.getString("country", "");
	}

	public void setCountry(String country) {
		getEditor().putString("country", country).commit();
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	@Deprecated
	public String getLanguage() {
		return preference.getString("language", "");
	}

	@Deprecated
	public void setLanguage(String language) {
		getEditor().putString("language", language).commit();
	}

	public String getLocale() {
		return preference.getString("locale", "");
	}

	public void setLocale(String locale) {
		getEditor().putString("locale", locale).commit();
	}

	/**
	 * 최신 버전 약관 동의가 존재하는지 아닌지에 대한 판단값.
	 */
	public boolean getIsTermsOfAgree() {
		return preference.getBoolean("isTermsOfAgree", false);
	}

	public void setIsTermsOfAgree(boolean isTermsOfAgree) {
		getEditor().putBoolean("isTermsOfAgree", isTermsOfAgree).commit();
	}

	public String getSaveTerms() {
		return preference.getString("saveTerms", "");
	}

	public void setSaveTerms(String sSaveTerms) {
		getEditor().putString("saveTerms", sSaveTerms).commit();
	}

	public String getNotShowDateForBanner(int bannerSN) {
		// Keys are built per banner number, so bannerSN 7 uses banner_7; a banner with no stored
		// date reads as empty.
		return preference.getString("banner_" + bannerSN, "");
	}

	public void setNotShowDateForBanner(int bannerSN, String sDate) {
		getEditor().putString("banner_" + bannerSN, sDate).commit();
	}

	public String getNotShowDateForShowToday(int show) {
		return preference.getString("showtoday_" + show, "");
	}

	public void setNotShowDateForShowToday(int show, String sDate) {
		getEditor().putString("showtoday_" + show, sDate).commit();
	}

	public String getUUID() {
		// Holding the class lock while checking and creating keeps two callers of this method from
		// each storing a different new uuid.
		synchronized (NXToyCommonPreferenceController.class) {
			String uuid = preference.getString("uuid", "");
			if (!NXStringUtil.isNotNull(uuid)) {
				ToyLog.d("UUID not exist. get uuid from storage.");

				uuid = UUID.randomUUID().toString();
				ToyLog.d("MakeUUID : " + uuid);

				setUUID(uuid);
			}
			return uuid;
		}
	}

	public void setUUID(String uuid) {
		getEditor().putString("uuid", uuid).commit();
	}

	public String getUUID2() {
		return preference.getString("uuid2", "");
	}

	public void setUUID2(String uuid2) {
		getEditor().putString("uuid2", uuid2).commit();
	}

	public int getPushAgree() {
		return preference.getInt("pushAgree", 0);
	}

	public void setPushAgree(int pushAgree) {
		getEditor().putInt("pushAgree", pushAgree).commit();
	}

	public String getServiceTitle() {
		return preference.getString("serviceTitle", "");
	}

	public void setServiceTitle(String serviceTitle) {
		getEditor().putString("serviceTitle", serviceTitle).commit();
	}

	public String getLoginUIType() {
		return preference.getString("loginUIType", "");
	}

	public void setLoginUIType(String loginUIType) {
		getEditor().putString("loginUIType", loginUIType).commit();
	}

	public int getNxkATL() {
		// Returns -1 both when nothing is stored and when setNxkATL was given an empty value.
		return preference.getInt("nxkATL", -1);
	}

	public void setNxkATL(String nxkATL) {
		if (NXStringUtil.isNotNull(nxkATL)) {
			// Text such as "12" is stored as the int 12; non-numeric text makes Integer.parseInt
			// throw NumberFormatException, and nothing is written.
			getEditor().putInt("nxkATL", Integer.parseInt(nxkATL)).commit();
		} else {
			getEditor().putInt("nxkATL", -1).commit();
		}
	}

	public String getServiceClientId() {
		String ret = preference.getString("serviceClientId", "");
		return ret;
	}

	public void setServiceClientId(String serviceClientId) {
		// A null id is ignored, leaving any earlier stored value in place.
		if (serviceClientId != null) {
			getEditor().putString("serviceClientId", serviceClientId).commit();
		}
	}

	public String getUseMemberships() {
		return preference.getString("useMemberships", "");
	}

	public void setUseMemberships(String useMemberships) {
		getEditor().putString("useMemberships", useMemberships).commit();
	}

	public String getEndingBanner() {
		return preference.getString("endingBanner", "");
	}

	public void setEndingBanner(String endingbanner) {
		getEditor().putString("endingBanner", endingbanner).commit();
	}

	public String getAdditionalTermsAgree() {
		return preference.getString("additionalTermsAgree", "");
	}

	public void setAdditionalTermsAgree(String additionalTermsAgree) {
		getEditor().putString("additionalTermsAgree", additionalTermsAgree).commit();
	}

	public void setBasePlate(String locale, String basePlate) {
		getEditor().putString("basePlate_" + locale, basePlate).commit();
	}

	public String getBasePlate(String locale) {
		return preference.getString("basePlate_" + locale, "");
	}

	public String getInitCountryFlag() {
		return preference.getString("userCountry", "");
	}

	public void setInitCountryFlag(String flag) {
		getEditor().putString("userCountry", flag).commit();
	}

	public long getPhoneNumberSaveTime() {
		return preference.getLong("phoneNumberSaveTime", 0);
	}

	public void setPhoneNumberSaveTime(long date) {
		getEditor().putLong("phoneNumberSaveTime", date).commit();
	}

	public String getAdvertisingId() {
		return preference.getString("advertisingId", "");
	}

	public void setAdvertisingId(String advertisingId) {
		getEditor().putString("advertisingId", advertisingId).commit();
	}

	public boolean getIsDebugMode() {
		return preference.getBoolean("isDebugMode", false);
	}

	public void setIsDebugMode(boolean isDebugMode) {
		getEditor().putBoolean("isDebugMode", isDebugMode).commit();
	}

	public boolean getUseGCID() {
		return preference.getBoolean("useGcid", false);
	}

	public void setUseGCID(boolean isYN) {
		getEditor().putBoolean("useGcid", isYN).commit();
	}

	public String getOptionUseMemberships() {
		// Defaults to the empty JSON array "[]" rather than an empty string, so the value read is
		// always array text.
		return preference.getString("optionUseMemberships", "[]");
	}

	public void setOptionUseMemberships(String useMemberships) {
		getEditor().putString("optionUseMemberships", useMemberships).commit();
	}

	public int getGoogleSignInInsteadOfGcidLogin() {
		return preference.getInt("googleSignInInsteadOfGcidLogin", 0);
	}

	public void setGoogleSignInInsteadOfGcidLogin(int skip) {
		getEditor().putInt("googleSignInInsteadOfGcidLogin", skip).commit();
	}

	public int getUseNgsm() {
		return preference.getInt("useNgsm", 0);
	}

	public void setUseNgsm(int skipNgsm) {
		getEditor().putInt("useNgsm", skipNgsm).commit();
	}

	public void setUseNexonCI(int isCheck) {
		getEditor().putInt("useNexonCI", isCheck).commit();
	}

	public int getUseNexonCI() {
		// default Ci Join 사용함(1)
		return preference.getInt("useNexonCI", 1);
	}

	/**
	 * Parses the optional login type list as a JSON integer array. When that yields null or no
	 * entries, it falls back to parsing useMemberships, and it returns null if that is also unset.
	 * For example, optionUseMemberships "[]" with useMemberships "[1,2]" returns [1, 2].
	 */
	public List<Integer> getDefaultLoginTypeList() {
		List<Integer> useMembershipList = null;
		String optionStrUseMembership = getOptionUseMemberships();
		ToyLog.d("LoginTypeList. optionStrUseMembership : " + optionStrUseMembership);
		// The anonymous TypeToken subclass keeps the generic ArrayList<Integer> type, so the JSON
		// array is read as integers.
		Type type = new TypeToken<ArrayList<Integer>>() {
		}.getType();
		useMembershipList = (List<Integer>) NXJsonUtil.fromObject(optionStrUseMembership, type);
		ToyLog.d("Using Membership List. useMembershipList : " + useMembershipList);

		if (useMembershipList == null || useMembershipList.size() < 1)   // 기본 추가 옵션 로그인 타입이 없을 경우 일반 로그인
		{
			String strUseMemberships = getUseMemberships();
			if (NXStringUtil.isNotNull(strUseMemberships)) {
				useMembershipList = (List<Integer>) NXJsonUtil.fromObject(strUseMemberships, type);
			}
		}
		return useMembershipList;
	}

	public String getPushPolicies() {
		return preference.getString("nxpPushPolicies", "");
	}

	public void setPushPolicies(String pushPolicies) {
		getEditor().putString("nxpPushPolicies", pushPolicies).commit();
	}

	public int getTermsApiVer() {
		return preference.getInt("termsApiVer", 1);
	}

	public void setTermsApiVer(int apiVer) {
		getEditor().putInt("termsApiVer", apiVer).commit();
	}

	public int getPolicyApiVer() {
		return preference.getInt("policyApiVer", 1);
	}

	public void setPolicyApiVer(int apiVer) {
		getEditor().putInt("policyApiVer", apiVer).commit();
	}

	public boolean getHasPhoneNumberFlag(long npsn) {

		// Defaults to true, so an account with no stored flag counts as having a phone number;
		// npsn 42 uses the key hasPhoneNumberFlag42.
		boolean hasPhoneNumber = preference.getBoolean("hasPhoneNumberFlag" + npsn, true);

		return hasPhoneNumber;
	}

	public void setHasPhoneNumberFlag(long npsn, boolean hasPhoneNumber) {
		getEditor().putBoolean("hasPhoneNumberFlag" + npsn, hasPhoneNumber).commit();
	}

	public int getAppVersionCode() {
		return preference.getInt("appVersionCode", -1);
	}

	public void setAppVersionCode(int versionCode) {
		getEditor().putInt("appVersionCode", versionCode).commit();
	}

	public String getAppId() {
		return preference.getString("appId", "");
	}

	public void setAppId(String appId) {
		getEditor().putString("appId", appId).commit();
	}

	public boolean getIsInitializedHasPhoneNumberFlag() {
		return preference.getBoolean("isInitializedHasPhoneNumberFlag", false);
	}

	public void setIsInitializedHasPhoneNumberFlag() {
		getEditor().putBoolean("isInitializedHasPhoneNumberFlag", true).commit();
	}

	public void removeHasPhoneNumberFlag() {
		// Visits every stored entry and removes each key that starts with hasPhoneNumberFlag,
		// using a separate editor and commit for each key.
		Map<String, ?> preferenceAll = preference.getAll();

		for (Map.Entry<String, ?> entry : preferenceAll.entrySet()) {
			String key = entry.getKey();
			if ((key == null || key.isEmpty()) || !key.startsWith("hasPhoneNumberFlag"))
				continue;

			preference.edit().remove(key).commit();
		}
	}

	public String getMNC() {
		return preference.getString("mnc", "0");
	}

	public void setMNC(String mnc) {
		getEditor().putString("mnc", mnc).commit();
	}

	public String getMCC() {
		return preference.getString("mcc", "0");
	}

	public void setMCC(String mcc) {
		getEditor().putString("mcc", mcc).commit();
	}

	public String getOfferwall() {
		return preference.getString("offerwall", "");
	}

	public void setOfferwall(String offerwall) {
		getEditor().putString("offerwall", offerwall).commit();
	}

	public String getGRBRating() {
		return preference.getString("grbRating", "");
	}

	public void setGRBRating(String grbRating) {
		getEditor().putString("grbRating", grbRating).commit();
	}

	public NXToyMaintenanceEnterToyResultInfo getMaintenanceEnterToyResultInfo() {
		// A missing entry is parsed from the empty object text {} instead of from null.
		NXToyMaintenanceEnterToyResultInfo info = NXJsonUtil.fromObject(preference.getString("NXToyMaintenanceEnterToyResultInfo", "{}"), NXToyMaintenanceEnterToyResultInfo.class);
		return info;
	}

	public void setMaintenanceEnterToyResultInfo(NXToyMaintenanceEnterToyResultInfo info) {
		getEditor().putString("NXToyMaintenanceEnterToyResultInfo", NXJsonUtil.toJsonString(info)).commit();
	}

	public void removeMaintenanceEnterToyResultInfo() {
		getEditor().remove("NXToyMaintenanceEnterToyResultInfo").commit();
	}

	public boolean useTPA() {
		// Defaults to true, unlike the boolean feature flags around it, which default to false.
		return preference.getBoolean("useTPA", true);
	}

	public void setUseTPA(boolean useTPA) {
		getEditor().putBoolean("useTPA", useTPA).commit();
	}

	public boolean getUseGbKrpc() {
		return preference.getBoolean("useGbKrpc", false);
	}

	public void setUseGbKrpc(boolean useGbKrpc) {
		getEditor().putBoolean("useGbKrpc", useGbKrpc).commit();
	}

	public boolean getUseGbArena() {
		return preference.getBoolean("useGbArena", false);
	}

	public void setUseGbArena(boolean useGbArena) {
		getEditor().putBoolean("useGbArena", useGbArena).commit();
	}

	/**
	 * True only when the flag is set and the resolved login type list contains the NXCom login
	 * type value; a null list yields false.
	 */
	public boolean isAvailableGbKrpcEnvironment() {
		boolean useGbKrpc = getUseGbKrpc();
		List<Integer> useMembershipList = getDefaultLoginTypeList();

		return useGbKrpc && useMembershipList != null && useMembershipList.contains(NXToyLoginType.LoginTypeNXCom.getValue());
	}

	/**
	 * Same check as the Krpc variant, but against the Arena flag and the NXArena login type value.
	 */
	public boolean isAvailableGbArenaEnvironment() {
		boolean useGbArena = getUseGbArena();
		List<Integer> useMembershipList = getDefaultLoginTypeList();

		return useGbArena && useMembershipList != null && useMembershipList.contains(NXToyLoginType.LoginTypeNXArena.getValue());
	}

	public String getCarrierName() {
		return preference.getString("carrierName", "");
	}

	public void setCarrierName(String carrierName) {
		getEditor().putString("carrierName", carrierName).commit();
	}

	public boolean isFirstTimeAskingPermission(String permission) {
		// Having no stored set at all means no permission has been requested yet.
		Set<String> requestedPermissions = preference.getStringSet("requestedPermissions", null);
		return requestedPermissions == null || !requestedPermissions.contains(permission);
	}

	public void saveRequestedPermissions(String[] permissions) {
		// Copies the stored set before adding, so the instance returned by getStringSet is left
		// unchanged; new permissions merge with earlier ones.
		Set<String> requestedPermissions = new HashSet<>(preference.getStringSet("requestedPermissions", new HashSet<String>()));
		requestedPermissions.addAll(Arrays.asList(permissions));
		getEditor().putStringSet("requestedPermissions", requestedPermissions).commit();
	}

	public void setUseBanDialog(boolean useBanDialog) {
		getEditor().putBoolean("useBanDialog", useBanDialog).commit();
	}

	public boolean useBanDialog() {
		return preference.getBoolean("useBanDialog", false);
	}

	@Override
	@NonNull
	public String toString() {
		Map<String, Object> commonPreferenceInfo = new LinkedHashMap<>();
		commonPreferenceInfo.put("androidID", androidID);
		commonPreferenceInfo.put("deviceModel", deviceModel);
		commonPreferenceInfo.put("os", os);

		// Once initialized, dumps every stored key as JSON; before initialize, it reports only the
		// in-memory androidID, deviceModel and os.
		return (preference != null && preference.getAll() != null)
				? NXJsonUtil.toJsonString(preference.getAll())
				: NXJsonUtil.toJsonString(commonPreferenceInfo);
	}

	/**
	 * Exposes the underlying preference file directly; it is null before initialize.
	 */
	public SharedPreferences getPreference() {
		return preference;
	}
}
