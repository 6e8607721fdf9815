/*
 * Starts the vendor purchase on the order's activity, using the transaction's product id, payload
 * and encrypted user id. The step then branches on the vendor's callback. On success, it records
 * the purchase and moves to OrderPurchaseState. On failure, it stores the error and chooses
 * between the cancel and fail steps.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

/**
 * Buys the product at the vendor with the issued payload. A user cancel goes on to cancel the
 * stamp at the server; any other vendor failure fails the order.
 */
class OrderVendorPurchaseState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();
        VendorInterface vendor = VendorHolder.getInstance().getVendorInterface();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to vendor purchase");

        // A result is expected only through the callback, so the order waits here until the
        // vendor's flow finishes.
        vendor.purchaseProduct(order.getActivity(), transaction.getProductId(), transaction.getPayload(), transaction.getEncryptedUserId(), new VendorInterface.IABPurchaseCallback()
        {
            @Override
            public void onSuccess(PurchaseInterface purchase)
            {
                // The purchase data and id are stored before the state changes, because later
                // steps read them; the consume step, for one, uses getPurchaseId.
                transaction.setPurchaseData(purchase.getPurchaseData());
                transaction.setPurchaseId(purchase.getPurchaseId());
                transaction.setState(Transaction.State.VendorPurchased);
                order.setOrderState(new OrderPurchaseState());
            }

            @Override
            public void onFailed(Constants.ErrorCode error)
            {
                ToyLog.d("Vendor purchase failure. error:" + error);
                // The error is set in both branches, so the cancel step also finds
                // BillingVendorPurchaseUserCancel on the transaction.
                transaction.setError(error);
                // Only this exact code leads to the cancel step; every other error, including
                // null, fails the order.
                if (error == Constants.ErrorCode.BillingVendorPurchaseUserCancel)
                {
                    order.setOrderState(new OrderCancelState());
                }
                else
                {
                    order.setOrderState(new OrderFailState());
                }
            }
        });
    }
}
