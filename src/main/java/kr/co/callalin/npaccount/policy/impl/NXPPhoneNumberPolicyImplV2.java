/*
 * Reads and changes the phone-number policy through one policy-list fetch and three server
 * requests, and hands each non-null listener an NXToyPhoneNumberPolicyResult. hasPolicy asks
 * NXPPolicyManager for the V2 policy list and picks the entry of type 1. getPolicy runs hasPolicy
 * first and sends its own request only when such an entry exists, then attaches that entry to the
 * reply. putPolicy and deletePolicy each post one request for the given number and tag the reply.
 * Every path is asynchronous, and a null listener only drops the result; getPolicy still sends its
 * request when a policy exists.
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

import kr.co.callalin.npaccount.auth.request.NXToyDeletePhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyGetPhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.auth.request.NXToyPutPhoneNumberPolicyRequest;
import kr.co.callalin.npaccount.auth.result.NXToyGetPolicyListResult;
import kr.co.callalin.npaccount.auth.result.NXToyPhoneNumberPolicyResult;
import kr.co.callalin.npaccount.auth.result.model.NXPPolicy;
import kr.co.callalin.npaccount.policy.NXPPolicyManager;
import kr.co.callalin.npaccount.policy.interfaces.NXPPhoneNumberPolicy;
import kr.co.callalin.toy.listener.NPListener;

public class NXPPhoneNumberPolicyImplV2 implements NXPPhoneNumberPolicy {

    /**
     * On success the listener gets a new result tagged GetPolicyList, holding the first type-1
     * entry in result.policy; if no entry matches, that field stays as the constructor left it. On
     * failure it gets the list's error code, text and detail, plus a fresh, empty type-1
     * NXPPolicy.
     */
    @Override
    public void hasPolicy(Context context, final NPListener listener) {
        ToyLog.d("PhoneNumberPolicy V2(Has)");
        NXPPolicyManager policyManager = NXPPolicyManager.getInstance();
        policyManager.getPolicyListV2(context,new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                ToyLog.d("PhoneNumberPolicy V2(Has) : result - " + result.toString());

                // The cast assumes getPolicyListV2 delivers an NXToyGetPolicyListResult; any other
                // result type throws ClassCastException here.
                final NXToyGetPolicyListResult baseResult = (NXToyGetPolicyListResult)result;
                // A new result is built instead of reusing the list result, so the caller gets the
                // phone-number shape; on success its code and texts stay as passed here.
                final NXToyPhoneNumberPolicyResult policyResult = new NXToyPhoneNumberPolicyResult(0,"","");
                policyResult.requestTag = NXToyRequestTag.GetPolicyList.getValue();

                // With no listener the list is still fetched, and the outcome is only logged.
                if(listener == null) {
                    ToyLog.d("PhoneNumberPolicy V2(Has) : listener is null");
                } else {
                    if(baseResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                        List<NXPPolicy> policyList = baseResult.result.policyList;
                        // The loop stops at the first type-1 entry, so any later type-1 entries
                        // are ignored; an empty list leaves result.policy untouched.
                        for(NXPPolicy policy : policyList) {
                            // policy type 1: phone number policy
                            if(policy.getType() == 1) {
                                policyResult.result.policy = policy;
                                break;
                            }
                        }
                        ToyLog.d("PhoneNumberPolicy V2(Has) : return result - " + policyResult.toString());
                        listener.onResult(policyResult);
                    } else {
                        ToyLog.d("PhoneNumberPolicy V2(Has) : error return result - " + baseResult.toString());
                        policyResult.errorCode = result.errorCode;
                        policyResult.errorText = result.errorText;
                        policyResult.errorDetail = result.errorDetail;
                        // Even on error the caller gets a non-null policy whose type is 1, so
                        // reading result.policy.getType() does not hit a null.
                        policyResult.result.policy = new NXPPolicy();
                        policyResult.result.policy.setType(1);
                        listener.onResult(policyResult);
                    }
                }
            }
        });
    }

    /**
     * A failed list fetch or a missing policy is passed back as the hasPolicy result itself, still
     * tagged GetPolicyList, and no request is posted.
     */
    @Override
    public void getPolicy(final Context context,final String phoneNumber, final NPListener listener) {
        ToyLog.d("PhoneNumberPolicy V2(Get)");
        hasPolicy(context,new NPListener() {
            @Override
            public void onResult(NXToyResult result) {
                ToyLog.d("PhoneNumberPolicy V2(Get) : has policy result - " + result.toString());

                final NXToyPhoneNumberPolicyResult hasPolicyResult = (NXToyPhoneNumberPolicyResult)result;
                if(hasPolicyResult.errorCode == NXToyErrorCode.SUCCESS.getCode()) {
                    // A null policy means hasPolicy found no type-1 entry, so the server is not
                    // asked.
                    if(hasPolicyResult.result.policy == null) {
                        ToyLog.d("PhoneNumberPolicy V2(Get) : no exist policy - " + hasPolicyResult.toString());

                        if(listener != null)
                            listener.onResult(hasPolicyResult);
                    } else {
                        NXToyGetPhoneNumberPolicyRequest request = new NXToyGetPhoneNumberPolicyRequest();
                        // The server reply keeps its own error code and texts; only its tag and
                        // policy field are overwritten below.
                        NXToyRequestPostman.getInstance().postRequest(request,new NXToyRequestListener() {
                            @Override
                            public void onComplete(NXToyResult result) {
                                if(listener == null) {
                                    ToyLog.d("PhoneNumberPolicy V2(Get) : listener is null");
                                } else {
                                    ToyLog.d("PhoneNumberPolicy V2(Get) : result - " + result.toString());

                                    final NXToyPhoneNumberPolicyResult policyResult = (NXToyPhoneNumberPolicyResult)result;
                                    policyResult.requestTag = NXToyRequestTag.GetPhoneNumberPolicy.getValue();
                                    policyResult.result.policy = new NXPPolicy();
                                    policyResult.result.policy.setType(1);
                                    // This replaces the fresh type-1 object from the two lines
                                    // above, so the listener receives the exact entry hasPolicy
                                    // found in the list.
                                    policyResult.result.policy = hasPolicyResult.result.policy;
                                    ToyLog.d("PhoneNumberPolicy V2(Get) : return result - " + policyResult.toString());
                                    listener.onResult(policyResult);
                                }
                            }
                        });
                    }
                } else {
                    ToyLog.d("PhoneNumberPolicy V2(Get) : error return result(has policy request) - " + hasPolicyResult.toString());

                    if(listener != null)
                        listener.onResult(hasPolicyResult);
                }
            }
        });
    }

    /**
     * Posts the number in one put request; the reply, whatever its error code, goes to the
     * listener tagged PutPhoneNumberPolicy.
     */
    @Override
    public void putPolicy(final String phoneNumber, final NPListener listener) {
        ToyLog.d("PhoneNumberPolicy V2(Put)");
        NXToyPutPhoneNumberPolicyRequest request = new NXToyPutPhoneNumberPolicyRequest(phoneNumber);
        NXToyRequestPostman.getInstance().postRequest(request,new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d("PhoneNumberPolicy V2(Put) : result - " + result.toString());
                if(listener == null) {
                    ToyLog.d("PhoneNumberPolicy V2(Put) : listener is null");
                } else {
                    final NXToyPhoneNumberPolicyResult policyResult = (NXToyPhoneNumberPolicyResult)result;
                    policyResult.requestTag = NXToyRequestTag.PutPhoneNumberPolicy.getValue();
                    // Any policy in the reply is replaced by an empty type-1 object, so put and
                    // delete results carry no server policy data in this field.
                    policyResult.result.policy = new NXPPolicy();
                    policyResult.result.policy.setType(1);
                    ToyLog.d("PhoneNumberPolicy V2(Put) : return result - " + policyResult.toString());
                    listener.onResult(policyResult);
                }
            }
        });
    }

    /**
     * Same flow as putPolicy with a delete request and the DeletePhoneNumberPolicy tag; the
     * listener is called once, on success or failure.
     */
    @Override
    public void deletePolicy(String phoneNumber, final NPListener listener) {
        ToyLog.d("PhoneNumberPolicy V2(Delete)");
        NXToyDeletePhoneNumberPolicyRequest request = new NXToyDeletePhoneNumberPolicyRequest(phoneNumber);
        NXToyRequestPostman.getInstance().postRequest(request,new NXToyRequestListener() {
            @Override
            public void onComplete(NXToyResult result) {
                ToyLog.d("PhoneNumberPolicy V2(Delete) : result - " + result.toString());
                if(listener == null) {
                    ToyLog.d("PhoneNumberPolicy V2(Delete) : listener is null");
                } else {
                    final NXToyPhoneNumberPolicyResult policyResult = (NXToyPhoneNumberPolicyResult)result;
                    policyResult.requestTag = NXToyRequestTag.DeletePhoneNumberPolicy.getValue();
                    policyResult.result.policy = new NXPPolicy();
                    policyResult.result.policy.setType(1);
                    ToyLog.d("PhoneNumberPolicy V2 : return result - " + policyResult.toString());
                    listener.onResult(policyResult);
                }
            }
        });
    }
}
