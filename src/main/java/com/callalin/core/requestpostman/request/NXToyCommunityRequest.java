package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;

/**
 * A request to the community server. Body and answer are plain JSON.
 */
public class NXToyCommunityRequest extends NXToyRequest {

    public NXToyCommunityRequest() {
        super(NXPApplicationConfigInterface.ServerType.Community);
    }
}
