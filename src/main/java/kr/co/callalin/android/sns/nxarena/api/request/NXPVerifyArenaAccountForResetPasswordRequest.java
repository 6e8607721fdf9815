/*
 * Builds the POST request to /sdk/arena/verifyResetPassword.nx. It pairs the emailed verification
 * code and the email with a hashed password and a language code. Both directions use COMMON
 * crypto, and the reply maps to NXPVerifyArenaAccountForResetPasswordResult.
 */
package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPVerifyArenaAccountForResetPasswordResult;

/**
 * 이메일로 전달받은 인증키와 기존 이메일과 비밀번호를 전달해 비밀번호를 변경
 */
public class NXPVerifyArenaAccountForResetPasswordRequest extends NXToyBoltRequest{

	/**
	 * All four values go into the body unchanged except the password, which is sent only as a
	 * hash.
	 */
	public NXPVerifyArenaAccountForResetPasswordRequest(String verificationCode, String email, char[] password, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/verifyResetPassword.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        buffer.put("verificationCode", verificationCode);
		buffer.put("email", email);
		// A copy of the password is hashed with NXCrypto.sha512, so the caller's array is left as
		// it was. A null array fails at password.length.
		buffer.put("passwd", NXCrypto.sha512(NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length))));
        buffer.put("language", language);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPVerifyArenaAccountForResetPasswordResult.class);
	}
}
