/*
 * Builds one NxLog record as a HashMap. createHeaderLog fills the common header from the NxLogInfo
 * given to the constructor and from NxSystemInfo, and addBodyLog then adds the log type and its
 * payload to that same map. Because the map is only created in createHeaderLog, that call must
 * come before addBodyLog, getLog or toString, and each new call starts a fresh record. The header
 * holds fixed marker strings for the creation date and time sync, which the static
 * fillInLogContents later overwrites in the log's text form. fillSystemLogBody is a separate
 * helper that fills a caller-supplied map with device statistics.
 */
package com.callalin.nexonanalyticssdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * NxLog 데이터를 생성
 */
class NxLogCreator {
    /**
     * Record built by the latest createHeaderLog call; stays null until that method has run.
     */
    private Map<String, Object> log;
    /**
     * Source of the per-device and per-session values; set once in the constructor and read on
     * every createHeaderLog.
     */
    private NxLogInfo logInfo;

    public NxLogCreator(NxLogInfo logInfo) {
        this.logInfo = logInfo;
    }

    /**
     * Each call allocates a new map and replaces the previous record. getSequenceNo increments the
     * shared counter, so every header uses up one sequence number even if the record is never
     * sent.
     */
    public Map<String, Object> createHeaderLog() {
        log = new HashMap<>();
        log.put(NxLogInfo.KEY_SEQUENCE_NO, logInfo.getSequenceNo());
        // Session id is "N" followed by the current log key plus 10000; for example, key 5 gives
        // "N10005". Locale.US keeps the digits ASCII whatever the device locale is.
        log.put(NxLogInfo.KEY_SESSION_ID, String.format(Locale.US, "N%d", logInfo.getCurrentLogKey() + 10000L));
        // Both values go in as fixed marker strings. fillInLogContents finds them by exact text
        // and replaces them once the log has been turned into a string.
        log.put(NxLogInfo.KEY_CREATE_DATE, NxLogInfo.VALUE_DEFAULT_CREATE_DATE);
        log.put(NxLogInfo.KEY_TIME_SYNC, NxLogInfo.VALUE_DEFAULT_TIME_SYNC);
        log.put(NxLogInfo.KEY_CLIENT_IP_ADDRESS, logInfo.getClientIPAddress());
        log.put(NxLogInfo.KEY_CURRENT_STEP, NxLogInfo.VALUE_EXECUTION_STAGE);
        log.put(NxLogInfo.KEY_UUID2, logInfo.getUuid2());
        log.put(NxLogInfo.KEY_ADID, logInfo.getAdid());
        log.put(NxLogInfo.KEY_VERSION, NxLogInfo.VALUE_NXLOG_VERSION);
        log.put(NxLogInfo.KEY_APPVERSION, logInfo.getAppVersion());
        log.put(NxLogInfo.KEY_APPVERSIONCODE, logInfo.getAppVersionCode());
        log.put(NxLogInfo.KEY_OSNAME, logInfo.getOsName());
        log.put(NxLogInfo.KEY_OSPLATFORM, logInfo.getOsPlatform());
        log.put(NxLogInfo.KEY_DEVICENAME, logInfo.getDeviceName());
        log.put(NxLogInfo.KEY_COUNTRYNAME, NxSystemInfo.getInstance().getCountryName());
        log.put(NxLogInfo.KEY_APPLOCALE, NxSystemInfo.getInstance().getAppLocale());
        log.put(NxLogInfo.KEY_APPID, logInfo.getAppId());
        log.put("appplayertype", NxSystemInfo.getInstance().getEmulatorType());
        log.put(NxLogInfo.KEY_CARRIERNAME, logInfo.getCarrierName());
        //uuid는 optional 옵션
        if (logInfo.getResourceUserIdentifier() != null) {
            log.put(NxLogInfo.KEY_UUID, logInfo.getResourceUserIdentifier());
        }
        // The game client map and the user map are merged last, so any key they share with a field
        // above replaces the header value. After NxLogInfo.initialize, the game client map carries
        // the stored device mid.
        Map<String, Object> mapClientName = logInfo.getGameClientInfo();
        if (mapClientName != null) {
            log.putAll(mapClientName);
        }

        Map<String, Object> userNoMap = logInfo.getUserInfo();
        if (userNoMap != null) {
            log.putAll(userNoMap);
        }
        return log;
    }

