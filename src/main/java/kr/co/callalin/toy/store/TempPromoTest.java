/*
 * Runs a simulated promo payment through the store billing library and reports the outcome to an
 * NPListener as a billing result. The public entry builds one payment callback. If the store is
 * already initialized it runs the simulation at once. Otherwise it initializes the store first and
 * runs the simulation only when initialization reports no error. The callback converts the
 * returned transaction, copies any transaction error onto the result's top-level error fields,
 * tags the result as a billing payment and passes it to the listener.
 */
package kr.co.callalin.toy.store;

import android.app.Activity;

import com.callalin.core.android.NXPApplicationConfigManager;
import com.callalin.core.requestpostman.constants.NXToyRequestTag;
import com.callalin.core.requestpostman.result.NXToyResult;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Billing;
import com.callalin.platform.store.billing.Transaction;
import com.callalin.platform.store.internal.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.npaccount.auth.result.NXToyBillingResult;
import kr.co.callalin.npaccount.auth.result.model.NXToyBillingTransaction;
import kr.co.callalin.toy.listener.NPListener;

public class TempPromoTest {

    /**
     * Uses the client-ID overload only when the configured client ID is non-empty; otherwise it
     * initializes without one.
     */
    private static void initializeNexonStore(Activity activity, NexonStore.InitializeCallback callback) {
        String clientID = NXPApplicationConfigManager.getInstance().getClientId();
        if (Utility.isNotEmpty(clientID)) {
            NexonStore.initialize(clientID, activity, callback);
        } else {
            NexonStore.initialize(activity, callback);
        }
    }

    public static void billingSimulatePromoPayment(Activity activity, String productId, final NPListener listener) {

        ToyLog.d("Simulate Promo payment.", "productId", productId, "listener", listener);

        // Built once so that the already-initialized path and the path after initialization
        // deliver their results in the same way.
        final Billing.RequestPaymentCallback paymentCallback = new Billing.RequestPaymentCallback() {
            @Override
            public void onRequestPaymentCompleted(Transaction transaction) {
                // Wraps the single transaction in a one-element list so the list conversion in
                // makeBillingResult can be reused.
                NXToyResult result = makeBillingResult(Arrays.asList(transaction));

                // The error is also kept per transaction inside the result; copying it here
                // exposes it through the result's own error code, text and detail.
                com.callalin.platform.store.billing.Error transactionError = transaction.getError();
                if (transactionError != null) {
                    result.errorCode = transactionError.getCode();
                    result.errorText = transactionError.getMessage();
                    result.errorDetail = transactionError.getDescription();
                }

                result.requestTag = NXToyRequestTag.BillingPayment.getValue();
                ToyLog.d("Simulate Promo payment result:" + result);

                // With a null listener the result is only logged.
                if (listener != null)
                    listener.onResult(result);
            }
        };

        if (NexonStore.isInitialized()) {
            Billing.simulatePromoPayment(activity, productId, paymentCallback);
        } else {
            initializeNexonStore(activity, new NexonStore.InitializeCallback() {
                @Override
                public void onInitialized(NexonStore.Error error) {
                    // On a failed initialization no payment is attempted; the listener gets a
                    // billing result built from the initialization error's code, message and
                    // description.
                    if (error != null) {
                        ToyLog.d("NexonStore initialize failed error:" + error);
                        if (listener != null) {
                            NXToyResult result = new NXToyBillingResult(error.code, error.message, error.description, NXToyRequestTag.BillingPayment.getValue());
                            listener.onResult(result);
                        }
                    } else {
                        Billing.simulatePromoPayment(activity, productId, paymentCallback);
                    }
                }
            });
        }
    }

    /**
     * Converts each store transaction into a billing transaction, keeping list order; an empty
     * list yields a result with an empty transaction list.
     */
    private static NXToyResult makeBillingResult(List<Transaction> transactions) {
        NXToyBillingResult billingResult = new NXToyBillingResult();
        List<NXToyBillingTransaction> billingTransactionList = new ArrayList<>();
        for (final Transaction transaction : transactions) {
            NXToyBillingTransaction bt = new NXToyBillingTransaction();
            // The state crosses between the two types through its integer value, looked up again
            // on the billing transaction's own State type.
            if (transaction.getState() != null) {
                int state = transaction.getState().getValue();
                bt.state = NXToyBillingTransaction.State.getStateFromValue(state);
            }

            // A null source field leaves the new object's default value in place.
            if (transaction.getProductId() != null)
                bt.productId = transaction.getProductId();

            if (transaction.getStampId() != null)
                bt.stampId = transaction.getStampId();

            if (transaction.getStampToken() != null)
                bt.stampToken = transaction.getStampToken();

            if (transaction.getServicePayloadString() != null)
                bt.servicePayload = transaction.getServicePayloadString();

            com.callalin.platform.store.billing.Error transactionError = transaction.getError();

            if (transactionError != null) {
                bt.error.code = transactionError.getCode();
                bt.error.message = transactionError.getMessage();
                bt.error.description = transactionError.getDescription();
            }
            billingTransactionList.add(bt);
        }
        // Attaches the converted list to the result's inner payload; the caller fills in the
        // request tag and top-level error.
        billingResult.result.billingTransactions = billingTransactionList;
        return billingResult;
    }
}
