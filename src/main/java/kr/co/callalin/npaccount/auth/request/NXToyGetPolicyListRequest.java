/*
 * Builds a request for the user's whole V2 policy list, sending an empty body under NPSN crypto
 * both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;

/**
 * POST to /sdk/getPolicyList.nx: every policy of the user (V2).
 */
public class NXToyGetPolicyListRequest extends NXToyBoltRequest {

	public NXToyGetPolicyListRequest() {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getPolicyList.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		// With no arguments in the body, the user is known only from the header that
		// setRequestHeader() adds.
		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		setMessageBody(bodyArguments);
		// Unlike the single-category V1 request, the answer is read into the list result class.
		setResultClass(NXToyGetPolicyListResult.class);
	}
}
