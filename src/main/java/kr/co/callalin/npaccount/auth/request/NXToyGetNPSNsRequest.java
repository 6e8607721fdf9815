package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyNPSNsResult;

/**
 * POST to /sdk/getNPSNs.nx with the SNS type and the SNS ids of friends; the answer lists their
 * npsns in the same order. Both directions use the NPSN crypto type.
 */
public class NXToyGetNPSNsRequest extends NXToyBoltRequest {

	public NXToyGetNPSNsRequest(int snsType, List<String> ids) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getNPSNs.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("memType", snsType);
		bodyArguments.put("memIDs", ids);
		setMessageBody(bodyArguments);
		setResultClass(NXToyNPSNsResult.class);
	}
}
