package com.callalin.core.requestpostman.request;

import com.callalin.core.android.NXPApplicationConfigInterface;
import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.session.NXToySessionManager;
import com.callalin.core.session.model.NXToySession;
import com.callalin.core.util.NXCrypto.NXCrypto;
import com.callalin.core.util.NXJsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the toy API server (Bolt). The body is encrypted with encryptType and the answer is
 * decrypted with decryptType; the NPSN type uses cryptoKey, or the session's npsn when cryptoKey is
 * below 1. The headers carry the session's npsn, token and service id. Subclasses set encryptType
 * and decryptType before setRequestHeader and the body.
 */
public class NXToyBoltRequest extends NXToyRequest {
    private static final String HEADER_NPSN = "npsn";
    private static final String HEADER_NPTOKEN = "nptoken";
    private static final String HEADER_SERVICE_ID = "svcID";

    protected NXToyCryptoType encryptType = NXToyCryptoType.NONE;
    protected NXToyCryptoType decryptType = NXToyCryptoType.NONE;
    protected long cryptoKey;

    public NXToyBoltRequest() {
        super(NXPApplicationConfigInterface.ServerType.Bolt);
    }

    public long getCryptoKey() {
        return cryptoKey;
    }

    public NXToyCryptoType getDecryptType() {
        return decryptType;
    }

    public void setRequestHeader() {
        setRequestHeader(NXToySessionManager.getInstance().getSession());
    }

    /**
     * Rebuilds the session headers, for example after the token was refreshed.
     */
    public void setRequestHeader(NXToySession session) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_NPSN, String.valueOf(session.getNpsn()));
        headers.put(HEADER_NPTOKEN, session.getNptoken() == null ? "" : session.getNptoken());
        headers.put(HEADER_SERVICE_ID, session.getServiceId() == null ? "" : session.getServiceId());
        putMessageHeader(headers);
    }

    @Override
    protected void setMessageBody(Map<String, Object> bodyArguments) {
        long key = cryptoKey < 1 ? NXToySessionManager.getInstance().getSession().getNpsn() : cryptoKey;
        byte[] bodyArgumentsBytes = NXJsonUtil.toJsonString(bodyArguments).getBytes(StandardCharsets.UTF_8);
        byte[] messageBody = new NXCrypto().encrypt(bodyArgumentsBytes, encryptType, key);

        // The plain text is cleared unless it is itself the body (crypto type NONE).
        if (messageBody != bodyArgumentsBytes) {
            Arrays.fill(bodyArgumentsBytes, (byte) 0);
        }

        super.setMessageBody(messageBody);
    }
}
