package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;

/**
 * POST to /sdk/linkMemIDtoNPSN.nx: links the SNS id of the given type to the session's npsn. Both
 * directions use the NPSN crypto type.
 */
public class NXToyLinkMemIDtoNPSNRequest extends NXToyBoltRequest {

	public NXToyLinkMemIDtoNPSNRequest(String snsId, int snsType) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/linkMemIDtoNPSN.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("memID", snsId);
		bodyArguments.put("memType", snsType);
		setMessageBody(bodyArguments);
		setResultClass(NXToyResult.class);
	}
}
