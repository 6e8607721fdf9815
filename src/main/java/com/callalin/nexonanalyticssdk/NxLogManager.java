/*
 * Turns user log requests into stored log records. Each enqueue method takes its control keys
 * (summary_type, createUpTime and others) out of the request map and records a summary count in
 * NxDatabase. It then reshapes the body and hands it to enqueueCoreLog, which adds a header built
 * from NxLogInfo and inserts the record. initialize() must run first, because it sets the
 * database, logInfo and scheduler fields the other methods use. A database failure at any step
 * calls stop() and writes the exception through NxExceptionManager, and while stopped
 * enqueueCoreLog stores nothing.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class NxLogManager {
    public static final int STATE_STOP = 0;
    public static final int STATE_PROCESSING_INITIALIZE = 1;
    public static final int STATE_INITIALIZED = 2;
    public static final int STATE_COMPLETED_TIMESYNC = 3;

    /**
     * Static, so it is shared by every thread. The worker classes reach stop() on database errors,
     * which resets it to STATE_STOP, and enqueueCoreLog checks it before every insert.
     */
    protected static int currentState = STATE_STOP;
    private NxLogInfo logInfo;
    private NxScheduler scheduler;
    private NxDatabase database;

    private NxLogManager() {}

    private static class Singleton {
        private static final NxLogManager INSTANCE = new NxLogManager();
    }

    public static NxLogManager getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * configInfo is removed first so it does not travel further in the map. The nxlog database is
     * deleted so initialization starts from empty storage. configInfo is applied only after
     * initialize(), so it reaches the scheduler that initialize() just created.
     */
    void initialize_TEST(Map<String, Object> unprocessedLog) {
        Context context = NxContextManager.getInstance().getContext();
        Map<String, Object> configInfo = (Map<String, Object>) unprocessedLog.remove("configInfo");

        context.deleteDatabase("nxlog");
        initialize();

        scheduler.setUpConfigInfo_TEST(configInfo);
    }

    // not thread-safe method
    // receive initialize log request from the user.
    // initialize Nexon Logger ( database, LogInfo)
    void initialize() {
        Context context = NxContextManager.getInstance().getContext();
        database = NxDatabase.getInstance(context);

        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        systemInfo.initialize(context);

        logInfo = NxLogInfo.getInstance();
        logInfo.loadADID(context);
        logInfo.loadSystemInfo();

        // Cancels the scheduler from an earlier initialize() before creating a new one, so a
        // repeated call does not keep both schedulers' tasks alive.
        if(scheduler!=null)
            scheduler.cancelAll();
        scheduler = new NxScheduler();
        scheduler.startAll();

        Map<String, Object> initializeLogBody = new HashMap<String, Object>();
        initializeLogBody.put("moduleVersion",
                "2.2.4.0");
        initializeLogBody.put("app_name",
                NxSystemInfo.getApplicationName(context));
        initializeLogBody.put("app_version",
                NxSystemInfo.getAppVersionName(context));
        initializeLogBody.put("os_name",
                "Android " + Build.VERSION.RELEASE);
        initializeLogBody.put("toyVersion",
                NxLogInfo.getInstance().getToyVersion());

        // Add log server info when it is set
        if (NxLogInfo.getInstance().getLogServer() != null) {
            initializeLogBody.put("logServer",
                    NxLogInfo.getInstance().getLogServer());
        }

        long createUpTime = SystemClock.elapsedRealtime();
        boolean enqueueSuccess = this.enqueueCoreLog(createUpTime,
                "initialize", initializeLogBody, false);
        NxLogcat.d("enqueue success : " + enqueueSuccess);
        // Pending crash dumps and display meta info are handled only when the initialize log was
        // stored. If the manager is in STATE_STOP or the insert failed, both are skipped.
        if (enqueueSuccess) {
            this.enqueueExceptionLog();

            NxUserEventWorker.loadDisplayMetaInfo(null,
                    context.getApplicationContext(), null);

            NxLogcat.i("Initialize Completed!");
        }
    }

    // not thread-safe method
    void enqueueExceptionLog() {
        NxExceptionManager exMgr = new NxExceptionManager();
        List<Map<String, Object>> exceptionList = exMgr.readException();

        // A null list means nothing is enqueued. Every crash dump read goes into one
        // NXLog_Exception body under crashdumps.
        if (exceptionList != null) {
            Map<String, Object> exceptionBody = new HashMap<String, Object>();
            exceptionBody.put("crashdumps", exceptionList);

            long createUpTime = SystemClock.elapsedRealtime();
            this.enqueueCoreLog(createUpTime, "NXLog_Exception",
                    exceptionBody, false);
        }
    }

    // not thread-safe method
    // set stage_log
    void enqueueStageLog(Map<String, Object> unprocessedLog) {
        // The map must hold summary_type as an Integer, and below it createUpTime as a Long and
        // stage as an Integer. A missing key makes the unboxing throw NullPointerException.
        // Removed keys are not sent in the body.
        int summaryTypeVal = (Integer) unprocessedLog.remove("summary_type");
        try {
            database.insertSummaryInfo("stability", summaryTypeVal);

            // summary type 1 is only counted, no log is enqueued
            if(summaryTypeVal == 1){
                return;
            }
        } catch (NxDatabaseException e) {
            this.stop();
            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(e);
            return;
        }

        long createUpTime = (Long) unprocessedLog.remove("createUpTime");

        int currentStage = (Integer) unprocessedLog.remove("stage");
        String comment = (String) unprocessedLog.remove("comment");
        // set new stage info to LogInfo
        unprocessedLog.put("stage", currentStage);
        // Example: if the last stage recorded was 2 and this request has stage 5, the log carries
        // stage 5 and prevStage 2, and prevStage then becomes 5.
        unprocessedLog.put("prevStage", logInfo.getPrevStage());
        unprocessedLog.put("errorCode", -9999);
        if (comment != null) {
            unprocessedLog.put("comment", comment);
        }
        // Set after the body is built, so the body reads the old value. It is set even if
        // enqueueCoreLog below fails.
        logInfo.setPrevStage(currentStage);

        this.enqueueCoreLog(createUpTime, "stability", unprocessedLog, true);
    }

    // not thread-safe method
    // set error_log
    void enqueueErrorLog(Map<String, Object> unprocessedLog) {

        int summaryTypeVal = (Integer) unprocessedLog.remove("summary_type");
        try {
            database.insertSummaryInfo("stability", summaryTypeVal);

            // summary type 1 is only counted, no log is enqueued
            if(summaryTypeVal == 1){
                return;
            }
        } catch (NxDatabaseException e) {
            this.stop();
            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(e);
            return;
        }

        long createUpTime = (Long) unprocessedLog.remove("createUpTime");

        int errorCode = (Integer) unprocessedLog.remove("errorCode");
        String comment = (String) unprocessedLog.remove("comment");
        // Error logs carry the last stage set by enqueueStageLog. Unlike enqueueStageLog, this
        // method leaves prevStage unchanged, so several errors in a row report the same stage.
        unprocessedLog.put("stage", logInfo.getPrevStage());
        unprocessedLog.put("prevStage", -9999);
        unprocessedLog.put("errorCode", errorCode);
        if (comment != null) {
            unprocessedLog.put("comment", comment);
        }

        this.enqueueCoreLog(createUpTime, "stability", unprocessedLog, true);
    }

    // not thread-safe method
    // add new log in logDB ,that can use except sdk init ,stage, error
    void enqueueLog(Map<String, Object> unprocessedLog) {

        // The summary is counted under the caller's own type rather than stability. type must be a
        // non-null String, because equals is called on it below.
        String logType = (String) unprocessedLog.remove("type");
        int summaryTypeVal = (Integer) unprocessedLog.remove("summary_type");

        try {
            database.insertSummaryInfo(logType, summaryTypeVal);

            // summary type 1 is only counted, no log is enqueued
            if(summaryTypeVal == 1){
                return;
            }
        } catch (NxDatabaseException e) {
            this.stop();
            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(e);
            return;
        }

        long createUpTime = (Long) unprocessedLog.remove("createUpTime");
        // Only Mobile_Funnel logs get app and device info merged in and their funnelstagename
        // saved. If saving the name fails, the manager stops and the log itself is not enqueued.
        if (logType.equals("Mobile_Funnel")) {
            NxSystemInfo systemInfo = NxSystemInfo.getInstance();
            unprocessedLog = systemInfo.fillAppInfo(unprocessedLog);
            unprocessedLog = systemInfo.fillDeviceInfo(unprocessedLog);

            // save funnel_stage_name into table
            String funnelName = (String) unprocessedLog.get("funnelstagename");
            try {
                database.insertFunnelName(funnelName);
            } catch (NxDatabaseException e) {
                this.stop();
                NxExceptionManager exceptionManager = new NxExceptionManager();
                exceptionManager.writeException(e);
                return;
            }
        }
        this.enqueueCoreLog(createUpTime, logType, unprocessedLog, true);
    }

    // not thread-safe method
    void enqueueSystemInfoLog(Map<String, Object> unprocessedLog) {
        // Unlike the other enqueue methods, this records no summary count. The body is filled from
        // freshly reloaded dynamic system info.
        NxLogCreator logCreator = new NxLogCreator(NxLogInfo.getInstance());
        NxSystemInfo systemInfo = NxSystemInfo.getInstance();
        systemInfo.setApplicationContext(NxContextManager.getInstance()
                .getContext());
        systemInfo.loadDynamicSystemInfo();
        logCreator.fillSystemLogBody(unprocessedLog, systemInfo);

        long createUpTime = (Long) unprocessedLog.remove("createUpTime");
        this.enqueueCoreLog(createUpTime, "NXLog_SystemSnapshotM",
                unprocessedLog, false);

    }

    // not thread-safe method, log creation and Database insertion.
    boolean enqueueCoreLog(long createUpTime, String logType, Object body,
                           boolean isNxLogType) {
        boolean success = false;

        // While stopped, the log is dropped and false is returned. initialize() relies on this
        // result to decide whether to continue.
        if (NxLogManager.currentState == NxLogManager.STATE_STOP) {
            return success;
        }

        NxLogCreator logCreator = new NxLogCreator(logInfo);
        logCreator.createHeaderLog();
        logCreator.addBodyLog(logType, body);
        // Offset in milliseconds from initialization, e.g. createUpTime 15000 and init uptime
        // 12000 give passingTime 3000.
        long passingTime = createUpTime - logInfo.getInitUpTime();

        try {
            scheduler.executeLogSenderInOverCounter();
            database.insertLog(logCreator.toString(),
                    logInfo.getCurrentLogKey(), passingTime, logType, isNxLogType);

            success = true;
        } catch (NxDatabaseException e) {
            NxExceptionManager exceptionManager = new NxExceptionManager();
            exceptionManager.writeException(e);
            this.stop();
            NxLogcat.i("Exception in EnqueueCoreLog, exception : "
                    + e.toString());
        }

        return success;
    }

    void restartLogSender(Map<String, Object> unprocessedReq) {
        scheduler.cancelLogSender();

        // external_period must be a Long and external_timeunit a TimeUnit. The old sender is
        // cancelled first, so only this newly scheduled one remains.
        long period = (Long) unprocessedReq.get("external_period");
        TimeUnit timeUnit = (TimeUnit) unprocessedReq.get("external_timeunit");
        scheduler.scheduleLogSender(period, period, timeUnit);
    }

    void stop() {
        NxLogManager.currentState = NxLogManager.STATE_STOP;
        // scheduler is null until initialize() runs, and stop() can be reached earlier from the
        // workers' database error paths.
        if(scheduler!=null)
            scheduler.cancelAll();
    }
}
