package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

/**
 * POST to /sdk/linkDevice.nx with the link code another device of the account shows; the answer is
 * that account's login. Both directions use the COMMON crypto type.
 */
public class NXToyLinkDeviceRequest extends NXToyBoltRequest {

	public NXToyLinkDeviceRequest(String linkCode, int memType) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/linkDevice.nx");

		this.encryptType = NXToyCryptoType.COMMON;
		this.decryptType = NXToyCryptoType.COMMON;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("linkCode", linkCode);
		bodyArguments.put("memType", memType);
		bodyArguments.put("uuid", NXToyCommonPreferenceController.getInstance().getUUID());
		setMessageBody(bodyArguments);
		setResultClass(NXToyLoginResult.class);
	}
}
