package com.callalin.nexonanalyticssdk.vo;

/**
 * The time-sync server's answer. An answer without "nxlogFlag" leaves logging on.
 */
public class NxTimeSyncVo {
    private boolean nxlogFlag = true;
    private String logServer;
    private String syncedTime;
    private String ipAddress;

    public boolean isNxlogFlag() {
        return nxlogFlag;
    }

    public String getLogServer() {
        return logServer;
    }

    public String getSyncedTime() {
        return syncedTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
