/*
 * Holds process-wide values stamped into every NxLog header in a single enum instance: device and
 * app details, identifiers, the session log key, the sequence counter, a time base, and the user
 * and game client maps. initialize sets the per-run values, resets the sequence counter and reads
 * an optional resource user identifier. loadSystemInfo copies device and app fields from
 * NxSystemInfo, and loadADID fetches the advertising id. NxLogCreator then reads all of these
 * through getters. getCurrentTime combines a base time kept in NxDatabase for the current log key
 * with the elapsed time since SDK start. Two static sets record which funnel names and once-only
 * types have already been seen.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * NxLog에 추가하기 위한 information 저장
 */
enum NxLogInfo {
    /**
     * The only instance; all state below is shared by every caller.
     */
    INSTANCE;

    public static NxLogInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Replaced with a new object on each midForDevice call.
     */
    private NxSharedPreference sharedPreference;

    //<editor-fold desc="NXLOG_KEY">
    //header log key
    public static final String KEY_LOG_TYPE = "type";
    public static final String KEY_SEQUENCE_NO = "sequenceno";
    public static final String KEY_SESSION_ID = "sessionid";
    public static final String KEY_CREATE_DATE = "createdate";
    public static final String KEY_TIME_SYNC = "timesync";
    public static final String KEY_CLIENT_IP_ADDRESS = "ipaddress";
    public static final String KEY_CURRENT_STEP = "currentstep";
    public static final String KEY_UUID2 = "uuid2";
    public static final String KEY_ADID = "adid";
    public static final String KEY_VERSION = "version";
    public static final String KEY_APPVERSION = "appversion";
    public static final String KEY_APPVERSIONCODE = "appversioncode";
    public static final String KEY_OSNAME = "osname";
    public static final String KEY_OSPLATFORM = "osplatform";
    public static final String KEY_DEVICENAME = "devicename";
    public static final String KEY_TOY_VERSION = "toyVersion";
    public static final String KEY_COUNTRYNAME = "countryname";
    public static final String KEY_APPLOCALE = "applocale";
    public static final String KEY_APPID = "appid";
    public static final String KEY_CARRIERNAME = "carriername";
    public static final String KEY_UUID = "uuid";

    //gameclient data
    public static final String KEY_MID = "mid";

    //user data
    public static final String KEY_ACCOUNTNO = "accountno";
    public static final String KEY_NPSN = "npsn";
    public static final String KEY_NEXONSN = "nexonsn";
    public static final String KEY_UMK = "umk";
    public static final String KEY_TPATYPE = "tpatype";
    public static final String KEY_ACCOUNTTYPE = "accounttype";

    public static final String KEY_FUNNEL_INFO = "funnelinfo";
    public static final String KEY_FUNNEL_STAGE_NAME = "funnelstagename";
    public static final String KEY_SERVICE_ID = "serviceid";
    public static final String KEY_STAGE_CODE = "stage";
    //</editor-fold>
    public static final String KEY_PREV_STAGE_CODE = "prevStage";


    //<editor-fold desc="VALUE_KEY">
    //NXLOG Value
    public static final String VALUE_NXLOG_VERSION = "1.0.0";
    public static final int VALUE_EXECUTION_STAGE = 4;

    /**
     * Both strings are written into headers and later located by exact text in
     * NxLogCreator.fillInLogContents, so changing either value changes what that method searches
     * for.
     */
    public static final String VALUE_DEFAULT_CREATE_DATE = "YYYY-MM-DDTHH:MM:SS.SSSZ";
    public static final String VALUE_DEFAULT_TYPE = "log";
    public static final String VALUE_DEFAULT_TIME_SYNC = "XXXXX";

    //유효하지 않은 stage 값
    public static final int VALUE_STAGE_INVALID_CODE = -9999;
    public static final String ONLYONCE_PRE_TAG = "OncePerKeyLog_";

    //feature key
    public static final String KEY_MOBILE_FUNNEL_TYPE = "Mobile_Funnel";
    public static final String KEY_STABILITY_TYPE = "stability";
    public static final String KEY_INITIALIZE_TYPE = "initialize";
    public static final String KEY_NULL_TYPE = "null_type";

    public static final String KEY_DEV_LOG_TYPE = "NXLog_DevLog";
    public static final String KEY_COMMENT = "comment";
    public static final String KEY_DEV_LEVEL = "level";
    public static final String KEY_DEV_MESSAGE = "message";

    //Extra value key
    public static final String KEY_ERROR_CODE = "errorCode";

