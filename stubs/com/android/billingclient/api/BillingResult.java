package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the response code of a call to the in-memory store.
 */
public final class BillingResult {

    /**
     * This class has no debug message, unlike the real BillingResult.
     */
    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
