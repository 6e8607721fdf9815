package kr.co.callalin.android.sns.nxarena.api.request;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;

import java.util.Arrays;
import java.util.HashMap;

import kr.co.callalin.android.sns.nxarena.api.result.NXPSendResetPasswordForSUserResult;

/**
 * 2단계 유저의 비밀번호 변경
 */
public class NXPSendResetPasswordForSUserRequest extends NXToyBoltRequest {

	/**
	 * 2단계 유저의 비밀번호 변경
	 * postman path : {nexon sdk host}/sdk/arena/sendResetPasswordForSUser.nx
	 
	 * @param email 이메일
	 * @param oldPassword 원본 비밀번호
	 * @param newPassword 변경할 비밀번호
	 * @param language 응답 메시지를 다국어로 표시하기 위한 언어코드
	 */
	public NXPSendResetPasswordForSUserRequest(String email, char[] oldPassword, char[] newPassword, String language){
		super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/arena/sendResetPasswordForSUser.nx");
        
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();
		
        HashMap<String, Object> buffer = new HashMap<String, Object>();
        // This request uses the key email, while sign-up sends the same value as userID.
        buffer.put("email", email);
        // Both passwords go into the body only as SHA-512 digests of copies. The caller's arrays
        // are only read, so wiping them stays with the caller. A null array throws
        // NullPointerException at .length.
        buffer.put("passwd", NXCrypto.sha512(NXByteUtil.charArrayToBytes(Arrays.copyOf(oldPassword, oldPassword.length))));
        buffer.put("newPasswd", NXCrypto.sha512(NXByteUtil.charArrayToBytes(Arrays.copyOf(newPassword, newPassword.length))));
        buffer.put("language", language);
        super.setMessageBody(buffer);
        
		super.setResultClass(NXPSendResetPasswordForSUserResult.class);
	}
}
