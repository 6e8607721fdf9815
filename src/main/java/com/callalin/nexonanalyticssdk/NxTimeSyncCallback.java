package com.callalin.nexonanalyticssdk;

/**
 * Receives the time-sync server's answer.
 */
interface NxTimeSyncCallback {
    void setUpTimeSyncInfo(String timeSyncInfo);
}
