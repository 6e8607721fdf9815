/*
 * Builds a POST to /stamp/finish whose body holds only the stamp token; the answer is parsed as a
 * plain result with no extra fields.
 */
package com.callalin.platform.store.billing.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells the store server that the item of a paid stamp was delivered.
 */
public class NXPFinishRequest extends NXToyStoreRequest {

    public NXPFinishRequest(String stampToken) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/stamp/finish");
        Map<String, Object> bodyArguments = new HashMap<>();
        // The stamp is named by its token here, the one the purchase step answers, not by its
        // stamp id.
        bodyArguments.put("stamp_token", stampToken);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyResult.class);
    }
}
