package kr.co.callalin.npaccount.policy.interfaces;

import android.content.Context;

import kr.co.callalin.toy.listener.NPListener;

/**
 * The phone-number policy: whether the user has one, and the phone number kept under it. Each
 * call answers with an NXToyPhoneNumberPolicyResult.
 */
public interface NXPPhoneNumberPolicy {

    void hasPolicy(Context context, NPListener listener);

    void getPolicy(Context context, String phoneNumber, NPListener listener);

    void putPolicy(String phoneNumber, NPListener listener);

    void deletePolicy(String phoneNumber, NPListener listener);
}
