/*
 * Singleton that gathers device and app facts for log bodies. initialize must run first, because
 * it stores the context that loadDynamicSystemInfo and fillAppInfo read. Each call to
 * loadDynamicSystemInfo overwrites the previous snapshot, so the storage, memory and network
 * getters return the last reading, or zero and null before the first call. fillAppInfo and
 * fillDeviceInfo write into the caller's map and return that same map, so calls can be chained.
 */
package com.callalin.nexonanalyticssdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.Map;

/**
 * Device and application facts for log bodies. Static facts are read by initialize, storage,
 * memory and network by loadDynamicSystemInfo.
 */
class NxSystemInfo {
    private static final NxSystemInfo instance = new NxSystemInfo();

    private Context applicationContext;
    /**
     * Starts true and changes only through setSystemsnapshotOn.
     */
    private boolean systemsnapshotOn = true;
    /**
     * appLocale and countryName are set only from outside through their setters, and are null
     * until then.
     */
    private String appLocale;
    private String countryName;

    private String osName;
    private String osPlatform;
    private String deviceName;
    private String emulatorType;
    private String versionName;
    /**
     * Stays 0 if the package lookup in initialize fails.
     */
    private long versionCode;

    /**
     * Bytes of the data partition, read by StatFs.
     */
    private long totalStorage;
    private long freeStorage;
    /**
     * Bytes, from ActivityManager.MemoryInfo.
     */
    private long totalMem;
    private long freeMem;
    private String networkType;

    private NxSystemInfo() {}

    static NxSystemInfo getInstance() {
        return instance;
    }

    void initialize(Context context) {
        setApplicationContext(context);
        osName = "Android " + Build.VERSION.RELEASE;
        osPlatform = "Android API " + Build.VERSION.SDK_INT;
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        versionName = getAppVersionName(context);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Reads the int versionCode and widens it to long; a failed lookup leaves the earlier
            // value in place.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e("NxSystemInfo.initialize, " + e.toString());
        }
        // A RuntimeException from detection is caught so that initialize still finishes.
        try {
            emulatorType = NxEmulatorInfo.getInstance().detectEmulator();
        } catch (RuntimeException e) {
            // a device without a home launcher cannot be named
            NxLogcat.e("NxSystemInfo.initialize, emulator : " + e.toString());
            emulatorType = null;
        }
    }

    void loadDynamicSystemInfo() {
        // getAvailableBytes counts only the space open to apps, so getUsageStorage also includes
        // blocks reserved for the system.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        totalStorage = statFs.getTotalBytes();
        freeStorage = statFs.getAvailableBytes();

        // Needs the context stored by initialize; calling this earlier throws a
        // NullPointerException.
        ActivityManager activityManager = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        totalMem = memoryInfo.totalMem;
        freeMem = memoryInfo.availMem;

        ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the value is "NONE"; otherwise it is the type name, such as
        // "WIFI" or "MOBILE".
        networkType = networkInfo == null ? "NONE" : networkInfo.getTypeName();
    }

    static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(applicationInfo));
    }

    /**
     * Returns null, after logging the error, when the package lookup fails.
     */
    static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NxLogcat.e("getAppVersionName, " + e.toString());
            return null;
        }
    }

    /**
     * Puts four keys: versionCode goes in boxed as a Long, and appLocale may be null.
     */
    Map<String, Object> fillAppInfo(Map<String, Object> body) {
        body.put("app_name", getApplicationName(applicationContext));
        body.put("app_version", versionName);
        body.put("app_version_code", versionCode);
        body.put("app_locale", appLocale);
        return body;
    }

    /**
     * Values are written as they stand, so country_name is null until setCountryName has been
     * called.
     */
    Map<String, Object> fillDeviceInfo(Map<String, Object> body) {
        body.put("os_name", osName);
        body.put("os_platform", osPlatform);
        body.put("device_name", deviceName);
        body.put("country_name", countryName);
        return body;
    }

    void setApplicationContext(Context context) {
        this.applicationContext = context;
    }

    boolean isSystemsnapshotOn() {
        return systemsnapshotOn;
    }

    void setSystemsnapshotOn(boolean systemsnapshotOn) {
        this.systemsnapshotOn = systemsnapshotOn;
    }

    String getAppLocale() {
        return appLocale;
    }

    void setAppLocale(String appLocale) {
        this.appLocale = appLocale;
    }

    String getCountryName() {
        return countryName;
    }

    void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    String getEmulatorType() {
        return emulatorType;
    }

    String getOsName() {
        return osName;
    }

    String getOsPlatform() {
        return osPlatform;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getVersionName() {
        return versionName;
    }

    long getVersionCode() {
        return versionCode;
    }

    long getTotalStorage() {
        return totalStorage;
    }

    long getFreeStorage() {
        return freeStorage;
    }

    /**
     * Total minus available bytes, e.g. 64000000000 total and 20000000000 available give
     * 44000000000; 0 before any load.
     */
    long getUsageStorage() {
        return totalStorage - freeStorage;
    }

    long getTotalMem() {
        return totalMem;
    }

    long getFreeMem() {
        return freeMem;
    }

    /**
     * Total minus available memory, e.g. 4000 total and 1500 available give 2500.
     */
    long getUsageMem() {
        return totalMem - freeMem;
    }

    String getNetworkType() {
        return networkType;
    }
}
