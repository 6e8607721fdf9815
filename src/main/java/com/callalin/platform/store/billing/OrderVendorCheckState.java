/*
 * Runs two vendor queries in sequence: first the product details for the one product id, then,
 * inside that callback, the inventory. Any failure sets an error code on the transaction and moves
 * the order to OrderFailState. Passing both checks marks the transaction VendorChecked and hands
 * the order to OrderIssueState. The product that was found is stored on the transaction before the
 * inventory check, so it stays set even when that check fails.
 */
package com.callalin.platform.store.billing;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.billing.vendor.VendorHolder;
import com.callalin.platform.store.billing.vendor.interfaces.ProductInterface;
import com.callalin.platform.store.billing.vendor.interfaces.PurchaseInterface;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

import java.util.Collections;
import java.util.List;

/**
 * First step of a payment: the vendor must sell the product, and must not still hold an
 * unconsumed purchase of it (that one has to be restored first).
 */
class OrderVendorCheckState extends OrderState
{
    @Override
    void process(final Order order)
    {
        final Transaction transaction = order.getTransaction();
        final String productId = transaction.getProductId();
        final VendorInterface vendor = VendorHolder.getInstance().getVendorInterface();

        ToyLog.d("[Billing#" + order.getLoggerSerialNumber() + "] Attempt to check vendor. productId:" + productId);

        // With no vendor library neither query can run, so the order fails immediately with
        // StoreLibraryNotFound.
        if (vendor == null)
        {
            transaction.setError(Constants.ErrorCode.StoreLibraryNotFound);
            order.setOrderState(new OrderFailState());
            return;
        }

        // Only this product id is requested. The answer comes in the callback, not on return.
        vendor.requestProductDetails(Collections.singletonList(productId), new VendorInterface.IABProductDetailsCallback()
        {
            @Override
            public void onResult(List<ProductInterface> productList, Constants.ErrorCode error)
            {
                // A vendor error takes priority over the list, which is not read in that case.
                if (error != null)
                {
                    transaction.setError(error);
                    order.setOrderState(new OrderFailState());
                    return;
                }

                ProductInterface product = null;
                // The loop does not break, so if several entries carry the id the last one is
                // kept. Entries for other ids are ignored.
                for (ProductInterface details : productList)
                {
                    if (details.getProductId().equals(productId))
                    {
                        product = details;
                    }
                }

                // An empty or non-matching list means the vendor does not sell this product.
                if (product == null)
                {
                    transaction.setError(Constants.ErrorCode.BillingVendorItemUnavailableError);
                    order.setOrderState(new OrderFailState());
                    return;
                }

                transaction.setProduct(product);
                vendor.queryInventory(new VendorInterface.IABQueryInventoryCallback()
                {
                    @Override
                    public void onResult(List<PurchaseInterface> purchases)
                    {
                        for (PurchaseInterface purchase : purchases)
                        {
                            // Matching is by product id, so any unconsumed purchase of the same
                            // product, whatever its purchase id, blocks a new payment with
                            // NeedToRestoreError.
                            if (productId.equals(purchase.getProductId()))
                            {
                                ToyLog.e("unconsumed purchase of the product exists. purchaseId:" + purchase.getPurchaseId());
                                transaction.setError(Constants.ErrorCode.NeedToRestoreError);
                                order.setOrderState(new OrderFailState());
                                return;
                            }
                        }

                        // This point is reached only when the product is sold and no unconsumed
                        // purchase of it remains.
                        transaction.setState(Transaction.State.VendorChecked);
                        order.setOrderState(new OrderIssueState());
                    }
                });
            }
        });
    }
}
