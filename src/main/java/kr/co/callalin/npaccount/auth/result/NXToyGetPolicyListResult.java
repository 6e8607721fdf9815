/*
 * Holds the V2 policy list. The constructor builds the ResultSet, so result starts non-null, while
 * policyList stays null until the answer fills it.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * Answer to the V2 policy list: every policy of the user.
 */
public class NXToyGetPolicyListResult extends NXToyResult {
    public ResultSet result;

    public NXToyGetPolicyListResult() {
        super();
        result = new ResultSet();
    }

    /**
     * Static, so no enclosing result instance is needed.
     */
    public static class ResultSet extends NXClassInfo {
        public List<NXPPolicy> policyList;
    }
}
