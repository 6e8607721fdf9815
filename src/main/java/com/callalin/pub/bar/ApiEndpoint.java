/*
 * Maps each patch API operation to the path that is appended to the host URL.
 */
package com.callalin.pub.bar;

/**
 * Paths of the patch API.
 */
enum ApiEndpoint {
    VERSION_CHECK("/pub/v1/version"),
    REPORT("/pub/v1/report");

    private final String path;

    ApiEndpoint(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }
}
