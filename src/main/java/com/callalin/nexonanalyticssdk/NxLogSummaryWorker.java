/*
 * Builds SDK summary logs from the counts that the log manager and send worker record in
 * NxDatabase. The counts are popped and stamped with begin and end times and the current log
 * server host and protocol. They are then enqueued as NXLog_SdkSummary. The stored begin time
 * moves to each summary's end time, so consecutive summaries cover back-to-back windows.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.Map;

class NxLogSummaryWorker implements Runnable {

    /**
     * Returns true if a begin time already exists or was stored now. If none exists and logInfo
     * has no current time yet (0), nothing is stored and false is returned. A database error stops
     * the log manager.
     */
    static public boolean initalizeSummaryBeginTime() {
        boolean result = false;

        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxContextManager contectManager = NxContextManager.getInstance();
        NxDatabase database = NxDatabase.getInstance(contectManager.getContext());

        try {
            long beginTime;

            beginTime = database.getSummaryBeginTime();

            // 맨 처음에는 완료된 Summary 를 제외 하고는 BeginTime 이 없음 그래서 새로 생성한다.
            if (beginTime == 0) {
                long currentTime = logInfo.getCurrentTime();

                if (currentTime == 0) {
                    return result;
                } else {
                    database.insertSummaryBeginTime(currentTime);
                }
            }

            result = true;
        } catch (NxDatabaseException dexception) {
            NxLogManager nxLogger = NxLogManager.getInstance();
            nxLogger.stop();

            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(dexception);
        }

        return result;
    }

    public Map<String, Object> createSummaryLogBody() {

        Map<String, Object> summary = null;

        NxLogInfo logInfo = NxLogInfo.getInstance();
        NxContextManager contectManager = NxContextManager.getInstance();
        NxDatabase database = NxDatabase.getInstance(contectManager.getContext());

        try {

            summary = database.popSummaryInfo();

            // With no counts since the last summary, no summary log is made and the begin time
            // stays as it was.
            if (summary == null || summary.isEmpty()) {
                return null;
            }

            long beginTime, curTime;

            beginTime = database.getSummaryBeginTime();

            curTime = logInfo.getCurrentTime();

            String summaryBeginTime = NxUtils.convertToTimeString(beginTime, logInfo.isTimeSync());
            String summaryEndTime = NxUtils.convertToTimeString(curTime, logInfo.isTimeSync());

            // This summary's end time becomes the next summary's begin time.
            database.updateSummaryBeginTime(curTime);

            summary.put("begin_datetime", summaryBeginTime);
            summary.put("end_datetime", summaryEndTime);
            summary.put("log_server_address", NxLogSendWorker.logSendHostUri);
            summary.put("log_server_protocol", NxLogSendWorker.logProtocol);
        } catch (NxDatabaseException dexception) {
            NxLogManager nxLogger = NxLogManager.getInstance();
            nxLogger.stop();

            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(dexception);

            return null;
        }

        return summary;
    }

    public void run() {

        NxLogManager nxLogger = NxLogManager.getInstance();

        Map<String, Object> summaryBody = createSummaryLogBody();

        NxLogcat.d("Summary Body : " + summaryBody);

        if (summaryBody != null) {
            long curTime = SystemClock.elapsedRealtime();
            // Goes through the same path as other logs, so nothing is stored while the manager is
            // stopped.
            nxLogger.enqueueCoreLog(curTime, "NXLog_SdkSummary", summaryBody, false);
        }
    }
}
