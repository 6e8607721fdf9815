/*
 * Drains stored logs from NxDatabase and posts them in bulk to a log server. Each pass of run()
 * trims storage to the database's limit, loads a batch for the oldest log key and posts it through
 * NxNetwork. After a successful post, run() counts the batch as sent, deletes it and loops again.
 * It returns when no logs remain, when the current log key yields nothing, or after one failed
 * post. Host, protocol and retry delay are static, so every instance shares them, and
 * NxLogSummaryWorker reads them too.
 */
package com.callalin.nexonanalyticssdk;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.List;

class NxLogSendWorker implements Runnable {
    /**
     * Milliseconds (500) slept after a failed post, before run() returns.
     */
    public static int retryDelayTime = 1000 / 2;
    public static String logSendURLFormat = "%s://%s/client.all";
    public static String logProtocol = "https"; // http or https
    public static String logSendHostUri = "log.example";
    public static int PRIORITY_HIGH_LEVEL = 3;
    public static int PRIORITY_MIDDLE_LEVEL = 2;
    public static int PRIORITY_LOW_LEVEL = 1;
    /**
     * Starts at 0, so the first setDomain call with a non-negative priority passes. Later calls
     * pass only with a priority equal to or above the stored one.
     */
    public static int priorityLevel = 0;

    private int sendLimitCount = 100;
    private long curLogKey = 0;

    public static boolean setDomain(String domain, int inputPriorityLevel) {
        boolean result;

        result = false;

        if (NxUtils.isNullOrEmpty(domain)) {
            return result;
        }

        // 입력된 priorityLevel 이 저장된 priorityLevel 값 이상일 때만 통과
        if (priorityLevel > inputPriorityLevel) {
            return result;
        }

        priorityLevel = inputPriorityLevel;

        if (domain.contains("://")) {
            String[] splitDomain = domain.split("://");
            String sProtocol = splitDomain[0];
            domain = splitDomain[1];

            if (setProtocol(sProtocol) == false) {
                return result;
            }
        }

        logSendHostUri = domain; // Default 대신 Custom Domain 사용
        result = true;
        return result;
    }

    public static boolean setProtocol(String protocol) {
        boolean result;

        result = false;

        if (NxUtils.isNullOrEmpty(protocol)) {
            return result;
        }

        if (protocol.equals("http") || protocol.equals("https")) {
            logProtocol = protocol;
            result = true;
        }

        return result;
    }

    public void setSendLimitCount(int sendLimitCount) {
        // Zero or negative values are ignored and the default of 100 stays.
        if (sendLimitCount > 0) {
            this.sendLimitCount = sendLimitCount;
        }
    }

    public void setRetryDelayTime(Integer retryDelayTime) {
        if (retryDelayTime != null) {
            NxLogSendWorker.retryDelayTime = retryDelayTime.intValue();
        }
    }

    public void run() {

        try {

            NxLogInfo logInfo = NxLogInfo.getInstance();

            NxContextManager contextManager = NxContextManager.getInstance();
            NxDatabase database = NxDatabase.getInstance(contextManager.getContext());
            NxNetwork network = NxNetwork.getInstance();

            NxTESTInfos testInfos = NxTESTInfos.getInstance();

            // Read once per run. An empty batch for this key ends the run instead of deleting the
            // key.
            curLogKey = logInfo.getCurrentLogKey();

            long beginLogKey = 0;
            int allLogCount = 0;
            int storageLimitCount = 0;
            String logBulk = "";

            while (true) {

                // 0 means no key is chosen yet, so the oldest one is fetched. The loop resets it
                // to 0 after an exhausted key is deleted.
                if (beginLogKey == 0) {
                    beginLogKey = database.getOldestLogKey();
                }

                allLogCount = database.getLogCount();
                storageLimitCount = database.getStorageLimitCount();

                // NxLogger것이 없을때는 종료시킨다.
                if (allLogCount == 0) {
                    return;
                }

                // Logs over the storage limit get deleted
                if (allLogCount >= storageLimitCount) {

                    // Example: 1200 stored against a limit of 1000 deletes 200 and counts them as
                    // summary type 4. At exactly the limit, delCount is 0.
                    int delCount = allLogCount - storageLimitCount;
                    List<NxDatabaseLogData> delLogList;

                    delLogList = database.getLogToDelete(delCount);

                    // summary type 4: logs dropped by the storage limit
                    database.insertBulkSummaryInfo(delLogList, 4);
                    long deletedLogCount = database.deleteLog(delLogList);

                    allLogCount = storageLimitCount;
                    NxLogcat.d("NxLogCreator is Deleted! NxLogCreator is only remained until " + storageLimitCount);
                    testInfos.addDeletedLogCount(deletedLogCount);
                }

                testInfos.setRemainLogConunt(allLogCount);

                int nxLoggerCount = database.loadNxLogInfo(beginLogKey, sendLimitCount);

                testInfos.setSendTryLogCount(nxLoggerCount);

                // An empty batch for a key other than the current one means that key is exhausted.
                // For the current key the run simply ends.
                if (nxLoggerCount == 0) {
                    // nxLogger가 없고, 지울 로그가 현재 로그아이다가 아닐
                    // 경우만 지움.
                    if (beginLogKey != curLogKey) {
                        database.deleteLogKey(beginLogKey);
                        beginLogKey = 0; // 다음 while loop에서 가장 작은걸로 다시
                        // 셋팅함.
                        continue;
                    } else {
                        return;
                    }
                }

                logBulk = database.getBulkLog();

                // 로그 묶음을 전송한다.
                String address = String.format(logSendURLFormat, logProtocol, logSendHostUri);
                NxLogcat.i("sending Address : " + address);
                boolean sendOk = network.postNxLog(logBulk, address);
                // A failed post leaves the batch in the database, so a later run sends it again.
                // The sleep only delays this return.
                if (sendOk == false) {

                    // 첫번째 전송시활성화됨
                    if (testInfos.isFirstSendCompletedFlag() == false) {
                        testInfos.setFirstSendCompletedFlag(true);
                    }

                    try {
                        Thread.sleep(retryDelayTime);
                        return;
                    } catch (InterruptedException e) {
                        NxLogcat.e("Interrupt Exception : " + e.getMessage());
                        return;
                    }
                }

                // sendOK 된경우 아래 로직 수행 - summary insert 와 delete

                List<NxDatabaseLogData> sentLogTypes = database.getBulkNxLogType();
                // summary type 3: sent logs
                database.insertBulkSummaryInfo(sentLogTypes, 3);
                NxLogcat.d("Log send Ok! So Transmitted Logs Delete!");

                // Only rows of the batch just sent are deleted, by their ids. The loop then
                // reloads from the same beginLogKey.
                String selectIds = database.getLogIds();
                long deletedSendedLogCount = database.deleteLog(selectIds);

                int sentRemainLogCount = database.getLogCount();

                testInfos.addSendCompletedLogCount(deletedSendedLogCount);
                testInfos.setRemainLogConunt(sentRemainLogCount);

                if (testInfos.isFirstSendCompletedFlag() == false) {
                    testInfos.setFirstSendCompletedFlag(true);
                }
            }
        } catch (NxDatabaseException dexception) {
            NxLogcat.e("EXCEPTION : " + dexception.toString());
            NxLogManager nxLog = NxLogManager.getInstance();
            nxLog.stop();
            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(dexception);
        } catch (Exception e) {
            NxLogcat.e("NxLogSendWorker.run(), Error : " + e.toString());
        }
    }
}
