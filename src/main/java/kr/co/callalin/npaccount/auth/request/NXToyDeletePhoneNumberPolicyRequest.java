/*
 * Builds a request that asks the server to remove a phone number from the user's V2 policy, using
 * NPSN crypto both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * POST to /sdk/deletePhoneNumberPolicy.nx: removes the phone number from the user's policy (V2).
 */
public class NXToyDeletePhoneNumberPolicyRequest extends NXToyBoltRequest {

	public NXToyDeletePhoneNumberPolicyRequest(String phoneNumber) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/deletePhoneNumberPolicy.nx");

		// No cryptoKey is set here, unlike the request built from a given session, so the NPSN key
		// is whatever the base request supplies.
		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// The number is put under "phone" as given; the constructor checks neither null nor
		// format.
		bodyArguments.put("phone", phoneNumber);
		setMessageBody(bodyArguments);
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
