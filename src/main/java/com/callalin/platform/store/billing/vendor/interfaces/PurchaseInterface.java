package com.callalin.platform.store.billing.vendor.interfaces;

/**
 * A purchase as the vendor store reports it. getPurchaseData is Base64 of a JSON object holding
 * at least "product_id".
 */
public interface PurchaseInterface {
    String getProductId();

    String getDeveloperPayload();

    String getPurchaseData();

    String getPurchaseId();
}
