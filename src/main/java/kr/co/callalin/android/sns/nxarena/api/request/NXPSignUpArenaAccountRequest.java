/*
 * Builds the POST request to /sdk/arena/signUp.nx. It sends an email, a hashed password and a
 * language code, with COMMON crypto both ways. The reply is parsed into
 * NXPSignUpArenaAccountResult.
 */
package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPSignUpArenaAccountResult;

/**
 * 1단계 가입 컨트롤러
 */
public class NXPSignUpArenaAccountRequest extends NXToyBoltRequest{

	/**
	 * 1단계 가입 시 사용
	 * postman path : {nexon sdk host}/sdk/arena/signUp.nx
	 
	 * @param email 이메일
	 * @param password 비밀번호
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPSignUpArenaAccountRequest(String email, char[] password, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/signUp.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        HashMap<String, Object> parameters = new HashMap<String, Object>();
		// The email goes under the key "userID" here, not "email" as in the other requests in this
		// package.
		parameters.put("userID", email);
        // A copy of the char array is hashed with NXCrypto.sha512, and only that hash is sent. A
        // null password throws NullPointerException at password.length before any body is set.
        parameters.put("passwd", NXCrypto.sha512(NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length))));
        parameters.put("language", language);
        super.setMessageBody(parameters);
        
		super.setResultClass(NXPSignUpArenaAccountResult.class);
	}
}
