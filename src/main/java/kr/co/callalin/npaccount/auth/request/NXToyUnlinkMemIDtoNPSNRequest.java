package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;

/**
 * POST to /sdk/unlinkMemIDtoNPSN.nx: removes the link of the given SNS type from the session's
 * npsn. Both directions use the NPSN crypto type.
 */
public class NXToyUnlinkMemIDtoNPSNRequest extends NXToyBoltRequest {

	public NXToyUnlinkMemIDtoNPSNRequest(int snsType) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/unlinkMemIDtoNPSN.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("memType", snsType);
		setMessageBody(bodyArguments);
		setResultClass(NXToyResult.class);
	}
}
