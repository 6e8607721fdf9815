/*
 * Builds the settings-plate request: a POST whose only body argument is the locale.
 * NXToyPlateManager.showPlate sends it and keeps the returned plate per locale on success.
 */
package kr.co.callalin.npaccount.plate.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.plate.result.NXToyBasePlateResult;

/**
 * POST to /sdk/getBasePlate.nx: the service's settings plate in the given locale.
 */
public class NXToyGetBasePlateRequest extends NXToyBoltRequest {

    public NXToyGetBasePlateRequest(String locale) {
        setMethod(NXToyRequestMethod.POST);
        addPathToHttpURL("/sdk/getBasePlate.nx");

        // The request body and the reply both use the COMMON crypto type.
        this.encryptType = NXToyCryptoType.COMMON;
        this.decryptType = NXToyCryptoType.COMMON;

        setRequestHeader();
        HashMap<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("locale", locale);
        setMessageBody(bodyArguments);
        // The reply is parsed into NXToyBasePlateResult, whose result field showPlate stores as
        // JSON.
        setResultClass(NXToyBasePlateResult.class);
    }
}
