package com.callalin.core.requestpostman.result;

import com.callalin.core.util.NXJsonUtil;

/**
 * Outcome of an SDK call or server request. errorCode is NXToyErrorCode.SUCCESS's code (0) on
 * success. Subclasses add a public result field that Gson fills from the server's JSON.
 */
public class NXToyResult {
    public int errorCode;
    public String errorText;
    public String errorDetail;
    /**
     * An NXToyRequestTag value naming the call this result answers.
     */
    public int requestTag;

    public NXToyResult() {
        this(0, "", "");
    }

    public NXToyResult(int errorCode, String errorText) {
        this(errorCode, errorText, "");
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail) {
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.errorDetail = errorDetail;
    }

    public NXToyResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        this(errorCode, errorText, errorDetail);
        this.requestTag = requestTag;
    }

    @Override
    public String toString() {
        return NXJsonUtil.toJsonString(this);
    }
}
