package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;

/**
 * POST to /sdk/validatePolicy.nx: hands the policy of the given code its data (a birthday, a phone
 * number and a method) and answers with the code the server settled on (V1).
 */
public class NXToyValidatePolicyRequest extends NXToyBoltRequest {

	public NXToyValidatePolicyRequest(int code, Map<String, Object> data) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/validatePolicy.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("code", code);
		bodyArguments.put("data", data);
		setMessageBody(bodyArguments);
		setResultClass(NXToyValidatePolicyResult.class);
	}
}
