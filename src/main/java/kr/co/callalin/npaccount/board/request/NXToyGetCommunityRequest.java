/*
 * Builds a POST to the community server's home path with the client id and country in the body. It
 * binds NXToyGetCommunityResult as the type the answer is read into.
 */
package kr.co.callalin.npaccount.board.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyCommunityRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;

/**
 * Asks the community server for the home of this client's community in the given country.
 */
public class NXToyGetCommunityRequest extends NXToyCommunityRequest {

    public NXToyGetCommunityRequest(String clientId, String country) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/api/v1/community/home");

        Map<String, Object> bodyArguments = new HashMap<>();
        // The key is clientID, with a capital ID, unlike the parameter name.
        bodyArguments.put("clientID", clientId);
        bodyArguments.put("country", country);
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyGetCommunityResult.class);
    }
}
