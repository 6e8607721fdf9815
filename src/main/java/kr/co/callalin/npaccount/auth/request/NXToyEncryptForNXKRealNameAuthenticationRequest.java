package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.model.NXToySession;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyNXKEncryptResult;

/**
 * POST to /sdk/encryptForNXKRealNameAuth.nx for the session that signed in and still needs its
 * real-name authentication. The session need not be the stored one, so its own token and npsn
 * key the request.
 */
public class NXToyEncryptForNXKRealNameAuthenticationRequest extends NXToyBoltRequest {

	public NXToyEncryptForNXKRealNameAuthenticationRequest(NXToySession session) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/encryptForNXKRealNameAuth.nx");

		this.encryptType = NXToyCryptoType.NPSN;
		this.decryptType = NXToyCryptoType.NPSN;
		this.cryptoKey = session.getNpsn();

		setRequestHeader(session);
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("umKey", session.getUMKey());
		setMessageBody(bodyArguments);
		setResultClass(NXToyNXKEncryptResult.class);
	}
}
