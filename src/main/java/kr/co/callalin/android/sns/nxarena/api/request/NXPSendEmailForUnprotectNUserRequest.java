/*
 * Builds a POST request to /sdk/arena/sendEmailForUnprotectNUser.nx that carries an email and a
 * language code. Both directions use COMMON crypto. The reply is parsed into
 * NXPSendEmailForUnprotectNUserResult.
 */
package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;

import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPSendEmailForUnprotectNUserResult;

public class NXPSendEmailForUnprotectNUserRequest  extends NXToyBoltRequest {

	/**
	 * Arena 2단계 가입 컨트롤러
	 * postman path : {nexon sdk host}/sdk/arena/sendEmailForUnprotectNUser.nx
	 
	 * @param email 이메일
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPSendEmailForUnprotectNUserRequest(String email, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/sendEmailForUnprotectNUser.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        // HashMap accepts null values, so a null email or language is put into the body as given,
        // under the keys "email" and "language".
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        buffer.put("email", email);
        buffer.put("language", language);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPSendEmailForUnprotectNUserResult.class);
	}
}
