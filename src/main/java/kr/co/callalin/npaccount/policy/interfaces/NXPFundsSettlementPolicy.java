package kr.co.callalin.npaccount.policy.interfaces;

import android.content.Context;

import kr.co.callalin.toy.listener.NPListener;

/**
 * The funds-settlement policy: the user's birthday decides whether payments are open. Each call
 * answers with an NXToyFundsSettlementPolicyResult.
 */
public interface NXPFundsSettlementPolicy {

    void getPolicy(Context context, NPListener listener);

    /**
     * birthday is "yyyyMM".
     */
    void putPolicy(Context context, String birthday, NPListener listener);
}
