package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Member serial number found by a provider membership id. The server sends the serial as text.
 */
public class NXToyGetNexonSNByMembershipIdResult extends NXToyResult {
    public ResultSet result;

    public NXToyGetNexonSNByMembershipIdResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public String nexonSN;
        public String memSNUuid;
    }
}
