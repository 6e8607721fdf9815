/*
 * Reads the service key, service id, client id and game id from the manifest through
 * NXToyApplicationInfoUtil on every call, using the application context from the given
 * NXPContextInterface. Each ServerType maps to a fixed default host. Nothing is cached, so each
 * getter reads the context at the time of the call.
 */
package com.callalin.core.android;

import android.content.Context;
import android.support.annotation.NonNull;

import com.callalin.core.util.NXToyApplicationInfoUtil;

/**
 * The config the application declares: ids from the manifest meta-data, and the SDK's default
 * server hosts.
 */
public class NXPDefaultApplicationConfig implements NXPApplicationConfigInterface {

    /**
     * Transient, so that a stored config holds only its own values; the context is given again
     * when the config is rebuilt.
     */
    private transient NXPContextInterface contextInterface;

    /**
     * Only the reference is kept; the context is fetched later, each time a getter runs.
     */
    public NXPDefaultApplicationConfig(@NonNull NXPContextInterface contextInterface) {
        this.contextInterface = contextInterface;
    }

    @NonNull
    public String getServiceKey() {
        return NXToyApplicationInfoUtil.getServiceKey(getContext());
    }

    @Override
    @NonNull
    public String getServiceId() {
        return NXToyApplicationInfoUtil.getServiceID(getContext());
    }

    @Override
    @NonNull
    public String getClientId() {
        return NXToyApplicationInfoUtil.getClientID(getContext());
    }

    @NonNull
    public String getGameId() {
        return NXToyApplicationInfoUtil.getGameID(getContext());
    }

    @Override
    @NonNull
    public ServerURL getServerURL(@NonNull ServerType serverType) {
        String url;
        // Bolt and any ServerType without its own case share the default branch, so a type with no
        // case gets the Bolt host.
        switch (serverType) {
            case Push:
                url = "https://push.example";
                break;
            case Store:
                url = "https://store.example";
                break;
            case Community:
                url = "https://community.example";
                break;
            case Page:
                url = "https://page.example";
                break;
            case Arena:
                url = "https://arena.example";
                break;
            case Bolt:
            default:
                url = "https://bolt.example";
                break;
        }
        // A new ServerURL is built on each call; NXPApplicationConfigManager may replace its
        // scheme and host with the server setting.
        return new ServerURL(url);
    }

    private Context getContext() {
        return contextInterface.getApplicationContext();
    }
}
