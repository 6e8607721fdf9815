package com.callalin.nexonanalyticssdk;

/**
 * Receives the configuration server's answer.
 */
interface NxConfigurationSetupCallback {
    void setupConfigurationInfo(String configInfo);
}
