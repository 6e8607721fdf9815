/*
 * Builds a POST to /stamp/issue asking for a stamp for one product. The body joins the caller's
 * user, product and client ids and JSON arguments with the store's user type, market type and
 * ticket. The answer is parsed as an issue result holding the stamp id, the encrypted user id and
 * the payload.
 */
package com.callalin.platform.store.billing.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyStoreRequest;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.result.NXToyIssueResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the store server for a stamp for one product: the stamp id and the developer payload the
 * vendor purchase carries.
 */
public class NXToyIssueRequest extends NXToyStoreRequest {

    public NXToyIssueRequest(String userId, String productId, String clientId, JSONObject meta, JSONObject servicePayload, JSONObject stampParameters, String issueType) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/stamp/issue");
        Map<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("user_id", userId);
        // These three values come from the store class, not the caller, so they reflect its state
        // at the moment this constructor runs.
        bodyArguments.put("user_type", NexonStore.USER_TYPE);
        bodyArguments.put("product_id", productId);
        bodyArguments.put("client_id", clientId);
        bodyArguments.put("market_type", NexonStore.getMarketType());
        bodyArguments.put("ticket", NexonStore.getTicket());
        bodyArguments.put("meta", meta);
        bodyArguments.put("service_payload", servicePayload);
        bodyArguments.put("stamp_parameters", stampParameters);
        bodyArguments.put("issue_type", issueType);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyIssueResult.class);
    }
}
