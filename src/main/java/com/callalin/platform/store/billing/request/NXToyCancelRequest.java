/*
 * Builds a POST to /stamp/cancel carrying the stamp id, a reason and a message, and parses the
 * answer as a plain result.
 */
package com.callalin.platform.store.billing.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Cancels an issued stamp that was never paid.
 */
public class NXToyCancelRequest extends NXToyStoreRequest {

    public NXToyCancelRequest(String stampId, String reason, String message) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/stamp/cancel");
        Map<String, Object> bodyArguments = new HashMap<>();
        // All three values go into the body map as given, with no check for null or empty text.
        bodyArguments.put("stamp_id", stampId);
        bodyArguments.put("reason", reason);
        bodyArguments.put("message", message);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyResult.class);
    }
}
