package kr.co.callalin.npaccount.policy;

import android.app.Activity;
import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.callalin.core.preference.NXToyCommonPreferenceController;
import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.request.NXToyRequest;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXJsonUtil;
import com.callalin.platform.NXPFinalizer;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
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
     * After a terms agreement, keeps the user's answer to each optional term that was shown (termID
     * to isAgree, 1 agreed or 2 declined) as the additional terms agreement, merged with the answers
     * kept before. Required terms and terms not shown are left out.
     */
    public void setAllEnabledPolicy(Activity activity, List<NXToyTerm> allTerms, List<NXToyTerm> shownTerms, NPListener listener) {
        NXToyCommonPreferenceController preferenceController = NXToyCommonPreferenceController.getInstance();
        Map<String, Integer> agreements = new LinkedHashMap<>();
        Type agreementsType = new TypeToken<Map<String, Integer>>() {
        }.getType();
        Map<String, Integer> stored = NXJsonUtil.fromObject(preferenceController.getAdditionalTermsAgree(), agreementsType);
        if (stored != null) {
            agreements.putAll(stored);
        }
        for (NXToyTerm term : shownTerms) {
            if (term.optional == 1) {
                agreements.put(String.valueOf(term.termID), term.isAgree);
            }
        }
        String json = NXJsonUtil.toJsonString(agreements);
        ToyLog.d("setAllEnabledPolicy : " + json);
        preferenceController.setAdditionalTermsAgree(json);

        if (listener != null) {
            listener.onResult(new NXToyResult(0, "", ""));
        }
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
