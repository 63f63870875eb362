package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the in-memory store makes no pending purchases, so these
 * params change nothing.
 */
public final class PendingPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * build here succeeds without enableOneTimeProducts; the real builder throws
         * IllegalArgumentException.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
