/*
 * Singleton of send counters and one flag shared across threads. Every getter and setter is
 * synchronized on the single instance, so each read or write stands on its own. The add methods
 * read and update under that same lock, so adds running at the same time are not lost. A separate
 * get followed by a set from outside can still interleave with other calls.
 */
package com.callalin.nexonanalyticssdk;

/**
 * Send counters read by the test harness calls of NexonAnalytics.
 */
class NxTESTInfos {
    private static final NxTESTInfos instance = new NxTESTInfos();

    /**
     * All counters start at 0 and the flag starts false; only their setters reset them.
     */
    private long deletedLogCount;
    private long sendTryLogCount;
    private long sendCompletedLogCount;
    private long remainLogCount;
    private boolean firstSendCompletedFlag;

    private NxTESTInfos() {}

    static NxTESTInfos getInstance() {
        return instance;
    }

    synchronized long getDeletedLogCount() {
        return deletedLogCount;
    }

    synchronized void setDeletedLogCount(long deletedLogCount) {
        this.deletedLogCount = deletedLogCount;
    }

    /**
     * Adds count to the running total; a negative count lowers it.
     */
    synchronized void addDeletedLogCount(long count) {
        deletedLogCount += count;
    }

    synchronized long getSendTryLogCount() {
        return sendTryLogCount;
    }

    synchronized void setSendTryLogCount(long sendTryLogCount) {
        this.sendTryLogCount = sendTryLogCount;
    }

    synchronized long getSendCompletedLogCount() {
        return sendCompletedLogCount;
    }

    synchronized void setSendCompletedLogCount(long sendCompletedLogCount) {
        this.sendCompletedLogCount = sendCompletedLogCount;
    }

    synchronized void addSendCompletedLogCount(long count) {
        sendCompletedLogCount += count;
    }

    /**
     * The remain count has only a getter and a setter, so callers replace it as a whole value.
     */
    synchronized long getRemainLogConunt() {
        return remainLogCount;
    }

    synchronized void setRemainLogConunt(long remainLogCount) {
        this.remainLogCount = remainLogCount;
    }

    synchronized boolean isFirstSendCompletedFlag() {
        return firstSendCompletedFlag;
    }

    synchronized void setFirstSendCompletedFlag(boolean firstSendCompletedFlag) {
        this.firstSendCompletedFlag = firstSendCompletedFlag;
    }
}