    public static final String KEY_LOG_SERVER = "logServer";
    public static final String KEY_EXTERNAL_PERIOD = "external_period";
    public static final String KEY_EXTERNAL_TIMEUNIT = "external_timeunit";

    public static final String KEY_CREATE_UP_TIME = "createUpTime";

    public static final String VALUE_NEXON_ANALYTICS_SDK_VERSION = "2.2.4.0";
    //</editor-fold>

    //게임진행 index는 데이터 만들때 필요한 incremental 값으로 어플리케이션 실행시, 값이 초기화 된다.
    private AtomicLong sequenceNo = null;
    //기기 OSName
    private String osName;

    private String osPlatform;
    private String deviceName;
    //Apk 버전 코드
    private long appVersionCode;
    private String appVersion;
    //App의 id
    private String appId;
    //DB에 저장된 현재의 Log 키
    private long currentLogKey;
    //디바이스의 mid
    private String mid;
    //디바이스의 uuid2 (system information)
    private String uuid2;

    private String resourceUserIdentifier;
    private String toyVersion;
    //로컬 Ip 주소
    private String clientIPAddress;
    //전달 받은 userInfo 파라미터
    private Map<String, Object> userInfo;
    //전달 받은 gameClientInfo 파라미터
    private Map<String, Object> gameClientInfo;
    //시스템 부팅이후 ~ SDK 초기화 까지 플레이시간(UpTime)
    private long initUpTime;
    //전달 받은 Stage값 저장
    private int prevStage = -3;
    //Nxlog를 전송할 서버의 도메인 주소
    private String logServer;
    private int devLogLevel = 99999;
    /**
     * Passed to NxUtils.convertToTimeString and written into the log as true or false.
     */
    private boolean timeSync;
    /**
     * Zero means not yet known; getCurrentTime then loads it from the database for the current log
     * key and caches it.
     */
    private long baseTime;

    //비-게임실행 시간을 포함한 SystemUpTime Value
    public long getTargetUpTimeInSdk(long targetUpTime) {
        // Subtracts the uptime recorded at SDK start. For example, a target of 8000 with an init
        // uptime of 5000 gives 3000.
        return targetUpTime - getInitUpTime();
    }

    /**
     * Returns 0 until a non-zero base time exists, either cached or stored in the database under
     * currentLogKey. A database error stops NxLogManager, records the exception and also returns
     * 0. Callers must treat 0 as "time unknown".
     */
    public long getCurrentTime() {
        if (getBaseTime() == 0) {
            try {
                NxDatabase db = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
                long baseTimeFromDb = db.getBaseTime(currentLogKey);

                //DB의 baseTime이 아직 0이면 시간을 계산하지 않음
                if (baseTimeFromDb == 0) {
                    return 0;
                }
                // Cached so that later calls skip the database read until setBaseTime(0) clears
                // it.
                setBaseTime(baseTimeFromDb);
            } catch (NxDatabaseException e) {
                NxLogManager.getInstance().stop();
                NxExceptionManager manager = new NxExceptionManager();
                manager.writeException(e);
                return 0;
            }
        }

        // For example, a base time of 1000000 with 3000 of SDK play time gives 1003000.
        return getBaseTime() + getSdkPlayTime();
    }

    public long getSdkPlayTime(){
        // elapsedRealtime keeps counting during deep sleep, so the result includes time the device
        // was asleep after SDK start.
        return getTargetUpTimeInSdk(SystemClock.elapsedRealtime());
    }

    public String loadCarrierName(Context context) {
        // The context must supply a TelephonyManager.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        String simOperator = telephonyManager.getSimOperator();
        // A device with no SIM operator reports an empty carrier even when a network operator name
        // is visible.
        if(simOperator == null || simOperator.isEmpty()) {
            carrierName="";
        }
        //carrier is valid only when subscriber has a sim-card
        NxLogcat.i("This phone Carrier name : "+ carrierName+ ", sim : "+simOperator);
        return carrierName;
    }


    /**
     * HashSet은 동일한 Key가 있을경우 저장하지 않으므로, return 값으로 최초 등록 여부를 확인하여 사용할 수 있음
     */
    private static Set<String> onceTypeContainer = new HashSet<>();
    /**
     * Static and never cleared by initialize, so a name or type counts as seen once for the rest
     * of the process.
     */
    private static Set<String> funnelNameContainer = new HashSet<>();

    private NxLogInfo() {

    }

