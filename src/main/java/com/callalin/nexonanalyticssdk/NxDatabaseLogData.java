package com.callalin.nexonanalyticssdk;

/**
 * One stored log's id, type and NxLog flag, as the summary counts need them.
 */
class NxDatabaseLogData {
    private long logId;
    private String logType;
    private int nxlogFlag;

    long getLogId() {
        return logId;
    }

    void setLogId(long logId) {
        this.logId = logId;
    }

    String getLogType() {
        return logType;
    }

    void setLogType(String logType) {
        this.logType = logType;
    }

    int getNxlogFlag() {
        return nxlogFlag;
    }

    void setNxlogFlag(int nxlogFlag) {
        this.nxlogFlag = nxlogFlag;
    }
}
