/*
 * Builds the POST request that turns pushes on for one push token. The constructor does all the
 * work: it sets the path, fills the body map from the current session, the stored uuid and the
 * given token, and names the class the answer becomes. The session is read once here, so the body
 * carries the values current when the request is built.
 */
package kr.co.callalin.npaccount.push.request.v1;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyPushRequest;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.push.result.v1.NXToyOnPushResult;

/**
 * Turns pushes on for this device's push token at /sdk/push/on (push version 1).
 */
public class NXToyOnPushRequest extends NXToyPushRequest {

    public NXToyOnPushRequest(String pushToken) {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/push/on");
        // The session's fields are read with no null check, so a null session would throw
        // NullPointerException in this constructor.
        NXToySession session = NXToySessionManager.getInstance().getSession();
        Map<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("svcID", session.getServiceId());
        bodyArguments.put("npsn", session.getNpsn());
        bodyArguments.put("npToken", session.getNptoken());
        bodyArguments.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
        bodyArguments.put("pushToken", pushToken);

        // platform 1: android
        bodyArguments.put("platform", "1");
        super.setMessageBody(bodyArguments);
        super.setResultClass(NXToyOnPushResult.class);
    }
}