    /**
     * Stores the type twice: once under "type" and once as the key of the payload. For example,
     * type "stability" gives {"type":"stability","stability":body}. Needs createHeaderLog first.
     * Returns false and leaves the record unchanged when the type is null or empty or the body is
     * null.
     */
    public boolean addBodyLog(String type, Object body) {
        //필수 파라미터 체크
        if (type == null || type.isEmpty() || body == null) {
            return false;
        }

        log.put(NxLogInfo.KEY_LOG_TYPE, type);
        log.put(type, body);
        return true;
    }

    /**
     * Works only on the map passed in, not on the record. It writes snake_case keys read from
     * systemInfo and returns false without changes if either argument is null.
     */
    public boolean fillSystemLogBody(Map<String, Object> bodyMap, NxSystemInfo systemInfo) {
        if (bodyMap == null || systemInfo == null) {
            return false;
        }

        bodyMap.put("os_name", systemInfo.getOsName());
        bodyMap.put("os_platform", systemInfo.getOsPlatform());
        bodyMap.put("device_name", systemInfo.getDeviceName());
        bodyMap.put("app_version", systemInfo.getVersionName());
        bodyMap.put("app_version_code", systemInfo.getVersionCode());
        bodyMap.put("app_locale", systemInfo.getAppLocale());
        bodyMap.put("country_name", systemInfo.getCountryName());
        bodyMap.put("total_storage", systemInfo.getTotalStorage());
        bodyMap.put("free_storage", systemInfo.getFreeStorage());
        bodyMap.put("usage_storage", systemInfo.getUsageStorage());
        bodyMap.put("total_memory", systemInfo.getTotalMem());
        bodyMap.put("free_memory", systemInfo.getFreeMem());
        bodyMap.put("usage_memory", systemInfo.getUsageMem());
        bodyMap.put("network_type", systemInfo.getNetworkType());

        return true;
    }

    /**
     * Searches from headPos, so in a builder holding several logs only the first markers at or
     * after that position are replaced. Both markers must be present there. Any text earlier in
     * the same log that equals a marker would be replaced instead.
     */
    public static void fillInLogContents(int headPos, StringBuilder builderLogContents, long totalTimeInFg, boolean timeSync) {
        //fill in the date
        int startPosOfDate = builderLogContents.indexOf(NxLogInfo.VALUE_DEFAULT_CREATE_DATE, headPos);
        int endPosOfDate = startPosOfDate + NxLogInfo.VALUE_DEFAULT_CREATE_DATE.length();
        String strDate = NxUtils.convertToTimeString(totalTimeInFg, timeSync);
        builderLogContents.replace(startPosOfDate, endPosOfDate, strDate);

        //fill in the timesync
        int startPosOfTimeSync = builderLogContents.indexOf(NxLogInfo.VALUE_DEFAULT_TIME_SYNC, headPos);
        int endPosOfTimeSync = startPosOfTimeSync + NxLogInfo.VALUE_DEFAULT_TIME_SYNC.length();
        // Written as the literal text true or false in place of the marker.
        String strTimeSync = String.valueOf(timeSync);
        builderLogContents.replace(startPosOfTimeSync, endPosOfTimeSync, strTimeSync);
    }

    public Map<String, Object> getLog() {
        return log;
    }

    @Override
    public String toString() {
        // Text form of the current record as produced by NxUtils.convertMapToString.
        return NxUtils.convertMapToString(log);
    }
}
