package com.callalin.nexonanalyticssdk;

/**
 * Status code and first body line of one HTTP exchange.
 */
class NxResponse {
    private final int statusCode;
    private final String body;

    NxResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getBody() {
        return body;
    }
}
