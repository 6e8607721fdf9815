/*
 * Holds the store transactions a billing call returns. Both constructors end in the four-argument
 * one, which builds the ResultSet.
 */
package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;

/**
 * Result of a billing call; the result payload is always present.
 */
public class NXToyBillingResult extends NXToyResult {
    public ResultSet result;

    public NXToyBillingResult() {
        // No error: code 0, empty texts and request tag 0.
        this(0, "", "", 0);
    }

    public NXToyBillingResult(int errorCode, String errorText, String errorDetail, int requestTag) {
        super(errorCode, errorText, errorDetail, requestTag);
        result = new ResultSet();
    }

    public class ResultSet extends NXClassInfo {
        /**
         * Starts as an empty list, so callers can loop over it without a null check even on error.
         */
        public List<NXToyBillingTransaction> billingTransactions = new ArrayList<>();
    }
}
