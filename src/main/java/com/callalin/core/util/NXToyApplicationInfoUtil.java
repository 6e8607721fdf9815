package com.callalin.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.callalin.core.toylog.ToyLog;

/**
 * <p>
 * {@link android.content.pm.PackageManager#getApplicationInfo(String, int)} 메소드를 수행하여 AndroidManifest.xml의 meta-data에 저장된
 * 정보를 조회하는 여러 method들을 제공한다.
 * </p>
 */
public class NXToyApplicationInfoUtil {

    /** The constant INDEX_OF_CLIENT_ID. */
    public final static int INDEX_OF_CLIENT_ID = 1;

    /** The constant INDEX_OF_GAME_ID. */
    public final static int INDEX_OF_GAME_ID = 2;

    /** The constant INDEX_OF_SERVICE_ID. */
    public final static int INDEX_OF_SERVICE_ID = 0;

    /**
     * Toy Service key.
     */
    private final static String TOY_SERVICE_KEY = "com.callalin.platform.ServiceKey";

    /**
     * The Index of analytics service id.
     */
    private final static int INDEX_OF_ANALYTICS_SERVICE_ID = 3;

    /**
     * Gets service key.
     *
     * @param context the context
     * @return the service key
     */
    public static String getServiceKey(Context context) {

        return getApplicationInfo(context).metaData.getString(TOY_SERVICE_KEY, "");
    }

