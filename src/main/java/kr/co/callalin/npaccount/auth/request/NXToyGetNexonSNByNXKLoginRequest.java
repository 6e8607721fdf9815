/*
 * Builds a POST login request carrying the user ID, the stored UUID and a password, under COMMON
 * crypto. When the ID is a valid email, the password becomes a hex HMAC-SHA256 digest, and the map
 * goes to the inherited body setter. For any other ID, the map holds the placeholder PASSWORD
 * while the escaped password bytes are kept in tempPassword. The overriding setMessageBody then
 * serializes the map to JSON, splices those bytes in place of the placeholder and encrypts the
 * result.
 */
package kr.co.callalin.npaccount.auth.request;

import android.support.annotation.NonNull;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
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

import kr.co.callalin.npaccount.auth.result.NXToyNexonSNResult;

public class NXToyGetNexonSNByNXKLoginRequest extends NXToyBoltRequest {
    private static final String KEY_ID = "userID";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_PASSWORD = "passwd";
    private static final String DEFAULT_PASSWD_BODY_ARGS_VALUE = "PASSWORD";

    /**
     * Set only on the non-email path; the overriding setMessageBody reads it, so it must be
     * assigned before that method runs.
     */
    private byte[] tempPassword;	// Use securely

    public NXToyGetNexonSNByNXKLoginRequest(@NonNull String id,
                                            @NonNull char[] password) {
        //http request setting
        super.setMethod(NXToyRequestMethod.POST);
        super.addPathToHttpURL("/sdk/getNexonSNByNXKLogin.nx");

        // Encrypting Setting
        encryptType = NXToyCryptoType.COMMON;
        decryptType = NXToyCryptoType.COMMON;
        super.setRequestHeader();

        super.setResultClass(NXToyNexonSNResult.class);

        // 2. Setting Body
        HashMap<String, Object> bodyArguments = new HashMap<>();
        bodyArguments.put(KEY_ID, id);
        bodyArguments.put(KEY_UUID, NXToyCommonPreferenceController.getInstance().getUUID());

        if (NXStringUtil.isValidEmail(id)) {	//NXCom Login

            try {
                // A copy of the password array is converted and hashed, and the hex digest stands
                // in for the plain text. If hashing throws, the error is logged and the body goes
                // out with no passwd entry.
                String encryptedPassword = NXCrypto.encodeHmacSha256ToHexString("NexonUser", NXByteUtil.charArrayToBytes(Arrays.copyOf(password, password.length)));
                bodyArguments.put(KEY_PASSWORD, encryptedPassword);
            } catch (Exception e) {
                ToyLog.e("encodeHmacSha256ToHexString failed :"+e);
            }
            super.setMessageBody(bodyArguments);
        }else {
            // tempPassword is filled before the unqualified setMessageBody call below, which
            // dispatches to this class's override and needs it to replace the placeholder.
            tempPassword = NXByteUtil.charArrayToBytes(NXCharUtil.escape(password));
            bodyArguments.put(KEY_PASSWORD, DEFAULT_PASSWD_BODY_ARGS_VALUE);
            setMessageBody(bodyArguments);

        }
    }

    @Override
    protected void setMessageBody(Map<String, Object> bodyArguments) {
        // The encryption key is cryptoKey when it is 1 or more; otherwise it is the current
        // session's NPSN. For example, a cryptoKey of 0 falls back to the session value.
        long key = cryptoKey <1 ? NXToySessionManager.getInstance().getSession().getNpsn():cryptoKey;
        byte[] defaultPasswordBytes = DEFAULT_PASSWD_BODY_ARGS_VALUE.getBytes();
        byte[] tmpBodyArgumentsBytes = NXJsonUtil.toJsonString(bodyArguments).getBytes();
        // Splicing at byte level after serialization means the password never becomes part of a
        // String; the PASSWORD placeholder bytes in the JSON are replaced by tempPassword.
        byte[] bodyArgumentsBytes = NXByteUtil.replace(tmpBodyArgumentsBytes,defaultPasswordBytes, tempPassword);
        byte[] messageBody = new NXCrypto().encrypt(bodyArgumentsBytes,encryptType, key);

        // clear
        Arrays.fill(defaultPasswordBytes, (byte) 0);
        Arrays.fill(tmpBodyArgumentsBytes, (byte) 0);
        Arrays.fill(bodyArgumentsBytes, (byte) 0);

        super.setMessageBody(messageBody);
    }
}
