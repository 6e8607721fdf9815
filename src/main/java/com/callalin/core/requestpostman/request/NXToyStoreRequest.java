package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;

/**
 * A request to the store server. Body and answer are plain JSON.
 */
public class NXToyStoreRequest extends NXToyRequest {

    public NXToyStoreRequest() {
        super(NXPApplicationConfigInterface.ServerType.Store);
    }
}
