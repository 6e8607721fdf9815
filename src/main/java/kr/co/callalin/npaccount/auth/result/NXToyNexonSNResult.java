package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Member serial number of an account, as a number and as text.
 */
public class NXToyNexonSNResult extends NXToyResult {
    public ResultSet result;

    public NXToyNexonSNResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public long nexonSN;
        public String nexonSNString;
        public String memSNUuid;
    }
}
