package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.vendor.interfaces.ProductInterface;

/**
 * A requested product: with the vendor's details when the vendor knows it, or only its id when
 * it does not.
 */
public class Product {
    private final String productId;
    private final ProductInterface details;

    Product(ProductInterface details) {
        this.productId = details.getProductId();
        this.details = details;
    }

    Product(String productId) {
        this.productId = productId;
        this.details = null;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * False for an id the vendor does not know.
     */
    public boolean isValid() {
        return details != null;
    }
}
