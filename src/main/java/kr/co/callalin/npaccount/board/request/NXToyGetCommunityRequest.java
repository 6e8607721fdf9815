package kr.co.callalin.npaccount.board.request;

import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyCommunityRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.co.callalin.npaccount.board.result.NXToyGetCommunityResult;

/**
 * Asks the community server for the home of this client's community in the given country.
 */
public class NXToyGetCommunityRequest extends NXToyCommunityRequest {

    public NXToyGetCommunityRequest(String clientId, String country) {
        super.setMethod(NXToyRequestMethod.GET);
        super.addPathToHttpURL("/api/v1/community/home?clientID=" + encode(clientId) + "&country=" + encode(country));
        super.setResultClass(NXToyGetCommunityResult.class);
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
