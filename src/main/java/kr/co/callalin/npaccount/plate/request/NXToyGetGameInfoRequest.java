/*
 * Builds the game-info request, shaped like the base-plate request: a POST carrying only the
 * locale, COMMON crypto both ways, and the reply parsed into NXToyGameInfoResult.
 */
package kr.co.callalin.npaccount.plate.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.plate.result.NXToyGameInfoResult;

/**
 * POST to /sdk/getGameInfo.nx: the game's information in the given locale.
 */
public class NXToyGetGameInfoRequest extends NXToyBoltRequest {

    public NXToyGetGameInfoRequest(String locale) {
        setMethod(NXToyRequestMethod.POST);
        addPathToHttpURL("/sdk/getGameInfo.nx");

        // Body and reply share the COMMON crypto type.
        this.encryptType = NXToyCryptoType.COMMON;
        this.decryptType = NXToyCryptoType.COMMON;

        setRequestHeader();
        HashMap<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put("locale", locale);
        setMessageBody(bodyArguments);
        // The reply fills NXToyGameInfoResult's title, rating, rating descriptors and company
        // fields.
        setResultClass(NXToyGameInfoResult.class);
    }
}
