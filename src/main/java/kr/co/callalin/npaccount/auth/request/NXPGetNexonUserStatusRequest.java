/*
 * Builds a POST request to the user-status endpoint. It matches the join-service-list request
 * except for the path and the result class: NPSN crypto both ways and a body holding only memType.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXPGetNexonUserStatusResult;

public class NXPGetNexonUserStatusRequest extends NXToyBoltRequest {

	public NXPGetNexonUserStatusRequest(int memType) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getNexonUserStatus.nx");

		// Encryption and decryption both use the NPSN type, so the reply is decoded the same way
		// the body is encoded.
		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("memType", memType);
		setMessageBody(bodyArguments);
		setResultClass(NXPGetNexonUserStatusResult.class);
	}
}
