package com.callalin.pub.bar.network;

/**
 * HTTP method of a patch API request.
 */
public enum HttpMethod {
    POST
}
