package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;

/**
 * The phone-number policy: the policy (null while the user has none) and whether the user is
 * subscribed (1) or not (2).
 */
public class NXToyPhoneNumberPolicyResult extends NXToyResult {
    public ResultSet result;

    public NXToyPhoneNumberPolicyResult() {
        this(0, "", "");
    }

    public NXToyPhoneNumberPolicyResult(int errorCode, String errorText, String errorDetail) {
        super(errorCode, errorText, errorDetail);
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public NXPPolicy policy;
        public int isSubscription;
    }
}
