/*
 * Builds a request that asks the server to keep a phone number under the user's V2 policy, with
 * NPSN crypto both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * POST to /sdk/putPhoneNumberPolicy.nx: keeps the phone number under the user's policy (V2).
 */
public class NXToyPutPhoneNumberPolicyRequest extends NXToyBoltRequest {

	public NXToyPutPhoneNumberPolicyRequest(String phoneNumber) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/putPhoneNumberPolicy.nx");

		// As in the other policy requests, no cryptoKey is assigned, so the base request provides
		// the NPSN key.
		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// The number is sent under "phone" just as the caller passed it; nothing here trims it or
		// checks its format.
		bodyArguments.put("phone", phoneNumber);
		setMessageBody(bodyArguments);
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