    /**
     * <p>
     * AndroidManifest.xml meta-data 'com.callalin.platform.ServiceKey' 혹은 'NPAServiceID' 값에서 serviceID를 조회한다.
     * </p>
     *
     * @param context the context
     * @return 'com.callalin.platform.ServiceKey' 에서 추출된 serviceID, 없으면 'NPAServiceID' 에서 "NPA_" 를 제거한 값.
     */
    public static String getServiceID(Context context) {

        String manifestServiceKey = getServiceKey(context);
        String manifestServiceID = getApplicationInfo(context).metaData.getString("NPAServiceID");

        if (NXStringUtil.isNull(manifestServiceKey) && NXStringUtil.isNull(manifestServiceID)) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' or 'NPAServiceID' meta-data in AndroidManifest.xml. com.callalin.platform.ServiceKey format ex) 2003.NDg1MaY5dDUz.toy , NPAServiceID format ex) NPA_1003");
        } else if (!NXStringUtil.isNull(manifestServiceKey)) {
            return getValueOfServiceKeyAtIndex(manifestServiceKey, INDEX_OF_SERVICE_ID);
        } else {
            return manifestServiceID.replace("NPA_", "");
        }
    }

    /**
     * <p>
     * AndroidManifest.xml meta-data 'com.callalin.platform.ServiceKey' 값에서 clientID값을 반환한다.
     * </p>
     *
     * @param context the context
     * @return AndroidManifest.xml meta-data 'com.callalin.platform.ServiceKey' 에서 추출된 ClientID값.
     */
    public static String getClientID(Context context) {
        String manifestServiceKey = getServiceKey(context);
        String clientID;

        if (NXStringUtil.isNull(manifestServiceKey)) {
            clientID = "";
            ToyLog.d("ClientID of ServiceKey not included");
        } else {
            clientID = getValueOfServiceKeyAtIndex(manifestServiceKey, INDEX_OF_CLIENT_ID);
        }

        return clientID;
    }

    /**
     * <p>
     * AndroidManifest.xml meta-data 'com.callalin.platform.ServiceKey' 값에서 gameID값을 반환한다.
     * </p>
     *
     * @param context the context
     * @return AndroidManifest.xml meta-data 'com.callalin.platform.ServiceKey' 에서 추출된 gameID값.
     */
    public static String getGameID(Context context) {
        String manifestServiceKey = getServiceKey(context);
        String gameID;

        if (NXStringUtil.isNull(manifestServiceKey)) {
            gameID = "";
            ToyLog.d("GameID of ServiceKey not included");
        } else {
            gameID = getValueOfServiceKeyAtIndex(manifestServiceKey, INDEX_OF_GAME_ID);
        }

        return gameID;
    }

    /**
     * <p>
     * AndroidManifest.xml meta-data com.callalin.platform.AnalyticsServiceID' 값 혹은 serviceKey 에서 추출한 값을 조회한다.
     * </p>
     *
     * @param context the context
     * @return AndroidManifest.xml meta-data 'com.callalin.platform.AnalyticsServiceID' 값.
     */
    public static String getAnalyticsServiceID(Context context) {
        String analyticsServiceID = String.valueOf(getApplicationInfo(context).metaData.get("com.callalin.platform.AnalyticsServiceID"));

        if ("null".equals(analyticsServiceID)) {
            ToyLog.d("Meta-data 'com.callalin.platform.AnalyticsServiceID' is not included in AndroidManifest.xml");
            analyticsServiceID = null;
        }

        if (!NXStringUtil.isNull(analyticsServiceID)) {
            return analyticsServiceID;
        }

        String manifestServiceKey = getServiceKey(context);
        if (!NXStringUtil.isNull(manifestServiceKey)) {
            String[] keyList = manifestServiceKey.split("\\.");

            if (keyList.length < 4) {
                ToyLog.d("AnalyticsID not included in ServiceKey.");
                return "";
            } else {
                analyticsServiceID = keyList[INDEX_OF_ANALYTICS_SERVICE_ID];

                if (NXStringUtil.isNull(analyticsServiceID)) {
                    ToyLog.d("AnalyticsID not included in ServiceKey.");
                    return "";
                }

                if (!NXStringUtil.isNumeric(analyticsServiceID)) {
                    ToyLog.d("AnalyticsID is not numeric");
                    return "";
                }
            }
        } else {
            ToyLog.d("ServiceKey not included");
            return "";
        }

        if (NXStringUtil.isNull(analyticsServiceID)) {
            ToyLog.d("Meta-data 'com.callalin.platform.AnalyticsServiceID' is empty.");
            return "";
        }

        return analyticsServiceID;
    }

    /**
     * <p>
     * AndroidManifest.xml meta-data com.callalin.platform.AnalyticsRegionHost' 값 조회한다.
     * </p>
     *
     * @param context the context
     * @return AndroidManifest.xml meta-data 'com.callalin.platform.AnalyticsRegionHost' 값.
     */
    public static String getAnalyticsRegionHost(Context context) {
        String analyticsRegionHost = getApplicationInfo(context).metaData.getString("com.callalin.platform.AnalyticsRegionHost");

        if (NXStringUtil.isNull(analyticsRegionHost)) {
            ToyLog.d("Analytics region host not included");
            return null;
        }
        return analyticsRegionHost;
    }

    /**
     * <b>{@code snsConnectWithGuest} </b>
     * 메타 데이터를 확인하여 "enable" 로 설정되어 있다면 true 반환.
     *
     * @param context the context
     */
    public static boolean canSnsConnectWithGuest(Context context) {
        String useGuestLoginAlert = getApplicationInfo(context).metaData.getString("snsConnectWithGuest", "");
        return ("enable".equals(useGuestLoginAlert));
    }

    /**
     * <p>
     * Push 버전을 반환한다.
     * </p>
     *
     * @param context the context
     * @return Push version. ( Default 1 )
     */
    public static int getPushVersion(Context context) {
        Object pushVersionObject = getApplicationInfo(context).metaData.get("com.callalin.platform.push.version");
        int pushVersion = 1;
        if (pushVersionObject instanceof String) {
            String versionStr = (String) pushVersionObject;
            try {
                pushVersion = Integer.valueOf(versionStr);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Check the 'com.callalin.platform.push.version' meta-data in AndroidManifest.xml. Value must be Number format. ex) 1 or 2");
            }
        } else if (pushVersionObject instanceof Number) {
            Number number = (Number) pushVersionObject;
            pushVersion = number.intValue();
        }
        return pushVersion;
    }

    /**
     * AndroidManifest.xml meta-data "NPAccountGuestLoginAlert" 값, 값이 없는 경우 false 반환.
     *
     * @param context the context
     * @return AndroidManifest.xml meta-data "NPAccountGuestLoginAlert" (boolean value)
     */
    public static boolean useGuestLoginAlert(Context context) {
        return getApplicationInfo(context).metaData.getBoolean("NPAccountGuestLoginAlert", false);
    }

    /**
     * Gets {@code Google} webclientId 값. meta-data 를 확인하여 반환한다.
     *
     * @param context the context
     * @return google webClientId 값
     */
    public static String getGoogleWebClientId(Context context) {
        return getApplicationInfo(context).metaData.getString("com.google.oauth.server_web_client_id", "");
    }

    /**
     * Gets {@code Google} app id 값. meta-data 를 확인하여 반환한다.
     *
     * @param context the context
     * @return google app id 값
     */
    public static String getGoogleGameAppId(Context context) {
        return getApplicationInfo(context).metaData.getString("com.google.android.gms.games.APP_ID", "");
    }

    /**
     * <p>
     * AndroidManifest.xml 값을 읽는 함수.
     * PackageManager 의 {@link PackageManager#getApplicationInfo(String, int)} 메소드를 수행한다.
     * </p>
     *
     * @param context the context
     * @return ApplicationInfo 반환.
     */
    private static ApplicationInfo getApplicationInfo(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                appInfo.metaData = new Bundle();
            }
            return appInfo;
        } catch (Exception e) {
            throw new IllegalArgumentException("Package not found. exception : " + e.toString());
        }
    }

    public static String getValueOfServiceKeyAtIndex(String manifestServiceKey, int index) {
        String[] keyList = manifestServiceKey.split("\\.");
        if (keyList.length < 3) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
        } else if (NXStringUtil.isNull(keyList[index])) {
            throw new IllegalArgumentException("Check the 'com.callalin.platform.ServiceKey' meta-data in AndroidManifest.xml. format ex) 2003.NDg1MaY5dDUz.toy");
        } else {
            return keyList[index];
        }
    }
}
