/*
 * Implements the same funds-settlement interface over the V2 endpoints. getPolicy reads the
 * combined V2 policy list and picks out the type-3 entry, deriving a status from whether it exists
 * and whether its own status is 1. putPolicy reads the device MCC and MNC, posts a dedicated
 * request carrying them and the birthday, and reuses the response object as the result. Each
 * callback tags the result, puts a type-3 policy object on it, forwards errors, and skips delivery
 * when the listener is null.
 */
package kr.co.callalin.npaccount.policy.impl;

import android.content.Context;

import com.callalin.core.requestpostman.NXToyRequestPostman;
import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.interfaces.NXToyRequestListener;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;

import java.util.List;

import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.npaccount.auth.request.NXToyPutFundsSettlementPolicyRequest;
import kr.co.callalin.npaccount.auth.result.NXToyFundsSettlementPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPFundsSettlementPolicy;
import kr.co.callalin.toy.listener.NPListener;

public class NXPFundsSettlementPolicyImplV2 implements NXPFundsSettlementPolicy {

    /**
     * Reduces the full getPolicyListV2 list to its type-3 entry; unlike V1, on success the
     * listener receives the list entry object itself with its status rewritten.
     */
    @Override
    public void getPolicy(Context context, final NPListener listener) {

        ToyLog.d("FundsSettlementPolicy V2(Get)");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
        policyManager.getPolicyListV2(context, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("FundsSettlementPolicy V2(Get) : result - " + result.toString());

                final NXToyFundsSettlementPolicyResult fundsSettlementResult = new NXToyFundsSettlementPolicyResult(0, "", "");
                fundsSettlementResult.requestTag = NXToyRequestTag.GetPolicyList.getValue();
                fundsSettlementResult.result.policy = new NXPPolicy();
                fundsSettlementResult.result.policy.setType(3);

                if (listener == null) {

                    ToyLog.d("FundsSettlementPolicy V2(Get) : listener is null");

                } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {


                    ToyLog.d("FundsSettlementPolicy V2(Get) : error return result - " + fundsSettlementResult.toString());

                    fundsSettlementResult.errorCode = result.errorCode;
                    fundsSettlementResult.errorText = result.errorText;
                    fundsSettlementResult.errorDetail = result.errorDetail;

                    listener.onResult(fundsSettlementResult);

                } else {

                    // The cast assumes a successful getPolicyListV2 callback carries an
                    // NXToyGetPolicyListResult.
                    List<NXPPolicy> policyList = ((NXToyGetPolicyListResult) result).result.policyList;

                    if (policyList != null && !policyList.isEmpty()) {

                        boolean isAgree = false;

                        // Only the first type-3 entry is taken; the break skips any later ones.
                        for (NXPPolicy policy : policyList) {

                            if (policy.getType() == 3) {

                                fundsSettlementResult.result.policy = policy;
                                isAgree = true;
                                break;
                            }
                        }

                        // No type-3 entry gives 0; a type-3 entry whose status is 1 keeps 1; any
                        // other status on it, such as 0, is reported as 2.
                        int status;
                        if (!isAgree) {
                            status = 0;
                        } else {
                            if (fundsSettlementResult.result.policy.getStatus() == 1) {
                                status = 1;
                            } else {
                                status = 2;
                            }
                        }

                        // When no type-3 entry was found, this writes 0 onto the placeholder
                        // created above.
                        fundsSettlementResult.result.policy.setStatus(status);

                        ToyLog.d("FundsSettlementPolicy V2(Get) : return result - " + fundsSettlementResult.toString());

                        listener.onResult(fundsSettlementResult);

                    } else {

                        ToyLog.d("FundsSettlementPolicy V2(Get) : policy is null");

                        // 정책 기능은 존재한다. 약관 리스트가 없을 뿐이다.
                        listener.onResult(fundsSettlementResult);
                    }
                }
            }
        });
    }

    /**
     * Posts the birthday with the device network codes and mirrors the isSubscription value
     * returned in the response into a fresh type-3 policy's status.
     */
    @Override
    public void putPolicy(final Context context, final String birthday, final NPListener listener) {

        ToyLog.d("FundsSettlementPolicy V2(Put)");

        // Either code may be null; a null code is sent as 0.
        String sMcc = NXTelephonyUtil.getMcc(context);
        String sMnc = NXTelephonyUtil.getMnc(context);

        int mcc = 0;
        int mnc = 0;
        // Parsing drops leading zeros: "05" becomes 5 in the request.
        try {
            mcc = (sMcc == null) ? 0 : Integer.parseInt(sMcc);
            mnc = (sMnc == null) ? 0 : Integer.parseInt(sMnc);
        } catch (Exception e) {
            // either value unparsable: send both as 0
            mcc = 0;
            mnc = 0;
        }

        // The constructor takes mnc before mcc.
        final NXToyPutFundsSettlementPolicyRequest putFundsSettlementPolicyRequest = new NXToyPutFundsSettlementPolicyRequest(mnc, mcc, birthday);
        NXToyRequestPostman.getInstance().postRequest(putFundsSettlementPolicyRequest, new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {

                ToyLog.d("FundsSettlementPolicy V2(Put) : result - " + result.toString());

                // The response object itself becomes the result, so fields the response set are
                // kept, but its policy is replaced by an empty type-3 one before delivery.
                final NXToyFundsSettlementPolicyResult fundsSettlementResult = (NXToyFundsSettlementPolicyResult) result;
                fundsSettlementResult.requestTag = NXToyRequestTag.PutFundsSettlementPolicy.getValue();
                fundsSettlementResult.result.policy = new NXPPolicy();
                fundsSettlementResult.result.policy.setType(3);

                if (listener == null) {

                    ToyLog.d("FundsSettlementPolicy V2(Put) : listener is null");

                } else {

                    // result and fundsSettlementResult are the same object, so on failure the
                    // listener receives the tagged result carrying the placeholder policy.
                    if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {


                        ToyLog.d("FundsSettlementPolicy V1(Put) : error return Result - " + fundsSettlementResult.toString());

                        fundsSettlementResult.errorCode = result.errorCode;
                        fundsSettlementResult.errorText = result.errorText;
                        fundsSettlementResult.errorDetail = result.errorDetail;

                        listener.onResult(result);
                        return;
                    }

                    ToyLog.d("FundsSettlementPolicy V2(Put) : return result - " + fundsSettlementResult.toString());

                    // isSubscription here is whatever the server response carried; the status
                    // copies it unchanged.
                    fundsSettlementResult.result.policy.setStatus(fundsSettlementResult.result.isSubscription);

                    listener.onResult(fundsSettlementResult);
                }
            }
        });
    }
}
