package com.callalin.platform.store.billing.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * The user's stamps that were paid but not finished.
 */
public class NXToyRestoreResult extends NXToyResult {
    public List<RestoreStamp> restore_stamps;

    /**
     * service_payload and stamp_payload are Base64 of JSON objects.
     */
    public static class RestoreStamp {
        public String stamp_id;
        public String stamp_token;
        public String service_payload;
        public String stamp_payload;
        public List<String> product_ids;

        @Override
        public String toString() {
            return "{stamp_id:" + stamp_id + ", stamp_token:" + stamp_token + ", product_ids:" + product_ids
                    + ", service_payload:" + service_payload + ", stamp_payload:" + stamp_payload + "}";
        }
    }
}
