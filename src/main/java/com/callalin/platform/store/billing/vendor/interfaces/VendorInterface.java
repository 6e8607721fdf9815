package com.callalin.platform.store.billing.vendor.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.callalin.platform.store.billing.Constants;

import java.util.List;

/**
 * What the store needs from a vendor billing library (Google Play, OneStore, Samsung). Callbacks
 * are delivered on the main thread.
 */
public interface VendorInterface {

    interface IABInitCallback {
        void onSuccess();

        void onFailedToRequest(int code, String message);
    }

    interface IABProductDetailsCallback {
        /**
         * The list holds the products the vendor knows; error is null on success.
         */
        void onResult(List<ProductInterface> productList, Constants.ErrorCode error);
    }

    interface IABPurchaseCallback {
        void onSuccess(PurchaseInterface purchase);

        void onFailed(Constants.ErrorCode error);
    }

    interface IABConsumeCallback {
        void onSuccess();

        void onFailed(Constants.ErrorCode error);
    }

    interface IABQueryInventoryCallback {
        /**
         * Unconsumed purchases; never null.
         */
        void onResult(List<PurchaseInterface> purchases);
    }

    /**
     * One of NexonStore.MARKET_TYPE_*.
     */
    String getStoreType();

    void initializeIAB(Context context, String clientId, IABInitCallback callback);

    void dispose();

    /**
     * Returns true when the result belonged to the vendor.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void requestProductDetails(List<String> productIds, IABProductDetailsCallback callback);

    /**
     * payload is the developer payload the store server issued with the stamp, accountId the
     * encrypted user id; either may be empty for a promotion purchase.
     */
    void purchaseProduct(Activity activity, String productId, String payload, String accountId, IABPurchaseCallback callback);

    /**
     * callback may be null.
     */
    void consumeProduct(String productId, String purchaseId, IABConsumeCallback callback);

    void queryInventory(IABQueryInventoryCallback callback);

    /**
     * Returns null when the payload carries no stamp id.
     */
    String getStampIdFromDeveloperPayload(String developerPayload);
}
