/*
 * Builds the signIn.nx POST request in two stages. The private constructor sets the path, COMMON
 * crypto, the npsn header and every body field except the password. The public constructor then
 * adds the password and serializes the body. Non-NXCom types send the password as text, and NXCom
 * with an email ID sends a hex HMAC-SHA256 digest. NXCom with any other ID sends a placeholder,
 * which the overriding setMessageBody swaps for the escaped password bytes after JSON
 * serialization before encrypting.
 */
package kr.co.callalin.npaccount.auth.request;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.requestpostman.constants.NXToyLoginType;
import com.callalin.core.requestpostman.constants.NXToyRequestMethod;
import com.callalin.core.requestpostman.request.NXToyBoltRequest;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXByteUtil;
import com.callalin.core.util.NXCharUtil;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.core.util.NXStringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kr.co.callalin.npaccount.auth.request.model.NXToySignInRequestOptionalBody;
import kr.co.callalin.npaccount.auth.result.NXToyLoginResult;

public class NXToySignInRequest extends NXToyBoltRequest {

    private static final String PASSWD_BODY_ARGS_FIELD_NAME = "passwd";
    private static final String DEFAULT_PASSWD_BODY_ARGS_VALUE = "PASSWORD";
    private static final String NXCOM_CRYPTO_KEY = "NexonUser";

    /**
     * Escaped password bytes, set only on the NXCom non-email path; null otherwise. The overriding
     * setMessageBody reads it.
     */
    private byte[] passwd;	// Use securely : NXCom Request

    /**
     * Shared by both constructors. The field initializer runs before the private constructor's
     * body, so the map exists when that body fills it and when the public constructor later adds
     * passwd.
     */
    private HashMap<String, Object> bodyArguments = new HashMap<>();

    private NXToySignInRequest(String npsn, String userID, String uuid, String uuid2, int memType,
							   NXToySignInRequestOptionalBody optionalMessageBody){
        //http request setting
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/signIn.nx");

        // Encrypting Setting
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();

        // 1. Setting Header
        HashMap<String, String> headerArguments = new HashMap<>();
        // npsn travels in the message header, not in the body.
        headerArguments.put("npsn", npsn);
        super.putMessageHeader(headerArguments);

        // 2. Setting Body
        if(memType != NXToyLoginType.LoginTypeGuest.getValue()) {
            bodyArguments.put("userID", userID);
        }

		NXToyCommonPreferenceController commonPreferenceController = NXToyCommonPreferenceController.getInstance();

		bodyArguments.put("uuid", uuid);
        bodyArguments.put("uuid2", uuid2);
        bodyArguments.put("memType", memType);
        bodyArguments.put("termsApiVer", commonPreferenceController.getTermsApiVer());

        // optionalMessageBody must be non-null; its five values go as a nested object under the
        // optional key.
        HashMap<String, String> optionalInfo = new HashMap<>();
        optionalInfo.put("device", optionalMessageBody.getDeviceModelName());
        optionalInfo.put("name", optionalMessageBody.getDeviceName());
        optionalInfo.put("email", optionalMessageBody.getEmailId());
        optionalInfo.put("fbBizToken", optionalMessageBody.getFbBizToken());
        optionalInfo.put("carrierName", optionalMessageBody.getCarrierName());
        bodyArguments.put("optional", optionalInfo);

        super.setResultClass(NXToyLoginResult.class);
    }

	/**
	 * signIn 요청을 구성한다
	 * @param npsn : npsn sent in the message header
	 * @param userID : user ID (NXCom: email string), not sent for guest login
	 * @param password : user password
	 * @param uuid : uuid String
	 * @param uuid2 : uuid2 String
	 * @param memType : memberTypeId
	 * @param optionalMessageBody : optional message body
	 */
	public NXToySignInRequest(String npsn, String userID, char[] password, String uuid, String uuid2, int memType,
							  NXToySignInRequestOptionalBody optionalMessageBody) {
		// Delegating first means bodyArguments already holds every non-password field before the
		// password branch serializes it.
		this(npsn, userID, uuid, uuid2, memType, optionalMessageBody);
		// A null password is treated as empty. For example, a guest login passing null sends
		// passwd as an empty string, and an NXCom email login hashes zero bytes.
		if (password == null) {
			password = new char[0];
		}

        // Setting password
        if(memType != NXToyLoginType.LoginTypeNXCom.getValue()) {
            // Plain password text goes into the map handed to the inherited map setter.
            bodyArguments.put(PASSWD_BODY_ARGS_FIELD_NAME, new String(password));
            super.setMessageBody(bodyArguments);
        } else {
            if (NXStringUtil.isValidEmail(userID)) {
                try {
                    // A copy of the password is hashed with the fixed key. If hashing throws, the
                    // error is logged and the body goes out with no passwd entry.
                    String encodedPassword = NXCrypto.encodeHmacSha256ToHexString(NXCOM_CRYPTO_KEY,
                            NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length)));
                    bodyArguments.put(PASSWD_BODY_ARGS_FIELD_NAME, encodedPassword);
                } catch (Exception e) {
                    ToyLog.e("encodeHmacSha256ToHexString failed :" + e);
                }
                super.setMessageBody(bodyArguments);
            } else {
                // passwd must be assigned before the unqualified setMessageBody call, which
                // dispatches to this class's override and reads it.
                passwd = NXByteUtil.charArrayToBytes(NXCharUtil.escape(password));
                bodyArguments.put(PASSWD_BODY_ARGS_FIELD_NAME, DEFAULT_PASSWD_BODY_ARGS_VALUE);
                setMessageBody(bodyArguments);
            }
        }
    }

    @Override
    protected void setMessageBody(Map<String, Object> bodyArguments) {
        // The key is cryptoKey when it is at least 1, else the session NPSN; a cryptoKey of 0 or
        // below falls back to the session.
        long key = cryptoKey <1 ? NXToySessionManager.getInstance().getSession().getNpsn():cryptoKey;
        byte[] defaultPasswordBytes = DEFAULT_PASSWD_BODY_ARGS_VALUE.getBytes();
        byte[] tmpBodyArgumentsBytes = NXJsonUtil.toJsonString(bodyArguments).getBytes();
        // Replacing the placeholder bytes after serialization puts the escaped password into the
        // JSON without ever building it as a String.
        byte[] bodyArgumentsBytes = NXByteUtil.replace(tmpBodyArgumentsBytes, defaultPasswordBytes, passwd);
        byte[] messageBody = new NXCrypto().encrypt(bodyArgumentsBytes,encryptType, key);

        // clear
        Arrays.fill(defaultPasswordBytes, (byte) 0);
        Arrays.fill(tmpBodyArgumentsBytes, (byte) 0);
        Arrays.fill(bodyArgumentsBytes, (byte) 0);

        super.setMessageBody(messageBody);
    }
}
