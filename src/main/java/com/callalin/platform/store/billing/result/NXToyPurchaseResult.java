package com.callalin.platform.store.billing.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A verified purchase: the stamp and the token that finishes it.
 */
public class NXToyPurchaseResult extends NXToyResult {
    public String stamp_id;
    public String stamp_token;
}
