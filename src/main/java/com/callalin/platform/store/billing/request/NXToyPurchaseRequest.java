package com.callalin.platform.store.billing.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.platform.store.billing.result.NXToyPurchaseResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the vendor's purchase data for a stamp to the store server, which verifies it and answers
 * the stamp token.
 */
public class NXToyPurchaseRequest extends NXToyStoreRequest {

    public NXToyPurchaseRequest(String stampId, String purchaseData) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/stamp/purchase");
        Map<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("stamp_id", stampId);
        bodyArguments.put("purchase_data", purchaseData);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyPurchaseResult.class);
    }
}
