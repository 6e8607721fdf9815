/*
 * Gathers device, app and environment facts from Android services, the locale, build fields and
 * the app's manifest meta-data. Meta-data is loaded once into the static appMetaData cache. The
 * store lookup reads that cache to choose between two stores, and openStorePage launches the URI
 * built for the chosen store. Several config and version calls only pass through to
 * PatchFileManager. Several lookups catch failures and return null, -1, "" or a default instead of
 * throwing.
 */
package com.callalin.pub.bar;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.lang.reflect.Method;
import java.util.Locale;

class DeviceUtil {
	enum Store {
		playstore,
		onestore,
	}

	/**
	 * Filled lazily by getMetaDataValue. If the app has no meta-data it stays null, so the lookup
	 * runs again on the next call.
	 */
	static Bundle appMetaData = null;

	/**
	 * Returns level divided by scale, e.g. level 45 with scale 100 gives 0.45. A null intent gives
	 * -1.0. A missing scale defaults to 1 so the division stays defined.
	 */
	static float getBatteryLevel(Intent batteryData) {
		int level = -1;
		if (batteryData != null) {
			level = batteryData.getIntExtra("level", -1);
			int scale = batteryData.getIntExtra("scale", 1);
			return (float) level / (float) scale;
		}
		return (float) level;
	}

	/**
	 * Pure pass-through; the value and any fallback come from PatchFileManager.
	 */
	static int getConfigInt(Context context, String key) {
		return PatchFileManager.getVersionWithFallback(context, key);
	}

