package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Status of the npsn's account: 0 normal, 1 withdrawal in progress, 2 banned.
 */
public class NXPGetNexonUserStatusResult extends NXToyResult {
    public ResultSet result;

    public NXPGetNexonUserStatusResult() {
        // Created here, so callers can fill or read it without a null check.
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        public int status;
    }
}
