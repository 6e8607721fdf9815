/*
 * Asks the vendor to consume the purchase named by the transaction's product id and purchase id,
 * both set earlier by the vendor purchase step. On success, the order moves to
 * OrderCompletePaymentState. On failure, the vendor's error is placed on the transaction and the
 * order fails.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

/**
 * Consumes the server-verified purchase at the vendor, which completes the payment. The stamp
 * stays unfinished until the game delivers the item and calls finish.
 */
class OrderVendorPreConsumeState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();
        VendorInterface vendor = VendorHolder.getInstance().getVendorInterface();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to vendor consume. purchaseId:" + transaction.getPurchaseId());

        // The outcome arrives through the callback, so the order moves on only after the vendor
        // answers.
        vendor.consumeProduct(transaction.getProductId(), transaction.getPurchaseId(), new VendorInterface.IABConsumeCallback()
        {
            @Override
            public void onSuccess()
            {
                // VendorPreConsumed is recorded first, then PaymentCompleted, both within this one
                // callback.
                transaction.setState(Transaction.State.VendorPreConsumed);
                transaction.setState(Transaction.State.PaymentCompleted);
                order.setOrderState(new OrderCompletePaymentState());
            }

            @Override
            public void onFailed(Constants.ErrorCode error)
            {
                // The vendor's own error code is kept, so the caller sees why the consume failed.
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
