package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPSendVerificationCodeForArenaAccountResetPasswordResult;

/**
 * 이메일에 대한 비밀번호 변경 인증 메일 발송할때 사용
 */ 
public class NXPSendVerificationCodeForArenaAccountResetPasswordRequest extends NXToyBoltRequest {
	
	/**
	 * 비밀번호 변경을 위한 인증번호 발송에 사용하는 컨트롤러
	 * postman path : {nexon sdk host}/sdk/arena/sendEmailForResetPassword.nx
	 
	 * @param email 이메일
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPSendVerificationCodeForArenaAccountResetPasswordRequest(String email, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/sendEmailForResetPassword.nx");
        
        // COMMON crypto is set both ways before setRequestHeader(), like every Arena request here.
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        // Only email and language are sent. The new password goes later, with the mailed code, in
        // the verify request.
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        buffer.put("email", email);
        buffer.put("language", language);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPSendVerificationCodeForArenaAccountResetPasswordResult.class);
	}
}
