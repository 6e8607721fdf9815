/*
 * Builds one system-snapshot log on each run. It refreshes the dynamic system information, has
 * NxLogCreator fill a fresh body map from static and dynamic values, and enqueues it as an
 * NXLog_SystemSnapshotM core log.
 */
package com.callalin.nexonanalyticssdk;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

class NxSnapshotWorker implements Runnable {

    @Override
    public void run() {
        NxLogManager localNxLogManager = NxLogManager.getInstance();
        Map<String, Object> systemLogBody = new HashMap();

        NxLogCreator localLogCreator = new NxLogCreator(NxLogInfo.getInstance());

        NxSystemInfo systemInfo = NxSystemInfo.getInstance();

        systemInfo.setApplicationContext(NxContextManager.getInstance().getContext());
        systemInfo.loadDynamicSystemInfo();

        //********************************************************************
        // Query system static and dynamic value and fill into system log body
        //********************************************************************
        localLogCreator.fillSystemLogBody(systemLogBody, systemInfo);

        // elapsedRealtime counts from device boot, including deep sleep, so the timestamp does not
        // move when the wall clock is changed.
        localNxLogManager.enqueueCoreLog(SystemClock.elapsedRealtime(), "NXLog_SystemSnapshotM", systemLogBody, false);
    }
}
