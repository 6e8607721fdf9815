/*
 * Checks a promotion order against the vendor's inventory and chooses the next step. On a match,
 * the transaction becomes VendorChecked and the order moves to OrderPromotionIssueState. If there
 * is no vendor or no match, the order gets an error code and moves to OrderFailState. The
 * inventory answer arrives through a callback, so the order moves on asynchronously.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

import java.util.List;

/**
 * First step for a purchase made at the vendor without a stamp (a redeemed promotion code): the
 * vendor must still hold that purchase unconsumed.
 */
class OrderPromotionVendorCheckState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();
        final VendorInterface vendor = VendorHolder.getInstance().getVendorInterface();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to check promotion purchase. purchaseId:" + transaction.getPurchaseId());

        // Without a vendor library no inventory can be read, so the order fails at once with
        // StoreLibraryNotFound.
        if (vendor == null)
        {
            transaction.setError(Constants.ErrorCode.StoreLibraryNotFound);
            order.setOrderState(new OrderFailState());
            return;
        }

        vendor.queryInventory(new VendorInterface.IABQueryInventoryCallback()
        {
            @Override
            public void onResult(List<PurchaseInterface> purchases)
            {
                for (PurchaseInterface purchase : purchases)
                {
                    // Purchases are matched by purchase id, not by product id. A purchase with a
                    // null id is skipped, and the first match ends the search.
                    if (purchase.getPurchaseId() != null && purchase.getPurchaseId().equals(transaction.getPurchaseId()))
                    {
                        transaction.setState(Transaction.State.VendorChecked);
                        order.setOrderState(new OrderPromotionIssueState());
                        return;
                    }
                }

                // An empty inventory also ends here, so the order fails with
                // BillingVendorItemNotOwned.
                transaction.setError(Constants.ErrorCode.BillingVendorItemNotOwned);
                order.setOrderState(new OrderFailState());
            }
        });
    }
}
