package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;

/**
 * A request to the push server. Body and answer are plain JSON.
 */
public class NXToyPushRequest extends NXToyRequest {

    public NXToyPushRequest() {
        super(NXPApplicationConfigInterface.ServerType.Push);
    }
}
