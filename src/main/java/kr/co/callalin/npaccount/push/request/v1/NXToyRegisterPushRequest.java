/*
 * Builds the POST request that registers a push token, with the same body as the push-on request:
 * service id, npsn, npToken, the stored uuid, the token and platform "1". Everything is set in the
 * constructor, from the session as it stands at that moment.
 */
package kr.co.callalin.npaccount.push.request.v1;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers this device's push token with the push server at /sdk/push/register (push version 1).
 */
public class NXToyRegisterPushRequest extends NXToyPushRequest {

    public NXToyRegisterPushRequest(String pushToken) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/push/register");
        NXToySession session = NXToySessionManager.getInstance().getSession();
        Map<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("svcID", session.getServiceId());
        bodyArguments.put("npsn", session.getNpsn());
        bodyArguments.put("npToken", session.getNptoken());
        bodyArguments.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        // The token is stored as given; HashMap accepts null values, so a null token is not
        // rejected here.
        bodyArguments.put("pushToken", pushToken);

        // platform 1: android
        bodyArguments.put("platform", "1");
        super.setMessageBody(bodyArguments);
        // The answer is read as a plain NXToyResult rather than a push-specific result type.
        super.setResultClass(NXToyResult.class);
    }
}
