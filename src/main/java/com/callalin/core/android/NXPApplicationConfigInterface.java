package com.callalin.core.android;

import android.support.annotation.NonNull;

/**
 * The application's SDK settings: its service and client ids and the server of each type.
 */
public interface NXPApplicationConfigInterface {

    /**
     * The servers the SDK talks to.
     */
    enum ServerType {
        Bolt,
        Push,
        Store,
        Community,
        Page,
        Arena
    }

    @NonNull
    String getServiceId();

    @NonNull
    String getClientId();

    @NonNull
    ServerURL getServerURL(@NonNull ServerType serverType);

    /**
     * The base URL of one server: scheme, host and port, with no trailing slash.
     */
    class ServerURL {
        private final String url;

        public ServerURL(@NonNull String url) {
            this.url = url;
        }

        @NonNull
        public String getUrl() {
            return url;
        }
    }
}
