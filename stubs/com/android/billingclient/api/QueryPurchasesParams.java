package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the params of a call to the in-memory store of BillingClient.
 */
public final class QueryPurchasesParams {

    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final QueryPurchasesParams params = new QueryPurchasesParams();

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        /**
         * build here accepts a missing product type; the real builder throws
         * IllegalArgumentException.
         */
        public QueryPurchasesParams build() {
            return params;
        }
    }
}
