/*
 * Builds a POST request to the join-service-list endpoint. The body holds only the member type.
 * NPSN crypto applies both ways, and the reply is parsed into NXPGetJoinServiceListByNpsnResult.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXPGetJoinServiceListByNpsnResult;

public class NXPGetJoinServiceListByNpsnRequest extends NXToyBoltRequest {

	public NXPGetJoinServiceListByNpsnRequest(int memType) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getJoinServiceListByNpsn.nx");

		// The same NPSN crypto type is set for the outgoing body and for decoding the reply.
		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		Map<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("memType", memType);
		setMessageBody(bodyArguments);
		setResultClass(NXPGetJoinServiceListByNpsnResult.class);
	}
}
