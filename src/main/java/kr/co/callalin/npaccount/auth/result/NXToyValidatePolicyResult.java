package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * Answer to a V1 policy validation: the policy code the server settled on.
 */
public class NXToyValidatePolicyResult extends NXToyResult {
    public ResultSet result;

    public NXToyValidatePolicyResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public int code;
    }
}
