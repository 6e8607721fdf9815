/*
 * Builds a POST to /stamp/restore with only the user id, and parses the answer as a restore result
 * listing stamps that were paid but not finished.
 */
package com.callalin.platform.store.billing.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.platform.store.billing.result.NXToyRestoreResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the store server for the user's stamps that were paid but not finished.
 */
public class NXToyRestoreRequest extends NXToyStoreRequest {

    public NXToyRestoreRequest(String userId) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/stamp/restore");
        Map<String, Object> bodyArguments = new HashMap<>();
        // The user id is the only value sent, so the server alone decides which stamps come back.
        bodyArguments.put("user_id", userId);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyRestoreResult.class);
    }
}
