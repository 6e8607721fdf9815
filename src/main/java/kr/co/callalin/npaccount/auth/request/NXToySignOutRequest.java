package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.HashMap;

/**
 * POST to /sdk/signOut.nx: ends the session's token on the server. Both directions use the NPSN
 * crypto type.
 */
public class NXToySignOutRequest extends NXToyBoltRequest {

	public NXToySignOutRequest() {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/signOut.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;

		setRequestHeader();
		setMessageBody(new HashMap<String, Object>());
		setResultClass(NXToyResult.class);
	}
}
