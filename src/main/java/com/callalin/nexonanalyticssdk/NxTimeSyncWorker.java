package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * Asks the analytics server for the time, the log server and whether logging is on, on the host
 * logs go to, then opens the first summary window.
 */
class NxTimeSyncWorker implements Runnable {
    static final String PATH = "/client.timesync";

    private final NxTimeSyncCallback callback;

    NxTimeSyncWorker(NxTimeSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = NxUtils.serverUrl(NxLogSendWorker.logProtocol, NxLogSendWorker.logSendHostUri, PATH);
        Map<String, Object> clientInfo = NxLogInfo.getInstance().getGameClientInfo();
        String serviceId = clientInfo == null ? null : (String) clientInfo.get(NxLogInfo.KEY_SERVICE_ID);

        String timeSyncInfo = NxNetwork.getInstance().getInfo(url, NxLogInfo.KEY_SERVICE_ID, serviceId);
        if (timeSyncInfo != null) {
            callback.setUpTimeSyncInfo(timeSyncInfo);
        }
        // After a sync the window starts at the server's time; without one, at the device's.
        NxLogSummaryWorker.initalizeSummaryBeginTime();
    }
}
