/*
 * Lets the service key, service id, client id and game id be replaced at runtime by parsing a
 * single service key. Each getter returns the field when it is set and otherwise defers to the
 * inherited default. setServiceKey fills all four fields together.
 */
package kr.co.callalin.npaccount;

import android.support.annotation.NonNull;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.android.NXPContextInterface;
import com.callalin.core.android.NXPDefaultApplicationConfig;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXToyApplicationInfoUtil;

/**
 * Application config whose service key, service id, client id and game id can be overridden
 * by setting a service key; unset values fall back to the default config.
 */
public class NXPToyApplicationConfig extends NXPDefaultApplicationConfig {

    private String serviceKey;
    private String serviceId;
    private String clientId;
    private String gameId;

    public NXPToyApplicationConfig(@NonNull NXPContextInterface contextInterface) {
        super(contextInterface);
    }

    /**
     * The private constructor binds the config to the NXPApplicationManager singleton as its
     * context interface.
     */
    private NXPToyApplicationConfig() {
        super(NXPApplicationManager.getInstance());
    }

    @Override
    @NonNull
    public String getServiceKey() {
        // serviceKey is null until a successful setServiceKey call, so the inherited value applies
        // until then.
        if (serviceKey != null) {
            return this.serviceKey;
        } else {
            return super.getServiceKey();
        }
    }

    @Override
    @NonNull
    public String getServiceId() {
        if (serviceId != null) {
            return this.serviceId;
        } else {
            return super.getServiceId();
        }
    }

    @Override
    @NonNull
    public String getClientId() {
        if (clientId != null) {
            return this.clientId;
        } else {
            return super.getClientId();
        }
    }

    @Override
    @NonNull
    public String getGameId() {
        if (gameId != null) {
            return this.gameId;
        } else {
            return super.getGameId();
        }
    }

    /**
     * Reports a bad key by returning false instead of propagating the exception.
     */
    public boolean setServiceKey(@NonNull String serviceKey) throws IllegalArgumentException {
        boolean result = true;
        try {
            // All three parts are read before any field is written, so if any read throws, the
            // previous four values stay unchanged.
            String serviceId = NXToyApplicationInfoUtil.getValueOfServiceKeyAtIndex(serviceKey, 0);
            String clientId = NXToyApplicationInfoUtil.getValueOfServiceKeyAtIndex(serviceKey, 1);
            String gameId = NXToyApplicationInfoUtil.getValueOfServiceKeyAtIndex(serviceKey, 2);

            // The four fields change together, which keeps the id getters consistent with
            // getServiceKey.
            this.serviceKey = serviceKey;
            this.serviceId = serviceId;
            this.clientId = clientId;
            this.gameId = gameId;
        } catch(Exception e) {
            result = false;
            ToyLog.d("Invalid ServiceKey: " + serviceKey + ". Exception: " + e.toString());
            e.printStackTrace();
        }
        return result;
    }
}
