/*
 * Builds a V1 request for the user's policies in one category, such as "purchase" or "terms", with
 * NPSN crypto both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;

/**
 * POST to /sdk/getPolicy.nx: the user's V1 policies of one category ("purchase", "terms").
 */
public class NXToyGetPolicyRequest extends NXToyBoltRequest {

	public NXToyGetPolicyRequest(String category) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getPolicy.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// The category is sent as given and is not checked against known names, so any string
		// reaches the server unchanged.
		bodyArguments.put("category", category);
		setMessageBody(bodyArguments);
		// This uses the V1 result class, not the list class that the V2 policy list uses.
		setResultClass(NXToyPolicyResult.class);
	}
}
