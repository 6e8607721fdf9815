/*
 * Builds a POST request to recoverUser.nx whose body mirrors sign-in. It carries the user ID, the
 * stored UUID, the member type, the terms API version and an optional map of device and account
 * details, all under COMMON crypto. The reply is parsed as NXToyLoginResult. For the NXCom type
 * with an email ID, the password is sent as a hex HMAC-SHA256 digest; in every other case it is
 * sent as its plain text inside the body.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXStringUtil;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

public class NXToyRecoverUserRequest extends NXToyBoltRequest {

	/**
	 * 복구 처리 요청
	 * @param userID : user ID (NXCom: email string)
	 * @param password : user password
	 * @param memType : memberTypeId
	 * @param optionalMessageBody : optional message body
	 */
	public NXToyRecoverUserRequest(String userID, char[] password, int memType,
									 NXToySignInRequestOptionalBody optionalMessageBody) {
		super.setMethod(NXToyRequestMethod.POST);
		super.addPathToHttpURL("/sdk/recoverUser.nx");

		this.encryptType = NXToyCryptoType.COMMON;
		this.decryptType = NXToyCryptoType.COMMON;

		super.setRequestHeader();
		super.setResultClass(NXToyLoginResult.class);

		// Set Body
		HashMap<String, Object> bodyArguments = new HashMap<>();
		bodyArguments.put("userID", userID);
		NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();
		bodyArguments.put("uuid", commonPreferenceController.getUUID());
		bodyArguments.put("memType", memType);
		bodyArguments.put("termsApiVer", commonPreferenceController.getTermsApiVer());

		// optionalMessageBody must be non-null, because its five getters are called here to fill a
		// nested map sent under the optional key.
		HashMap<String, String> optionalInfo = new HashMap<>();
		optionalInfo.put("device", optionalMessageBody.getDeviceModelName());
		optionalInfo.put("name", optionalMessageBody.getDeviceName());
		optionalInfo.put("email", optionalMessageBody.getEmailId());
		optionalInfo.put("fbBizToken", optionalMessageBody.getFbBizToken());
		optionalInfo.put("carrierName", optionalMessageBody.getCarrierName());

		bodyArguments.put("optional", optionalInfo);

		if (memType == NXToyLoginType.LoginTypeNXCom.getValue()) {
			// Starts empty, so if hashing throws, passwd is sent as an empty string.
			String hashPasswd = "";
			if (NXStringUtil.isValidEmail(userID)) {
				try {
					// A copy of the password array is converted and hashed, leaving the caller's
					// array as passed.
					hashPasswd = NXCrypto.encodeHmacSha256ToHexString("NexonUser", NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length)));
				} catch (Exception e) {
					ToyLog.e("encodeHmacSha256ToHexString failed :"+e);
				}

			} else {
				// An NXCom ID that is not an email sends the password text unchanged, the same as
				// the non-NXCom branch below.
				hashPasswd = new String(password);
			}
			bodyArguments.put("passwd", hashPasswd);
			super.setMessageBody(bodyArguments);
		} else {
			bodyArguments.put("passwd", new String(password));
			super.setMessageBody(bodyArguments);
		}
	}
}
