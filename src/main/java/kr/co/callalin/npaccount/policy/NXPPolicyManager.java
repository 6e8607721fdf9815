package kr.co.callalin.npaccount.policy;

import android.content.Context;

import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.platform.NXPFinalizer;

import java.util.Map;

import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyListRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyValidatePolicyRequest;
import kr.co.callalin.npaccount.policy.impl.NXPFundsSettlementPolicyImplV1;
import kr.co.callalin.npaccount.policy.impl.NXPFundsSettlementPolicyImplV2;
import kr.co.callalin.npaccount.policy.impl.NXPPhoneNumberPolicyImplV1;
import kr.co.callalin.npaccount.policy.impl.NXPPhoneNumberPolicyImplV2;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * The user's policies (consents beyond the required terms).
 */
public class NXPPolicyManager {
    private static NXPPolicyManager instance;
    /**
     * When run, drops the cached singleton so the next getInstance builds a new one.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    private NXPPolicyManager() {
    }

    public static NXPPolicyManager getInstance() {
        if (instance == null) {
            synchronized (NXPPolicyManager.class) {
                if (instance == null) {
                    instance = new NXPPolicyManager();
                }
            }
        }
        return instance;
    }

    /**
     * The funds-settlement policy of the stored policy API version (1, or 2 for any other).
     */
    public NXPFundsSettlementPolicy getFundsSettlementPolicy() {
        if (NXToyCommonPreferenceController.getInstance().getPolicyApiVer() == 1) {
            return new NXPFundsSettlementPolicyImplV1();
        }
        return new NXPFundsSettlementPolicyImplV2();
    }

    /**
     * The phone-number policy of the stored policy API version (1, or 2 for any other).
     */
    public NXPPhoneNumberPolicy getPhoneNumberPolicy() {
        if (NXToyCommonPreferenceController.getInstance().getPolicyApiVer() == 1) {
            return new NXPPhoneNumberPolicyImplV1();
        }
        return new NXPPhoneNumberPolicyImplV2();
    }

    /**
     * V1: the user's policies of one category. The listener gets an NXToyPolicyResult.
     */
    public void getPolicyListV1(Context context, String category, NPListener listener) {
        postRequest(new NXToyGetPolicyRequest(category), listener);
    }

    /**
     * V2: every policy of the user. The listener gets an NXToyGetPolicyListResult, errors too.
     */
    public void getPolicyListV2(Context context, NPListener listener) {
        postRequest(new NXToyGetPolicyListRequest(), listener);
    }

    /**
     * V1: hands the policy of the given code its data. The listener gets an
     * NXToyValidatePolicyResult.
     */
    public void validatePolicy(int code, Map<String, Object> data, NPListener listener) {
        postRequest(new NXToyValidatePolicyRequest(code, data), listener);
    }

    private void postRequest(NXToyRequest request, final NPListener listener) {
        NXToyRequestPostman.getInstance().postRequest(request, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                listener.onResult(result);
            }
        });
    }
}