	static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * The client call blocks and is rejected on the main thread. That IllegalStateException falls
	 * into the generic catch and yields null, as do a missing ads library, absent Play services
	 * and a repairable error.
	 */
	static String getAdvertisingId(Context context) {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (adInfo != null) {
				return adInfo.getId();
			}
		} catch (NoClassDefFoundError e) {
			Logger.info("Can not find Google Play ads library");
		} catch (GooglePlayServicesNotAvailableException e) {
			Logger.warn("Google Play is not installed on this device");
		} catch (GooglePlayServicesRepairableException e) {
			Logger.warn("there was a recoverable error connecting to Google Play Services");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Loads the meta-data bundle on first use. A missing key logs a warning and returns
	 * defaultValue, and any exception is printed and also returns defaultValue.
	 */
	private static String getMetaDataValue(Context context, String key, String defaultValue) {
		try {
			if (appMetaData == null) {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				appMetaData = ai.metaData;
			}

			if (appMetaData != null) {
				String value = appMetaData.getString(key);
				if (value != null) {
					defaultValue = value;
				} else {
					Logger.warn("Could not find value of " + key + ". instead return default. (" + defaultValue + ")");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return defaultValue;
	}

	/**
	 * Reads a hidden platform property through reflection. Any failure, including an absent class
	 * or method, yields "" instead of throwing.
	 */
	static String getSystemProperty(String key) {
		String sysProperty = "";

		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method getS = systemProperties.getDeclaredMethod("get", String.class);
			sysProperty = (String) getS.invoke(null, key);
		} catch (Exception e) {
		}

		return sysProperty;
	}

	static boolean checkSdkFlag(Context context, int ver, String filepath) {
		// Result comes straight from PatchFileManager.saveVersion.
		return PatchFileManager.saveVersion(context, ver, filepath);
	}

	static int getResourceInt(Context context, String key) {
		return PatchFileManager.getTempVersion(context, key);
	}

	/**
	 * Maps the intent's "status" extra as follows: 2 stays 2, 3 becomes 1, 4 stays 4, 5 becomes 3,
	 * and anything else becomes 0. A null intent gives -1, so callers can tell no data from an
	 * unmapped status.
	 */
	static int getBatteryStatus(Intent batteryData) {
		int status = 0;
		if (batteryData != null) {
			switch (batteryData.getIntExtra("status", 0)) {
				case 2:
					status = 2;
					break;
				case 3:
					status = 1;
					break;
				case 4:
					status = 4;
					break;
				case 5:
					status = 3;
					break;
				default:
					status = 0;
			}
		} else {
			status = -1;
		}

		return status;
	}

	static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	static String getPackageName(Context context) {
		return context.getPackageName();
	}

	static SharedPreferences getPrefs(Context context, String key) {
		// Mode 0 is MODE_PRIVATE.
		return context.getApplicationContext().getSharedPreferences(key, 0);
	}

	static String getDeviceModel() {
		return Build.MODEL;
	}

	static String getVersionName(Context context) {
		PackageInfo pkgInfo = getPackageInfo(context);
		return pkgInfo != null ? pkgInfo.versionName : null;
	}

	/**
	 * -1 marks a failed package lookup, just as getVersionName returns null then.
	 */
	static int getVersionCode(Context context) {
		PackageInfo pkgInfo = getPackageInfo(context);
		return pkgInfo != null ? pkgInfo.versionCode : -1;
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String getMetaDataString(Context context, String key) {
		return getMetaDataValue(context, key, (String) null);
	}

	static String getSdkVersion() {
		return "92";
	}

	static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Returns false without starting anything when no store URI can be built, which happens for
	 * onestore with no appId. NEW_TASK is set because the context may not be an activity.
	 */
	static boolean openStorePage(Context context) {
		Uri uri = getStoreUri(context);
		if (uri != null) {
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(goToMarket);
			return true;
		} else {
			return false;
		}
	}

	static String getAppLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	static String getLaunchActivityName(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
	}

	static String getStoreName(Context context) {
		return getStore(context).toString();
	}

	static long getAvailableMemory(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(memInfo);
		return memInfo.availMem;
	}

	/**
	 * A null receiver reads the sticky battery broadcast once without registering anything, so
	 * nothing needs unregistering.
	 */
	static Intent getBatteryIntent(Context context) {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	static String getSimOperatorName(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
	}

	static String getSimOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	/**
	 * Returns a ConnectivityManager type constant, or -1 when no network is active.
	 */
	static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null ? networkInfo.getType() : -1;
	}

	/**
	 * Clears every entry in "nxpub_dm". apply writes to disk in the background, but reads right
	 * after already see the cleared in-memory state.
	 */
	static void clearDmPrefs(Context context) {
		SharedPreferences prefs = getPrefs(context, "nxpub_dm");
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

	private static Uri getStoreUri(Context context) {
		String uriString = null;
		String appId;
		switch (getStore(context)) {
			case onestore:
				appId = NXPatcher.getConfig().getAppId();
				if (appId != null) {
					uriString = "onestore://common/product/" + appId;
				} else {
					Logger.error("Could not find onestore appId.");
				}
				break;
			default:
				appId = "market://details?id=" + getAppPackageName(context);
				uriString = appId;
		}

		return uriString != null ? Uri.parse(uriString) : null;
	}

	/**
	 * The store key comes from "com.callalin.pub.store" first, then "com.tapjoy.appstore". Matching
	 * ignores case. A missing key or any unrecognised value resolves to playstore.
	 */
	private static Store getStore(Context context) {
		Store store = null;
		String storeKey = getMetaDataString(context, "com.callalin.pub.store");
		if (storeKey == null) {
			storeKey = getMetaDataString(context, "com.tapjoy.appstore");
			if (storeKey != null) {
				Logger.warn("Could not find store key. instead use other sdk\'s store key.");
			}
		}

		// A null key also lands here, so an app with neither meta-data key resolves to playstore
		// without reaching the fallback log below.
		if (storeKey == null || storeKey.equalsIgnoreCase("playstore") || storeKey.equalsIgnoreCase("google") || storeKey.equalsIgnoreCase("googleplaystore")) {
			store = Store.playstore;
		} else if (storeKey.equalsIgnoreCase("onestore") || storeKey.equalsIgnoreCase("one")) {
			store = Store.onestore;
		}

		if (store == null) {
			Logger.info("Could not find proper store value. use the default value (playstore)");
			store = Store.playstore;
		}

		return store;
	}

	/**
	 * Flags 0 request only basic package fields; NameNotFoundException is printed and null
	 * returned.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pkgInfo;
	}
}
