/*
 * Both constructors end in the three-argument one, which builds the ResultSet, so result starts
 * non-null, though policy stays null until the answer fills it.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * The funds-settlement (birthday) policy: the policy and whether the user is subscribed (1) or
 * not (2).
 */
public class NXToyFundsSettlementPolicyResult extends NXToyResult {
    public ResultSet result;

    public NXToyFundsSettlementPolicyResult() {
        // No error: code 0 and empty texts.
        this(0, "", "");
    }

    public NXToyFundsSettlementPolicyResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        result = new ResultSet();
    }

    /**
     * Static, so it can be built without an enclosing result instance.
     */
    public static class ResultSet extends NXClassInfo {
        public NXPPolicy policy;
        public int isSubscription;
    }
}
