package com.callalin.platform.store.billing.vendor.interfaces;

/**
 * A product as the vendor store describes it.
 */
public interface ProductInterface {
    String getProductId();
}
