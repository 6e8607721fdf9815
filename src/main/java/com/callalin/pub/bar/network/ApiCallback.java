package com.callalin.pub.bar.network;

import com.callalin.pub.bar.ApiResponse;

/**
 * Receives the answer of a patch API request, on the request's own thread.
 */
public interface ApiCallback {
    void onResponse(ApiResponse response);
}
