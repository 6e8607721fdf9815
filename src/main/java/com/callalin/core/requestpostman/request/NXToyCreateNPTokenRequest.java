package com.callalin.core.requestpostman.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.result.NXToyCreateTokenResult;
import com.callalin.core.session.NXToySessionManager;

import java.util.HashMap;

/**
 * POST to /sdk/createNPToken.nx: asks for a new npToken for the session's npsn, proven by the
 * session's umKey. The postman sends it when a request comes back with TOYSERVER_TOKEN_EXPIRED.
 */
public class NXToyCreateNPTokenRequest extends NXToyBoltRequest {

    public NXToyCreateNPTokenRequest() {
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/createNPToken.nx");

        encryptType = NXToyCryptoType.NPSN;
        decryptType = NXToyCryptoType.NPSN;
        super.setRequestHeader();

        HashMap<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("umKey", NXToySessionManager.getInstance().getSession().getUMKey());
        super.setMessageBody(bodyArguments);

        super.setResultClass(NXToyCreateTokenResult.class);
    }
}
