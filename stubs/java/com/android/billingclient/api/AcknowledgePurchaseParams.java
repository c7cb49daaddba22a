/*
 * Stand-in for the Play billing library (no registry serves it): a store that connects, lists the
 * products asked for and answers unpaid. Only a test may put a purchase into it.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // No check here, while the Play library's build() throws IllegalArgumentException when
            // no purchase token was set.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
