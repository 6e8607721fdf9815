package com.callalin.pub.bar;

/**
 * Hosts of the patch API. The system property "callalin.server", when set, replaces scheme, host
 * and port; the host named here stays the default.
 */
enum ApiHost {
    PATCH("https://patch.example");

    private final String url;

    ApiHost(String url) {
        this.url = url;
    }

    String getUrl() {
        String server = System.getProperty("callalin.server");
        return server != null && server.length() > 0 ? server : url;
    }
}
