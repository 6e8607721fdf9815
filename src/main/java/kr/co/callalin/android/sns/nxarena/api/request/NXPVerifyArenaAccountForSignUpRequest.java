/*
 * Builds the POST request to /sdk/arena/verifySignUp.nx. It sends the verification code the user
 * typed together with the email, using COMMON crypto both ways. The reply is parsed into
 * NXPVerifyArenaAccountForSignUpResult.
 */
package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPVerifyArenaAccountForSignUpResult;

/**
 * NXArena 회원가입 시 회원이 입력한 인증번호 검증을 위해 사용
 * postman path : {nexon sdk host}/sdk/arena/verifySignUp.nx
 */
public class NXPVerifyArenaAccountForSignUpRequest extends NXToyBoltRequest {

	/**
	 * @param verificationCode 회원이 입력한 인증번호
	 * @param email 이메일
	 */
	public NXPVerifyArenaAccountForSignUpRequest(String verificationCode, String email){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/verifySignUp.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        // Unlike the other requests in this package, this body has only two keys and no "language"
        // entry.
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        buffer.put("verificationCode", verificationCode);
		buffer.put("email", email);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPVerifyArenaAccountForSignUpResult.class);
	}
}
