package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPVerifyUnprotectNUserResult;

/**
 * Arena 2단계 가입 컨트롤러
 */
public class NXPVerifyUnprotectNUserRequest  extends NXToyBoltRequest {

	/**
	 * Arena 2단계 가입 컨트롤러
	 * postman path : {nexon sdk host}/sdk/arena/verifyUnprotectNUser.nx
	 
	 * @param verificationCode  인증번호
	 * @param email 이메일
	 * @param password 비밀번호
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPVerifyUnprotectNUserRequest(String verificationCode, String email, char[] password, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/verifyUnprotectNUser.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        // The keys and hashing match the reset-password verify request and only the path differs,
        // so a change to one body may belong in both.
        HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("verificationCode", verificationCode);
		parameters.put("email", email);
        // Hashing a copy leaves the caller's array untouched, so wiping it stays with the caller.
        // A null array throws NullPointerException.
        parameters.put("passwd", NXCrypto.sha512(NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length))));
        parameters.put("language", language);
        super.setMessageBody(parameters);
        
		super.setResultClass(NXPVerifyUnprotectNUserResult.class);
	}
}
