/*
 * Builds a POST request that looks up a serial number from a membership ID, using COMMON crypto
 * both ways. The member type is always in the body. The member ID, business token and access token
 * are each added only when NXStringUtil.isNotNull accepts them, so absent values leave their keys
 * out of the body.
 */
package kr.co.callalin.npaccount.auth.request;

import android.support.annotation.Nullable;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.util.NXStringUtil;

import java.util.HashMap;

import kr.co.callalin.npaccount.auth.result.NXToyGetNexonSNByMembershipIdResult;

public class NXToyGetNexonSNByMembershipIdRequest extends NXToyBoltRequest {

	public NXToyGetNexonSNByMembershipIdRequest(int loginType, String memId, @Nullable String fbBizToken,
												@Nullable String naverAccessToken) {
		setMethod(NXToyRequestMethod.POST);
		addPathToHttpURL("/sdk/getNexonSNByMembershipId.nx");

		this.encryptType = NXToyCryptoType.COMMON;
		this.decryptType = NXToyCryptoType.COMMON;

		setRequestHeader();
		HashMap<String, Object> bodyArguments = new HashMap<>();
		// The loginType argument is sent under the memType key.
		bodyArguments.put("memType", loginType);
		if (NXStringUtil.isNotNull(memId)) {
			bodyArguments.put("memID", memId);
		}
		// fbBizToken is sent under bizToken and naverAccessToken under accessToken, so the body
		// keys differ from the parameter names.
		if (NXStringUtil.isNotNull(fbBizToken)) {
			bodyArguments.put("bizToken", fbBizToken);
		}
		if (NXStringUtil.isNotNull(naverAccessToken)) {
			bodyArguments.put("accessToken", naverAccessToken);
		}
		setMessageBody(bodyArguments);
		setResultClass(NXToyGetNexonSNByMembershipIdResult.class);
	}
}
