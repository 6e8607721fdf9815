package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPResendVerificationCodeForArenaAccountSignUpResult;

/**
 * 이메일에 대한 인증 메일 발송할때 사용
 */
public class NXPResendVerificationCodeForArenaAccountSignUpRequest extends NXToyBoltRequest {

	/**
	 * 회원가입 페이지에서 이메일로 인증번호 발송 단계에서 사용
	 * postman path : {nexon sdk host}/sdk/arena/sendEmailForSignUp.nx
	 
	 * @param email 이메일 주소
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPResendVerificationCodeForArenaAccountSignUpRequest(String email, String language){
		super.setMethod(NXToyRequestMethod.POST);
        // The body is the same email and language as the reset-password and unprotect mail
        // requests, so only this path differs.
        super.addPathToHttpURL("/sdk/arena/sendEmailForSignUp.nx");
        
        // COMMON crypto is set both ways before setRequestHeader(), the same order every Arena
        // request here uses.
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        buffer.put("email", email);
        buffer.put("language", language);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPResendVerificationCodeForArenaAccountSignUpResult.class);
	}
}
