/*
 * Builds a request that asks whether the user has a phone number kept under the V2 policy, with an
 * empty body and NPSN crypto both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;

/**
 * POST to /sdk/getPhoneNumberPolicy.nx: whether the user has a phone number under the policy (V2).
 */
public class NXToyGetPhoneNumberPolicyRequest extends NXToyBoltRequest {

	public NXToyGetPhoneNumberPolicyRequest() {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getPhoneNumberPolicy.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		// The body is still set, as an empty map, because the request sends no arguments; the user
		// comes from what setRequestHeader() adds.
		HashMap<String, Object> bodyArguments = new HashMap<>();
		setMessageBody(bodyArguments);
		// Get, put and delete of the phone-number policy all read their answer into this one
		// result class.
		setResultClass(NXToyPhoneNumberPolicyResult.class);
	}
}
