package com.callalin.core.requestpostman.constants;

import com.android.volley.Request;

/**
 * HTTP methods of toy requests; getValue gives Volley's method code.
 */
public enum NXToyRequestMethod {
    POST(Request.Method.POST);

    private final int value;

    NXToyRequestMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
