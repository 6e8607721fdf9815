package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;

/**
 * POST to /sdk/putFundsSettlementPolicy.nx: the user's birthday ("yyyyMM") for the funds-settlement
 * policy, with the SIM's network and country codes (0 without a SIM).
 */
public class NXToyPutFundsSettlementPolicyRequest extends NXToyBoltRequest {

	public NXToyPutFundsSettlementPolicyRequest(int mnc, int mcc, String birthday) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/putFundsSettlementPolicy.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("mnc", mnc);
		bodyArguments.put("mcc", mcc);
		bodyArguments.put("birthday", birthday);
		setMessageBody(bodyArguments);
		setResultClass(NXToyFundsSettlementPolicyResult.class);
	}
}
