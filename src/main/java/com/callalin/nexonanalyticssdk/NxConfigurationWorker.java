/*
 * Runnable that builds the configuration URL, requests it with the game's service id, and hands
 * the answer to the callback. setProtocol and setDomain must both be called before run to use a
 * custom server. If either value is null or empty, run uses NxLogSendWorker's log protocol and
 * host instead. The callback runs on whatever thread executes run.
 */
package com.callalin.nexonanalyticssdk;

import java.util.Map;

/**
 * Fetches the remote configuration. Until the configuration names its own server, it is asked on
 * the host logs go to.
 */
class NxConfigurationWorker implements Runnable {
    static final String PATH = "/client.config";

    private final NxConfigurationSetupCallback callback;
    private String protocol;
    private String domain;

    NxConfigurationWorker(NxConfigurationSetupCallback callback) {
        this.callback = callback;
    }

    void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    void setDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public void run() {
        String url;
        // Both parts are required, so a protocol set without a domain still falls back to the log
        // host.
        if (NxUtils.isNullOrEmpty(protocol) || NxUtils.isNullOrEmpty(domain)) {
            url = NxUtils.serverUrl(NxLogSendWorker.logProtocol, NxLogSendWorker.logSendHostUri, PATH);
        } else {
            url = NxUtils.serverUrl(protocol, domain, PATH);
        }
        Map<String, Object> clientInfo = NxLogInfo.getInstance().getGameClientInfo();
        // A missing client info map gives a null service id, which is still passed to the request
        // as it is.
        String serviceId = clientInfo == null ? null : (String) clientInfo.get(NxLogInfo.KEY_SERVICE_ID);

        String configInfo = NxNetwork.getInstance().getInfo(url, NxLogInfo.KEY_SERVICE_ID, serviceId);
        // A null answer is dropped, so the callback is only ever called with a non-null string.
        if (configInfo != null) {
            callback.setupConfigurationInfo(configInfo);
        }
    }
}