    //최초 한번만 셋팅되는 값들을 초기화
    public void initialize(Context context, Map<String, Object> bodyMap) {
        // bodyMap must be non-null, and its mid entry must be a String or null. A mid already
        // stored in preferences takes priority over the one passed in.
        String mid = midForDevice(context, (String) bodyMap.get(NxLogInfo.KEY_MID));

        //저장된 Mid로 변경 필요
        bodyMap.put(NxLogInfo.KEY_MID, mid);
        this.mid = mid;
        this.gameClientInfo = bodyMap;
        uuid2 = NxUtils.loadMachineId(context);
        clientIPAddress = NxUtils.getLocalIpV4Address();
        // User info is cleared on each initialize; setExtraUserInfo returns false until
        // setUserInfo installs a map again.
        userInfo = null;
        appId = context.getApplicationContext().getPackageName();

        carrierName = loadCarrierName(context);

        // An existing counter is reused and reset rather than replaced, so the first getSequenceNo
        // after initialize returns 1.
        if (sequenceNo == null) {
            sequenceNo = new AtomicLong(0);
        }
        sequenceNo.set(0);

        // The result is ignored. If the identifier file is missing, resourceUserIdentifier keeps
        // any earlier value.
        loadResourceUserIdentifier();
    }

    //디바이스의 adid (Google Ad id)
    private String adid = "NotLoaded";

