/*
 * Stand-in for the Play billing library (no registry serves it): a store that connects, lists the
 * products asked for and answers unpaid. Only a test may put a purchase into it.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return productType + ":" + productId;
    }
}
