/*
 * Builds the POST request that registers a device's push token at /sdk/push/token. The constructor
 * assembles the whole message body at once from the current session, the common preference store
 * and the three caller arguments. The values are therefore fixed when the request object is
 * created, and a later change to the session does not reach a request that was already built.
 */
package kr.co.callalin.npaccount.push.request.v2;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

public class NXToyTokenRequest extends NXToyPushRequest {

    public NXToyTokenRequest(String token, String country, String loc) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/push/token");
        NXToySession session = NXToySessionManager.getInstance().getSession();
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        Map<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("svcID", session.getServiceId());
        bodyArguments.put("npToken", session.getNptoken());
        bodyArguments.put("ldid", preferenceController.getUUID());
        bodyArguments.put("udid", preferenceController.getUUID2());
        bodyArguments.put("pushToken", token);
        bodyArguments.put("country", country);
        bodyArguments.put("loc", loc);

        // platform 1: android
        bodyArguments.put("platform", "1");
        bodyArguments.put("appId", preferenceController.getAppId());
        super.setMessageBody(bodyArguments);
        // Responses to this request come back as a plain NXToyResult, not a request-specific
        // result type.
        super.setResultClass(NXToyResult.class);
    }
}
