package com.callalin.platform.store.billing.result;

import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * An issued stamp. For OneStore the payload is Base64 of {"stamp_id", "user_id"}.
 */
public class NXToyIssueResult extends NXToyResult {
    public String stamp_id;
    public String enc_user_id;
    public String payload;
}
