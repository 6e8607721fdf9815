/*
 * Wraps the V1 policy endpoints for the phone-number policy, code 2505. hasPolicy reads the V1
 * "terms" list and reports whether a 2505 entry is agreed. getPolicy runs hasPolicy as a gate and,
 * if it succeeded, validates the phone number with method "get"; putPolicy and deletePolicy
 * validate it with methods "put" and "delete". Each path builds a new
 * NXToyPhoneNumberPolicyResult, copies upstream error fields on failure and mirrors isSubscription
 * into the policy status on success. No state is kept between calls.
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

import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyPolicyResult;
import kr.co.callalin.npaccount.auth.result.NXToyValidatePolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.auth.result.model.NXToyPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPhoneNumberPolicyImplV1 implements NXPPhoneNumberPolicy {

    /**
     * Reports isSubscription 1 when an entry has code 2505 and isTermsAgree 1. On an empty or
     * missing list, the type-3 placeholder is delivered without a status.
     */
    @Override
    public void hasPolicy(final Context context,  final NPListener listener) {

        ToyLog.d("hasPolicy().");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
        policyManager.getPolicyListV1(context, "terms", new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("Get policy list with V1. result : " + result.toString());

                // The placeholder here is type 3; the validation callbacks further down use type
                // 1.
                final NXToyPhoneNumberPolicyResult hasPhoneNumberPolicyResult = new NXToyPhoneNumberPolicyResult(0, "", "");
                hasPhoneNumberPolicyResult.requestTag = NXToyRequestTag.GetPolicy.getValue();
                hasPhoneNumberPolicyResult.result.policy = new NXPPolicy();
                hasPhoneNumberPolicyResult.result.policy.setType(3);

                if (listener == null) {

                    ToyLog.d("Get policy list. Listener is null.");

                } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {


                    ToyLog.d("Get policy list with V1. error return. result : " + hasPhoneNumberPolicyResult.toString());

                    hasPhoneNumberPolicyResult.errorCode = result.errorCode;
                    hasPhoneNumberPolicyResult.errorText = result.errorText;
                    hasPhoneNumberPolicyResult.errorDetail = result.errorDetail;

                    listener.onResult(hasPhoneNumberPolicyResult);
                } else {

                    // The cast assumes a successful getPolicyListV1 callback carries an
                    // NXToyPolicyResult.
                    List<NXToyPolicy> policyList = ((NXToyPolicyResult) result).result.policy;
                    if (policyList != null && !policyList.isEmpty()) {

                        // Each entry replaces result.policy with a fresh policy holding only its
                        // terms, without calling setType. The loop stops at the first agreed 2505
                        // entry, so those terms are delivered with isSubscription 1. Otherwise the
                        // last entry's terms are delivered. Example: [2505 agreed, 3000] stops at
                        // the first and reports 1; [2505 not agreed, 3000] delivers the terms of
                        // 3000.
                        for (NXToyPolicy policy : policyList) {

                            NXPPolicy phoneNumberPolicy = new NXPPolicy();
                            phoneNumberPolicy.setTermsList(policy.terms);
                            hasPhoneNumberPolicyResult.result.policy = phoneNumberPolicy;

                            if (policy.code == 2505) {

                                if (policy.isTermsAgree == 1) {
                                    hasPhoneNumberPolicyResult.result.isSubscription = 1;
                                    break;
                                }
                            }
                        }
                    }
                    else {

                        ToyLog.d("Get policy list with V1. policy is null");

                        // 정책 기능은 존재한다. 약관 리스트가 없을 뿐이다.
                        listener.onResult(hasPhoneNumberPolicyResult);
                        // The early return keeps the status step below for non-empty lists only.
                        return;
                    }

                    ToyLog.d("Get policy list with V1. result : " + hasPhoneNumberPolicyResult.toString());

                    // For a non-empty list without an agreed 2505 entry, status receives the
                    // initial isSubscription of a freshly constructed result.
                    hasPhoneNumberPolicyResult.result.policy.setStatus(hasPhoneNumberPolicyResult.result.isSubscription);

                    listener.onResult(hasPhoneNumberPolicyResult);
                }
            }
        });
    }

    /**
     * Only hasPolicy's error code is used. On failure that result is forwarded as-is; on success
     * its subscription and terms are discarded, and the phone number is validated with method
     * "get".
     */
    @Override
    public void getPolicy(final Context context, final String phoneNumber, final NPListener listener) {
        ToyLog.d("Get policy list with V1.");

        // This inner listener is non-null, so hasPolicy always calls back here; the caller's null
        // listener is checked later.
        hasPolicy(context, new NPListener() {
            @Override
            public void onResult(NXToyResult policyResult) {

                ToyLog.d("Get policy list with V1. policyResult : " + policyResult.toString());

                // The cast holds because hasPolicy delivers an NXToyPhoneNumberPolicyResult on
                // every path where its listener is non-null.
                NXToyPhoneNumberPolicyResult hasPhoneNumberPolicyResult = (NXToyPhoneNumberPolicyResult) policyResult;
                if (hasPhoneNumberPolicyResult.errorCode != NXToyErrorCode.SUCCESS.getCode()) {

                    ToyLog.d("Get policy list with V1. result(has policy request) : " + hasPhoneNumberPolicyResult.toString());

                    if (listener != null) {
                        listener.onResult(hasPhoneNumberPolicyResult);
                    }
                } else {

                    // The payload keys are "phone" and "method"; putPolicy and deletePolicy send
                    // the same keys with other method values.
                    Map<String, Object> phoneNumberPolicyData = new HashMap<String, Object>();
                    phoneNumberPolicyData.put("phone", phoneNumber);
                    phoneNumberPolicyData.put("method", "get");

                    NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
                    policyManager.validatePolicy(2505, phoneNumberPolicyData, new NPListener() {
                        @Override
                        public void onResult(NXToyResult result) {

                            ToyLog.d("Validate phoneNumber policy. result : " + result.toString());

                            final NXToyPhoneNumberPolicyResult phoneNumberPolicyResult = new NXToyPhoneNumberPolicyResult(0, "", "");
                            phoneNumberPolicyResult.requestTag = NXToyRequestTag.ValidatePolicy.getValue();
                            phoneNumberPolicyResult.result.policy = new NXPPolicy();
                            phoneNumberPolicyResult.result.policy.setType(1);

                            if (listener == null) {

                                ToyLog.d("Validate phoneNumber policy. Listener is null.");

                            } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {

                                ToyLog.d("Validate phoneNumber policy. error return. result : " + phoneNumberPolicyResult.toString());

                                phoneNumberPolicyResult.errorCode = result.errorCode;
                                phoneNumberPolicyResult.errorText = result.errorText;
                                phoneNumberPolicyResult.errorDetail = result.errorDetail;

                                listener.onResult(phoneNumberPolicyResult);

                            } else {

                                // For "get", code 2501 gives isSubscription 2 and 2505 gives 1;
                                // other codes leave it unset.
                                int phoneNumberPolicyStatus = ((NXToyValidatePolicyResult) result).result.code;
                                if (phoneNumberPolicyStatus == 2501) {
                                    phoneNumberPolicyResult.result.isSubscription = 2;
                                } else if (phoneNumberPolicyStatus == 2505) {
                                    phoneNumberPolicyResult.result.isSubscription = 1;
                                }

                                ToyLog.d("Validate phoneNumber policy. return result : " + phoneNumberPolicyResult.toString());

                                phoneNumberPolicyResult.result.policy.setStatus(phoneNumberPolicyResult.result.isSubscription);

                                listener.onResult(phoneNumberPolicyResult);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Registers the phone number through validatePolicy with method "put"; no Context is taken
     * because no list lookup happens.
     */
    @Override
    public void putPolicy(String phoneNumber, final NPListener listener) {

        ToyLog.d("PutPolicy().");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();

        Map<String, Object> phoneNumberPolicyData = new HashMap<String, Object>();
        phoneNumberPolicyData.put("phone", phoneNumber);
        phoneNumberPolicyData.put("method", "put");

        policyManager.validatePolicy(2505, phoneNumberPolicyData, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("Validate phoneNumber policy. result : " + result.toString());

                final NXToyPhoneNumberPolicyResult phoneNumberPolicyResult = new NXToyPhoneNumberPolicyResult(0, "", "");
                phoneNumberPolicyResult.requestTag = NXToyRequestTag.ValidatePolicy.getValue();
                phoneNumberPolicyResult.result.policy = new NXPPolicy();
                phoneNumberPolicyResult.result.policy.setType(1);

                if (listener == null) {

                    ToyLog.d("Validate phoneNumber policy. listener is null");

                } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {

                    ToyLog.d("Validate phoneNumber policy. error return result : " + phoneNumberPolicyResult.toString());

                    phoneNumberPolicyResult.errorCode = result.errorCode;
                    phoneNumberPolicyResult.errorText = result.errorText;
                    phoneNumberPolicyResult.errorDetail = result.errorDetail;

                    listener.onResult(phoneNumberPolicyResult);

                } else {

                    // For "put" the mapping is reversed from getPolicy: 2501 gives 1 and 2505
                    // gives 2.
                    int phoneNumberPolicyStatus = ((NXToyValidatePolicyResult) result).result.code;
                    if (phoneNumberPolicyStatus == 2501) {
                        phoneNumberPolicyResult.result.isSubscription = 1;
                    } else if (phoneNumberPolicyStatus == 2505) {
                        phoneNumberPolicyResult.result.isSubscription = 2;
                    }

                    ToyLog.d("Validate phoneNumber policy. return result : " + phoneNumberPolicyResult.toString());

                    phoneNumberPolicyResult.result.policy.setStatus(phoneNumberPolicyResult.result.isSubscription);

                    listener.onResult(phoneNumberPolicyResult);
                }
            }
        });
    }

    /**
     * Same request shape as putPolicy with method "delete"; the response mapping is the same: 2501
     * gives 1, 2505 gives 2, and other codes leave isSubscription unset.
     */
    @Override
    public void deletePolicy(String phoneNumber, final NPListener listener) {

        ToyLog.d("DeletePolicy()");

        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();

        Map<String, Object> phoneNumberPolicyData = new HashMap<String, Object>();
        phoneNumberPolicyData.put("phone", phoneNumber);
        phoneNumberPolicyData.put("method", "delete");

        policyManager.validatePolicy(2505, phoneNumberPolicyData, new NPListener() {
            @Override
            public void onResult(NXToyResult result) {

                ToyLog.d("Delete phoneNumber policy. result : " + result.toString());

                // A fresh type-1 result per response, so the tag and placeholder are present on
                // both the error and success paths.
                final NXToyPhoneNumberPolicyResult phoneNumberPolicyResult = new NXToyPhoneNumberPolicyResult(0, "", "");
                phoneNumberPolicyResult.requestTag = NXToyRequestTag.ValidatePolicy.getValue();
                phoneNumberPolicyResult.result.policy = new NXPPolicy();
                phoneNumberPolicyResult.result.policy.setType(1);

                if (listener == null) {

                    ToyLog.d("Delete phoneNumber policy. listener is null");

                } else if (result.errorCode != NXToyErrorCode.SUCCESS.getCode()) {

                    ToyLog.d("Delete phoneNumber policy. error return result : " + phoneNumberPolicyResult.toString());

                    phoneNumberPolicyResult.errorCode = result.errorCode;
                    phoneNumberPolicyResult.errorText = result.errorText;
                    phoneNumberPolicyResult.errorDetail = result.errorDetail;

                    listener.onResult(phoneNumberPolicyResult);

                } else {

                    int phoneNumberPolicyStatus = ((NXToyValidatePolicyResult) result).result.code;
                    if (phoneNumberPolicyStatus == 2501) {
                        phoneNumberPolicyResult.result.isSubscription = 1;
                    } else if (phoneNumberPolicyStatus == 2505) {
                        phoneNumberPolicyResult.result.isSubscription = 2;
                    }

                    ToyLog.d("Delete phoneNumber policy. return result : " + phoneNumberPolicyResult.toString());

                    // The status mirrors isSubscription after the code mapping, so an unmapped
                    // code leaves the constructor's initial value.
                    phoneNumberPolicyResult.result.policy.setStatus(phoneNumberPolicyResult.result.isSubscription);

                    listener.onResult(phoneNumberPolicyResult);
                }
            }
        });
    }

}
