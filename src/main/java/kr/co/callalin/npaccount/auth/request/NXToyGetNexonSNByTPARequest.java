/*
 * Builds a request that exchanges a web third-party login's token and state for an account serial,
 * using COMMON crypto in both directions.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

/**
 * POST to /sdk/getNexonSNByTPA.nx with the token and state the web third-party login gave. Both
 * directions use COMMON crypto.
 */
public class NXToyGetNexonSNByTPARequest extends NXToyBoltRequest {

	public NXToyGetNexonSNByTPARequest(String tpaToken, String tpaState) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getNexonSNByTPA.nx");

		// COMMON crypto needs no npsn key, so this request can run before a session exists.
		this.encryptType = NXToyCryptoType.COMMON;
		this.decryptType = NXToyCryptoType.COMMON;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// Both values go into the body unchanged; HashMap accepts nulls, so a missing token or
		// state is not rejected here.
		bodyArguments.put("token", tpaToken);
		bodyArguments.put("state", tpaState);
		setMessageBody(bodyArguments);
		setResultClass(NXToyNexonSNResult.class);
	}
}
