/*
 * Drives the SDK's periodic background work through two single-thread scheduled executors. One is
 * used only for log sending; the other is shared by time sync, configuration reload, system
 * snapshots, log summaries and user-event logs, so those tasks never overlap each other. startAll
 * runs time sync and waits for it, then, unless log sending is off, schedules each worker that has
 * no Future yet. Time-sync and configuration replies arrive as JSON through two callbacks that
 * update log-server domains, limits and flags. They reschedule a worker whenever setPeriod reports
 * that its period changed, so period fields and Futures are shared between callbacks and
 * scheduling methods.
 */
package com.callalin.nexonanalyticssdk;

import com.callalin.nexonanalyticssdk.exception.NxDatabaseException;
import com.callalin.nexonanalyticssdk.vo.NxConfigVo;
import com.callalin.nexonanalyticssdk.vo.NxTimeSyncVo;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class NxScheduler {

    /**
     * Worker type codes for setPeriod; only DISTPATCHER, SNAPSHOT and CONFIGURATION are accepted
     * there, and TIMESYNC falls to the error branch.
     */
    private static final int DISTPATCHER = 1;
    private static final int SNAPSHOT = 2;
    private static final int CONFIGURATION = 3;
    private static final int TIMESYNC = 4;

    /**
     * Number of stored logs above which executeLogSenderInOverCounter starts an immediate send;
     * configuration can replace it with any non-zero value.
     */
    private int sendCounter = 100;
    /**
     * Latch that prevents repeated immediate sends while the stored count stays above sendCounter.
     */
    private boolean isActiveCounter;
    /**
     * Set from each time-sync reply; when it is false, startAll returns before scheduling any
     * periodic worker.
     */
    private boolean logSend = true;

    /**
     * Defaults are: send every 60 s, reload config every 24 h, snapshot every 10 min, summary
     * every 3 min and user events every 15 s. setPeriod can change only the first three.
     */
    private int senderPeriod = 60;
    private TimeUnit sendTimeType = TimeUnit.SECONDS;

    private int configPeriod = 24;
    private TimeUnit configTimeType = TimeUnit.HOURS;

    private int snapshotPeriod = 10;
    private TimeUnit snapshotTimeType = TimeUnit.MINUTES;

    private int summaryPeriod = 3;
    private TimeUnit summaryTimeType = TimeUnit.MINUTES;

    private int userEventPeriod = 15;
    private TimeUnit userEventTimeType = TimeUnit.SECONDS;

    /**
     * Each Future holds the handle from the latest schedule or submit call for its worker, and
     * startAll treats a non-null Future as already scheduled.
     */
    private Future senderFuture;
    private Future configFuture;
    private Future snapshotFuture;
    private Future timeSyncFuture;
    private Future summaryFuture;
    private Future userEventFuture;

    /**
     * Log sending runs on its own thread, so a long upload cannot delay the other workers; those
     * all share additionalExecutorService and run one at a time.
     */
    private ScheduledExecutorService logDispatchExecutorService;
    private ScheduledExecutorService additionalExecutorService;

    private NxTimeSyncWorker timeSyncWorker;
    private NxLogSendWorker logSendWorker;
    private NxConfigurationWorker configurationWorker;
    private NxSnapshotWorker snapshotWorker;
    private NxLogSummaryWorker logSummaryWorker;
    private NxUserEventWorker userEventWorker;


    /**
     * Records in NxLogInfo whether the time-sync reply was applied, meaning it was parsed and its
     * synced time was stored.
     */
    private NxTimeSyncCallback onTimeSyncReceiver = new NxTimeSyncCallback() {
        @Override
        public void setUpTimeSyncInfo(String timeSyncInfo) {
            boolean isSyncInfoSet = parseAndSetWithTimeSyncInfo(timeSyncInfo);
            NxLogInfo.getInstance().setTimeSync(isSyncInfoSet);
            NxLogcat.d("Has set up TimeSync Info? " + isSyncInfoSet);
        }
    };

    /**
     * The parse result is only logged here; nothing else depends on it.
     */
    public NxConfigurationSetupCallback onConfigReceiver = new NxConfigurationSetupCallback() {
        @Override
        public void setupConfigurationInfo(String configInfo) {
            boolean isSetConfigInfo = parseAndSetWithConfigInfo(configInfo);
            NxLogcat.d("Has set up Config Info? " + isSetConfigInfo);
        }
    };


    /**
     * Each worker is created once, so every later schedule call reruns the same instance.
     */
    NxScheduler() {
        this.logDispatchExecutorService = Executors.newSingleThreadScheduledExecutor();
        this.additionalExecutorService = Executors.newSingleThreadScheduledExecutor();

        timeSyncWorker = new NxTimeSyncWorker(onTimeSyncReceiver);
        logSendWorker = new NxLogSendWorker();
        configurationWorker = new NxConfigurationWorker(onConfigReceiver);
        snapshotWorker = new NxSnapshotWorker();
        logSummaryWorker = new NxLogSummaryWorker();
        userEventWorker = new NxUserEventWorker();
    }

    /**
     * Runs the time sync once on the shared executor, so it queues behind any task already running
     * there.
     */
    Future submitTimeSync() {
        return timeSyncFuture = additionalExecutorService.submit(timeSyncWorker);
    }

    /**
     * Triggers one extra send as soon as the stored count passes sendCounter, then waits until a
     * call sees the count back at or below it. With sendCounter 100: a count of 150 sends and
     * returns true, 160 returns false, 80 re-arms the latch, and 120 sends again. The send runs on
     * the dispatch thread after any send already running or queued there.
     */
    boolean executeLogSenderInOverCounter() throws NxDatabaseException {
        NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
        long remainCount = database.getLogCount();
        if (remainCount > sendCounter) {
            if (!isActiveCounter) {
                isActiveCounter = true;
                logDispatchExecutorService.execute(logSendWorker);
                return true;
            }
        } else {
            isActiveCounter = false;
        }
        return false;
    }

    /**
     * With a fixed delay, each wait is counted from the end of one run to the start of the next.
     * The field keeps only the newest Future, so callers cancel the previous schedule first, as
     * the config callbacks do.
     */
    Future scheduleLogSender(long initDelay, long period, TimeUnit timeUnit) {
        return senderFuture = logDispatchExecutorService.scheduleWithFixedDelay(logSendWorker, initDelay, period, timeUnit);
    }

    Future scheduleSnapshot(long initDelay, long period, TimeUnit timeUnit) {
        return snapshotFuture = additionalExecutorService.scheduleWithFixedDelay(snapshotWorker, initDelay, period, timeUnit);
    }

    Future scheduleConfiguration(long initDelay, long period, TimeUnit timeUnit) {
        return configFuture = additionalExecutorService.scheduleWithFixedDelay(configurationWorker, initDelay, period, timeUnit);
    }

    Future scheduleSummaryLog(long initDelay, long period, TimeUnit timeUnit) {
        return summaryFuture = additionalExecutorService.scheduleWithFixedDelay(logSummaryWorker, initDelay, period, timeUnit);
    }

    Future scheduleUserEventLog(long initDelay, long period, TimeUnit timeUnit) {
        return userEventFuture = additionalExecutorService.scheduleWithFixedDelay(userEventWorker, initDelay, period, timeUnit);
    }

    /**
     * cancel(false) lets a pass that is already running finish and stops later ones. It returns
     * false when the worker was never scheduled, or was already cancelled or done.
     */
    boolean cancelConfiguration() {
        return configFuture != null ? configFuture.cancel(false) : false;
    }

    boolean cancelTimeSync() {
        return timeSyncFuture != null ? timeSyncFuture.cancel(false) : false;
    }

    boolean cancelSnapshot() {
        return snapshotFuture != null ? snapshotFuture.cancel(false) : false;
    }

    boolean cancelLogSender() {
        return senderFuture != null ? senderFuture.cancel(false) : false;
    }

    boolean cancelSummaryLog() {
        return summaryFuture != null ? summaryFuture.cancel(false) : false;
    }

    boolean cancelUserEventLog() {
        return userEventFuture != null ? userEventFuture.cancel(false) : false;
    }

    void startAll() {
        try {
            Future timeFuture = submitTimeSync();
            // Blocks the caller until the time-sync task finishes, so any logSend change made by
            // parseAndSetWithTimeSyncInfo during it is seen by the check below. A failure or
            // interrupt is only logged, and startup continues.
            timeFuture.get(); // wait to finish.
            NxLogcat.i("Completed Time sync!");
        } catch (Exception e) {
            NxLogcat.e("startAll : " + e.getMessage());
        }


        // When the time-sync reply turned sending off, no worker is scheduled, including config
        // reload, snapshot and summary.
        if (!logSend) {
            NxLogcat.w("Log collection is stopped! " + logSend);
            return;
        }

        if (senderFuture == null) {
            // The first send waits one full period, which is 60 s by default.
            scheduleLogSender(senderPeriod, senderPeriod, sendTimeType);
        }

        if (configFuture == null) {
            // The config reload runs at once and then every configPeriod.
            scheduleConfiguration(0, configPeriod, configTimeType);
        }

        // Snapshots are scheduled only when system snapshots are enabled, and the first one runs
        // at once.
        if (NxSystemInfo.getInstance().isSystemsnapshotOn()) {
            if (snapshotFuture == null) {
                scheduleSnapshot(0, snapshotPeriod, snapshotTimeType);
            }
        }

        if (summaryFuture == null) {
            scheduleSummaryLog(summaryPeriod, summaryPeriod, summaryTimeType);
        }

        // User-event logs are scheduled only when touch-event collection is on.
        if (NxDisplayEventInfo.touchEventCollectionOn) {
            if (userEventFuture == null) {
                scheduleUserEventLog(userEventPeriod, userEventPeriod, userEventTimeType);
            }
        }

        NxLogcat.d("Workers started!");
    }

    void cancelAll() {
        cancelSummaryLog();
        cancelSnapshot();
        cancelConfiguration();
        cancelLogSender();
        cancelTimeSync();
        cancelUserEventLog();

        NxLogcat.d("Workers cancel!!");
    }

    // Parses a period such as "10s" or "24h" and applies it to the given worker type.
    // Returns true only if the period has changed.
    public boolean setPeriod(String newPeriod, int type) {

        // A null or empty value changes nothing and reports no change.
        if (NxUtils.isNullOrEmpty(newPeriod)) {
            return false;
        }

        String strTime = "";
        String strType = "";
        String time = newPeriod.trim();
        // Collects the leading digits and takes everything after them as the unit suffix. For
        // example, "10s" gives "10" and "s", and "500" gives "500" with an empty suffix.
        for (int i = 0; i < time.length(); i++) {
            char c = time.charAt(i);
            if ('0' <= c && c <= '9') {
                strTime += c;
            } else {
                strType = time.substring(i, time.length());
                break;
            }
        }


        // The value must start with a digit and fit in an int. Otherwise Integer.valueOf throws a
        // NumberFormatException, which setPeriod does not catch.
        int newTime = Integer.valueOf(strTime);
        TimeUnit newType;

        // An empty suffix means milliseconds. Suffixes are matched whole and are case-sensitive,
        // so "1h30m" (suffix "h30m") or "10S" are rejected with false.
        switch (strType) {
            case "h":
                newType = TimeUnit.HOURS;
                break;
            case "m":
                newType = TimeUnit.MINUTES;
                break;
            case "s":
                newType = TimeUnit.SECONDS;
                break;
            case "ms":
                newType = TimeUnit.MILLISECONDS;
                break;
            case "":
                newType = TimeUnit.MILLISECONDS;
                break;
            default:
                NxLogcat.e("Type is not correct!");
                return false;
        }

        // A change is reported only when the number or the unit differs. "60s" against the default
        // returns false, while "60000ms" returns true even though the duration is the same.
        switch (type) {
            case DISTPATCHER:
                if (newTime == senderPeriod && newType == sendTimeType) {
                    return false;
                }
                senderPeriod = newTime;
                sendTimeType = newType;
                break;
            case SNAPSHOT:
                if (newTime == snapshotPeriod && newType == snapshotTimeType) {
                    return false;
                }
                snapshotPeriod = newTime;
                snapshotTimeType = newType;
                break;
            case CONFIGURATION:
                if (newTime == configPeriod && newType == configTimeType) {
                    return false;
                }
                configPeriod = newTime;
                configTimeType = newType;
                break;
            default:
                NxLogcat.e("Worker Type not exist!");
                return false;
        }

        NxLogcat.i("Period set Period!");

        return true;
    }

    /**
     * Applies configuration from a map. chunkCount, sendCounter and storageCapacity must be
     * present Integers, because unboxing a missing value throws a NullPointerException; a missing
     * sendRetryDelayTime is passed on as null.
     */
    public void setUpConfigInfo_TEST(Map<String, Object> _configInfoValues) {

        if (_configInfoValues == null) {
            NxLogcat.e("URL Scheme value is Null!");
            return;
        }

        String logServerProtocol = (String) _configInfoValues.get("logServerProtocol");
        String logServerDomain = (String) _configInfoValues.get("logServerDomain");

        Integer newRetryDelayTime = (Integer) _configInfoValues.get("sendRetryDelayTime");
        int newLimitCount = (Integer) _configInfoValues.get("chunkCount");
        int newSendCounterValue = (Integer) _configInfoValues.get("sendCounter");
        int newStorageLimitCount = (Integer) _configInfoValues.get("storageCapacity");


        String logSendPeriod = (String) _configInfoValues.get("logPeriod");

        NxLogSendWorker.setProtocol(logServerProtocol);
        NxLogSendWorker.setDomain(logServerDomain, NxLogSendWorker.PRIORITY_HIGH_LEVEL);

        // A sendCounter of 0 keeps the current threshold.
        if (newSendCounterValue != 0) {
            this.sendCounter = newSendCounterValue;
        }

        logSendWorker.setRetryDelayTime(newRetryDelayTime);
        logSendWorker.setSendLimitCount(newLimitCount);

        NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
        database.setStorageLimitCount(newStorageLimitCount);

        // Reschedules only when the period changed, using the new period as the first delay as
        // well.
        if (setPeriod(logSendPeriod, DISTPATCHER)) {
            cancelLogSender();
            scheduleLogSender(senderPeriod, senderPeriod, sendTimeType);
        }

        NxLogcat.i("Completed URLScheme Value Setting!");
    }

    /**
     * Applies a time-sync reply. It returns true only when the reply has a synced time and storing
     * it in the database succeeds; domain, IP and logSend updates happen even when it returns
     * false.
     */
    public boolean parseAndSetWithTimeSyncInfo(String _timeSyncInfo) {
        boolean result = false;
        NxTimeSyncVo timeSyncDTO = null;

        try {
            // Malformed JSON ends here with false; a reply that Gson maps to null is caught by the
            // check below.
            timeSyncDTO = NxUtils.gson.fromJson(_timeSyncInfo, NxTimeSyncVo.class);
        } catch (Exception exception) {
            NxLogcat.e("TimeSync Info parse Error : " + exception.toString());
            return false;
        }

        if (timeSyncDTO == null) {
            NxLogcat.e("TimeSync DTO is " + timeSyncDTO);
            return false;
        }

        boolean logServerFlag = timeSyncDTO.isNxlogFlag();
        String logServerAddress = timeSyncDTO.getLogServer();
        String syncedTime = timeSyncDTO.getSyncedTime();
        String ipAddress = timeSyncDTO.getIpAddress();
        long currentSyncedTimeWithLong = 0;


        // Log print
        NxLogcat.i("NxLog Flag value : " + logServerFlag);
        NxLogcat.i("Log Server value : " + logServerAddress);
        NxLogcat.i("Synced Time value : " + syncedTime);
        NxLogcat.i("Ip Address value : " + ipAddress);


        // Set before the synced-time check, so a reply without a synced time can still turn
        // sending off for the next startAll.
        logSend = logServerFlag;

        // Log server from time sync is set with middle priority.
        if (!NxUtils.isNullOrEmpty(logServerAddress)) {
            // The address from time sync is registered at middle priority, between the config
            // reply's low and the map setter's high level.
            NxLogSendWorker.setDomain(logServerAddress, NxLogSendWorker.PRIORITY_MIDDLE_LEVEL);
        }

        if (!NxUtils.isNullOrEmpty(ipAddress)) {
            NxLogInfo logInfo = NxLogInfo.getInstance();
            logInfo.setIpAdress(ipAddress);
        }

        /**
         * Stores the synced base time and time sync state into the database.
         */
        if (!NxUtils.isNullOrEmpty(syncedTime)) {
            currentSyncedTimeWithLong = NxUtils.convertToLong(syncedTime);
            NxLogInfo logInfo = NxLogInfo.getInstance();
            logInfo.setBaseTime(currentSyncedTimeWithLong);

            NxLogcat.d("Current Sync Time : " + currentSyncedTimeWithLong);

            boolean isTimeSyncSet = true;
            try {
                NxDatabase.getInstance(NxContextManager.getInstance().getContext())
                        .updateBaseTimeAndTimeSync(currentSyncedTimeWithLong, isTimeSyncSet, logInfo.getCurrentLogKey());
            } catch (NxDatabaseException dbEx) {
                // On a database failure, log management is stopped and the exception is recorded.
                // currentState is left unchanged and false is returned.
                NxLogManager.getInstance().stop();
                new NxExceptionManager().writeException(dbEx);
                return false;
            }

            // Set from logSend: 3 when sending is on, 0 otherwise.
            NxLogManager.currentState = logSend ? 3 : 0;
            result = true;
        }

        return result;
    }

    /**
     * Applies a configuration reply section by section, skipping missing sections. It returns true
     * whenever the JSON parses to a non-null object, whether or not any section was present.
     */
    public boolean parseAndSetWithConfigInfo(String _configInfo) {
        boolean result = false;
        NxConfigVo configDTO = null;

        try {
            configDTO = NxUtils.gson.fromJson(_configInfo, NxConfigVo.class);
        } catch (Exception exception) {
            NxLogcat.e("Config Info parse Error : " + exception.toString());
            return false;
        }

        if (configDTO == null) {
            NxLogcat.e("Config DTO is " + configDTO);
            return false;
        }

        // ConfigSever
        NxConfigVo.ConfigServerVo configServerDTO = configDTO.getConfigSever();

        if (configServerDTO != null) {
            String configServerProtocol = configServerDTO.getProtocol();
            String[] configServerAddressArray = configServerDTO.getAddressList();
            String configServerAddress = null;
            try {
                // Only the first address is used. A null or empty list is logged and leaves the
                // address null, and the configuration worker still receives that null domain
                // below.
                configServerAddress = configServerAddressArray[0];
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                NxLogcat.e("logServer AddressList Error : " + e.toString());
            }

            NxLogcat.d("Config Server protocol : " + configServerProtocol);
            NxLogcat.d("Config Server address : " + configServerAddress);

            configurationWorker.setProtocol(configServerProtocol);
            configurationWorker.setDomain(configServerAddress);
        }

        // Logserver
        NxConfigVo.LogServerVo logServerDTO = configDTO.getLogServer();

        if (logServerDTO != null) {
            String logServerProtocol = logServerDTO.getProtocol();
            String[] logServerAddressArray = logServerDTO.getAddressList();
            String logServerAddress = null;
            try {
                logServerAddress = logServerAddressArray[0];
            } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
                NxLogcat.e("logServer AddressList Error : " + e.toString());
            }

            NxLogcat.d("Log Server protocol : " + logServerProtocol);
            NxLogcat.d("Log Server address : " + logServerAddress);

            // Unlike the config server, the log server keeps its current protocol and domain when
            // no address is given.
            if (!NxUtils.isNullOrEmpty(logServerAddress)) {
                NxLogSendWorker.setProtocol(logServerProtocol);
                NxLogSendWorker.setDomain(logServerAddress, NxLogSendWorker.PRIORITY_LOW_LEVEL);
            }
        }

        // Environment
        NxConfigVo.EnvironmentVo environmentDTO = configDTO.getEnvironment();
        if (environmentDTO != null) {
            int storageCapacity = environmentDTO.getStorageCapacity();
            int chunkCount = environmentDTO.getChunkCount();
            String logSendPeriod = environmentDTO.getLogPeriod();
            String configPeriod = environmentDTO.getReloadPeriod();
            String snapshotPeriod = environmentDTO.getSnapshotPeriod();

            NxLogcat.d("Environment, mobile storage capacity : " + storageCapacity);
            NxLogcat.d("Environment, mobile chunk count : " + chunkCount);
            NxLogcat.d("Environment, mobile log send preiod : " + logSendPeriod);
            NxLogcat.d("Environment, reload Period : " + configPeriod);
            NxLogcat.d("Environment, snapshot : " + snapshotPeriod);

            NxDatabase database = NxDatabase.getInstance(NxContextManager.getInstance().getContext());
            database.setStorageLimitCount(storageCapacity);

            if (setPeriod(configPeriod, CONFIGURATION)) {
                cancelConfiguration();
                // The next reload waits one full new period instead of running at once.
                scheduleConfiguration(this.configPeriod, this.configPeriod, this.configTimeType);
            }

            logSendWorker.setSendLimitCount(chunkCount);

            if (setPeriod(logSendPeriod, DISTPATCHER)) {
                cancelLogSender();
                scheduleLogSender(this.senderPeriod, this.senderPeriod, this.sendTimeType);
            }

            // When snapshots are off, snapshotPeriod is not updated, so a later enable starts from
            // the old period.
            if (NxSystemInfo.getInstance().isSystemsnapshotOn()) {
                if (setPeriod(snapshotPeriod, SNAPSHOT)) {
                    cancelSnapshot();
                    scheduleSnapshot(this.snapshotPeriod, this.snapshotPeriod, this.snapshotTimeType);
                }
            }
        }

        return result = true;
    }
}
