/*
 * Turns the V1 policy endpoints into funds-settlement results for the NXPFundsSettlementPolicy
 * interface. getPolicy asks the policy manager for the "purchase" policy list and maps the codes
 * of its entries to a numeric status. putPolicy sends the birthday through validatePolicy under
 * code 2502 and maps the returned code to a subscription value. In both methods the manager
 * callback builds a fresh NXToyFundsSettlementPolicyResult, tags it and gives it a type-3
 * placeholder policy. On failure it copies the upstream error fields, and on success it fills in
 * the status; nothing is delivered when the caller's listener is null.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.content.Context;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.toy.listener.NPListener;

public class NXPFundsSettlementPolicyImplV1 implements NXPFundsSettlementPolicy {

    /**
     * Map key under which putPolicy sends the birthday to validatePolicy; the key text is the date
     * pattern string itself, so changing it renames the parameter sent with the request.
     */
    public static final String KEY_BIRTH_DATE_TYPE = "yyyyMM";

    /**
     * On success the listener gets one type-3 policy whose terms and status come from the list. On
     * an upstream error it gets the copied error fields. On an empty or missing list it gets the
     * placeholder policy with no status set.
     */
    @Override
    public void getPolicy(Context context, final NPListener listener) {

        ToyLog.d("FundsSettlementPolicy V1(Get)");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
        policyManager.getPolicyListV1(context, "purchase", new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("FundsSettlementPolicy V1(Get) : result - " + result.toString());

                // The result is built before the listener check, so every branch delivers the same
                // tag and a non-null type-3 policy; callers can read result.policy even on error.
                final NXToyFundsSettlementPolicyResult fundsSettlementResult = new NXToyFundsSettlementPolicyResult(0, "", "");
                fundsSettlementResult.requestTag = NXToyRequestTag.GetPolicy.getValue();
                fundsSettlementResult.result.policy = new NXPPolicy();
                fundsSettlementResult.result.policy.setType(3);

                // With no listener the response is only logged and dropped.
                if (listener == null) {

                    ToyLog.d("FundsSettlementPolicy V1(Get) : listener is null");

                } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {


                    ToyLog.d("FundsSettlementPolicy V1(Get) : error return result - " + fundsSettlementResult.toString());

                    fundsSettlementResult.errorCode = result.errorCode;
                    fundsSettlementResult.errorText = result.errorText;
                    fundsSettlementResult.errorDetail = result.errorDetail;

                    listener.onResult(fundsSettlementResult);

                } else {

                    // The cast assumes a successful getPolicyListV1 callback carries an
                    // NXToyPolicyResult; any other type throws ClassCastException inside this
                    // callback.
                    List<NXToyPolicy> policyList = ((NXToyPolicyResult) result).result.policy;
                    if (policyList != null && !policyList.isEmpty()) {

                        // Each entry replaces the result's policy, so only the last entry's terms
                        // and status reach the listener; codes [2504, 2502] yield status 2, while
                        // [2502, 2504] yield 1.
                        for (NXToyPolicy policy : policyList) {

                            int type = policy.code;
                            int status;
                            // 2502 and 2503 map to status 2, 2504 maps to 1, and any other code
                            // maps to 0.
                            switch (type) {
                                case 2502: {
                                    status = 2;
                                    break;
                                }
                                case 2503: {
                                    status = 2;
                                    break;
                                }
                                case 2504: {
                                    status = 1;
                                    break;
                                }
                                default: {
                                    status = 0;
                                }
                            }

                            // A new policy per entry, so terms from earlier entries are not merged
                            // in.
                            NXPPolicy fundsSettlementPolicy = new NXPPolicy();
                            fundsSettlementPolicy.setType(3);
                            fundsSettlementPolicy.setTermsList(policy.terms);
                            fundsSettlementResult.result.policy = fundsSettlementPolicy;
                            fundsSettlementResult.result.policy.setStatus(status);

                        }

                        ToyLog.d("FundsSettlementPolicy V1(Get) : return result - " + fundsSettlementResult.toString());

                        listener.onResult(fundsSettlementResult);

                    } else {

                        ToyLog.d("FundsSettlementPolicy V1(Get) : policy is null");

                        // 정책 기능은 존재한다. 약관 리스트가 없을 뿐이다.
                        listener.onResult(fundsSettlementResult);
                    }
                }

            }
        });
    }

    /**
     * The validation outcome is reported as isSubscription and mirrored into the placeholder
     * policy's status.
     */
    @Override
    public void putPolicy(Context context, String birthday, final NPListener listener) {

        ToyLog.d("FundsSettlementPolicy V1(Put)");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();

        Map<String, Object> purchaseParam = new HashMap<String, Object>();
        purchaseParam.put(KEY_BIRTH_DATE_TYPE, birthday);
        policyManager.validatePolicy(2502, purchaseParam, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("FundsSettlementPolicy V1(Put) : result - " + result.toString());

                final NXToyFundsSettlementPolicyResult fundsSettlementResult = new NXToyFundsSettlementPolicyResult(0, "", "");
                fundsSettlementResult.requestTag = NXToyRequestTag.ValidatePolicy.getValue();
                fundsSettlementResult.result.policy = new NXPPolicy();
                fundsSettlementResult.result.policy.setType(3);

                if (listener == null) {

                    ToyLog.d("FundsSettlementPolicy V1(Put) : listener is null");

                } else {

                    // On failure the error fields are copied and the method returns before the
                    // code mapping, so the cast below only runs on success.
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {


                        ToyLog.d("FundsSettlementPolicy V1(Put) : error return Result - " + fundsSettlementResult.toString());

                        fundsSettlementResult.errorCode = result.errorCode;
                        fundsSettlementResult.errorText = result.errorText;
                        fundsSettlementResult.errorDetail = result.errorDetail;

                        listener.onResult(fundsSettlementResult);
                        return;
                    }

                    // 2504 maps to isSubscription 1 and 2503 to 2; any other code, including 2502,
                    // leaves isSubscription as the freshly constructed result holds it.
                    int type = ((NXToyValidatePolicyResult) result).result.code;
                    if (type == 2504) {
                        fundsSettlementResult.result.isSubscription = 1;
                    } else if (type == 2503) {
                        fundsSettlementResult.result.isSubscription = 2;
                    }

                    ToyLog.d("FundsSettlementPolicy V1(Put) : return result - " + fundsSettlementResult.toString());

                    // Status is set after the log line above, so the logged result does not show
                    // it.
                    fundsSettlementResult.result.policy.setStatus(fundsSettlementResult.result.isSubscription);

                    listener.onResult(fundsSettlementResult);
                }
            }
        });
    }
}
