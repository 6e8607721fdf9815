/*
 * Builds a request for the current user's account details, sending an empty body under NPSN crypto
 * both ways.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyUserInfoResult;

/**
 * POST to /sdk/getUserInfo.nx for the session's user. Both directions use the NPSN crypto type.
 */
public class NXToyGetUserInfoRequest extends NXToyBoltRequest {

	public NXToyGetUserInfoRequest() {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getUserInfo.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		// The no-argument setRequestHeader() is used rather than the overload that takes a
		// session, so the request belongs to whatever session the base request uses.
		setRequestHeader();
		// The body is an empty map because the server needs no arguments.
		setMessageBody(new HashMap<String, Object>());
		setResultClass(NXToyUserInfoResult.class);
	}
}
