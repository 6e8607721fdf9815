package com.callalin.core.toylog.model;

import com.callalin.core.requestpostman.request.NXToyByteArrayRequest;

/**
 * A buffered log record with the Volley request that sends it. Equality is identity, so the buffer
 * removes exactly the record that was sent.
 */
public class NXToyLogRequest {
    private boolean sentLog;
    private NXToyByteArrayRequest volleyByteArrayRequest;
    private NXToyLog toyLog;

    public boolean isSentLog() {
        return sentLog;
    }

    public void setSentLog(boolean sentLog) {
        this.sentLog = sentLog;
    }

    public NXToyByteArrayRequest getVolleyByteArrayRequest() {
        return volleyByteArrayRequest;
    }

    public void setVolleyByteArrayRequest(NXToyByteArrayRequest volleyByteArrayRequest) {
        this.volleyByteArrayRequest = volleyByteArrayRequest;
    }

    public NXToyLog getToyLog() {
        return toyLog;
    }

    public void setToyLog(NXToyLog toyLog) {
        this.toyLog = toyLog;
    }
}