    /**
     * Any exception is caught and logged, and the previous adid is returned, which is "NotLoaded"
     * if no load has ever succeeded.
     */
    public String loadADID(Context context) {
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adid = adInfo.getId();
        } catch (Exception e) {
            NxLogcat.e("loadADID Exception : " + e.getMessage());
        }
        return adid;
    }


    /* resources 파일에 적힌 경로의 파일에서 resourceUserIdentifier를 읽어옴 */
    public boolean loadResourceUserIdentifier() {
        // Reads a path from the first line of <external files dir>/resources, then reads the
        // identifier from the first line of the file at that path. Returns false when the
        // directory is unavailable, the resources file is missing or empty, or reading fails.
        NxContextManager contextManager = NxContextManager.getInstance();
        Context applicationContext = contextManager.getContext();

        String path = null;
        File resourcesFile;
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the
            // NullPointerException this causes is caught below and reported as false.
            path = applicationContext.getExternalFilesDir(null).getCanonicalPath() + "/resources";
            resourcesFile = new File(path);
        } catch (NullPointerException e) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), path : " + path + ", error : " + e.toString());
            return false;
        } catch (IOException e) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + e.toString());
            return false;
        }

        if (!resourcesFile.exists()) {
            NxLogcat.i("Resource identifier file is not exist!");
            return false;
        }

        String fileUrl = null;

        BufferedReader resourceFileReader = null;
        BufferedReader fileUrlStrReader = null;
        try {
            resourceFileReader = new BufferedReader(new FileReader(resourcesFile));
            fileUrl = resourceFileReader.readLine();
            if (fileUrl == null) {
                return false;
            }

            File file = new File(fileUrl);
            // A missing target file counts as success but leaves the identifier unchanged.
            if (!file.exists()) {
                return true;
            }

            fileUrlStrReader = new BufferedReader(new FileReader(file));
            // Only the first line is used. An empty target file sets the identifier to null, and
            // the header then omits uuid.
            resourceUserIdentifier = fileUrlStrReader.readLine();
        } catch (FileNotFoundException e) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + e.toString());
            return false;
        } catch (IOException e) {
            NxLogcat.e("NxLogInfo.loadResourceUserIdentifier(), " + e.toString());
            return false;
        } finally {
            // Both readers are passed to NxUtils.close whichever path is taken, including the
            // early returns inside the try.
            NxUtils.close(resourceFileReader);
            NxUtils.close(fileUrlStrReader);
        }

        return true;
    }


    //기기별 구분을 위한 MID저장
    public String midForDevice(Context context, String mid) {
        // Returns the mid stored in preferences when there is one. Otherwise it stores and returns
        // the game's mid or, if that is null, a newly generated UUID. For example, a first run
        // with mid "abc" stores "abc", and later runs return "abc" whatever mid is passed.
        sharedPreference = new NxSharedPreference();

        String uuidLoadedMid = sharedPreference.getUuidInNxPreference(context);
        //게임에서 가져온 uuid를 생성하여 고유 id를 만들어줌
        //"mid"가 preference에 등록되어있지 않는 경우 새로 등록

        if (uuidLoadedMid.equals("isNotExist")) {
            String settingMid;
            if (mid != null) {
                NxLogcat.d("UUID is not exist In preference!");
                settingMid = mid;
            } else {
                settingMid = NxUtils.generateUUID();
            }
            sharedPreference.setDataInNxPreference(context, NxLogInfo.KEY_MID, settingMid);
            uuidLoadedMid = settingMid;
        }
        return uuidLoadedMid;
    }

    public void loadSystemInfo() {
        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        deviceName = systemInfo.getDeviceName();
        osName = systemInfo.getOsName();
        // Always the fixed value "Mobile", independent of NxSystemInfo.
        osPlatform = "Mobile";
        appVersionCode = systemInfo.getVersionCode();
        appVersion = systemInfo.getVersionName();
    }




    //userInfo에 추가 정보를 기록
    public boolean setExtraUserInfo(String key, String value) {
        // Only adds to a user map already set by setUserInfo. That map is changed in place, so the
        // caller's map sees the new entry.
        if (NxUtils.isNullOrEmpty(userInfo)) {
            return false;
        }
        userInfo.put(key, value);
        return true;
    }

    /**
     * Returns false for a null or empty list, and true otherwise, even when every name was already
     * registered.
     */
    public static boolean setFunnelNames(List<String> funnelNames) {
        if (funnelNames == null || funnelNames.isEmpty()) {
            return false;
        }
        for (String funnelName : funnelNames) {
            checkAndSetFunnelName(funnelName);
        }
        return true;
    }

    //동일한 키가 존재하지 않을 경우, true 반환.
    public static boolean checkAndSetFunnelName(String funnelName) {
        //HashSet의 add return값이 true인 경우만 리스트 캐싱
        return funnelNameContainer.add(funnelName);
    }

    /**
     * True only on the first call for a given type in this process; repeated calls return false.
     */
    public static boolean checkAndSetOnlyOnceType(String type) {
        //HashSet의 add return값이 true인 경우만 리스트 캐싱
        return onceTypeContainer.add(type);
    }


    public void setPrevStage(int prevStage) {
        this.prevStage = prevStage;
    }

    public int getPrevStage() {
        return prevStage;
    }


    public long getSequenceNo() {
        // Increments before returning, so after initialize the calls return 1, 2, 3 and so on.
        // initialize or setSequenceNo must run first, since the counter starts as null.
        return sequenceNo.incrementAndGet();
    }

    public String getToyVersion() {
        return toyVersion;
    }

    public void setToyVersion(String ver) {
        this.toyVersion = ver;
    }

    public String getAdid() {
        return adid;
    }

    public String getMid() {
        return mid;
    }

    public String getUuid2() {
        return uuid2;
    }

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }

    public long getCurrentLogKey() {
        return currentLogKey;
    }

    /**
     * Used both for the header session id and as the key for the database base-time lookup.
     */
    public void setCurrentLogKey(long currentLogKey) {
        this.currentLogKey = currentLogKey;
    }

    public Map<String, Object> getGameClientInfo() {
        return gameClientInfo;
    }

    public void setInitUpTime(long initUpTime) {
        this.initUpTime = initUpTime;
    }

    public long getInitUpTime() {
        return initUpTime;
    }

    public void setIpAdress(String ipAdress) {
        this.clientIPAddress = ipAdress;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getAppVersionCode() {
        return appVersionCode;
    }

    public String getOsName() {
        return osName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getOsPlatform() {
        return osPlatform;
    }

    public String getLogServer() {
        return logServer;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }

    public void setUuid2(String uuid2) {
        this.uuid2 = uuid2;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setClientIPAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }

    /**
     * Installs the given counter object; a later initialize resets that same object to 0.
     */
    public void setSequenceNo(AtomicLong sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAppVersionCode(long appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGameClientInfo(Map<String, Object> gameClientInfo) {
        this.gameClientInfo = gameClientInfo;
    }

    public int getDevLogLevel() {
        return devLogLevel;
    }

    public void setDevLogLevel(int devLogLevel) {
        this.devLogLevel = devLogLevel;
    }

    public long getBaseTime() {
        return baseTime;
    }

    /**
     * Setting 0 makes the next getCurrentTime reload the base time from the database.
     */
    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    public boolean isTimeSync() {
        return timeSync;
    }

    public void setTimeSync(boolean timeSync) {
        this.timeSync = timeSync;
    }

    public String getResourceUserIdentifier() {
        return resourceUserIdentifier;
    }

    public void setResourceUserIdentifier(String resourceUserIdentifier) {
        this.resourceUserIdentifier = resourceUserIdentifier;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    /**
     * Set by initialize through loadCarrierName; empty when the device has no SIM operator.
     */
    private String carrierName;

}
