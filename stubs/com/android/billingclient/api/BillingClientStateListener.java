package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the listener of the in-memory store of BillingClient.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    /**
     * The in-memory BillingClient never calls this; the real client does when it loses the
     * service.
     */
    void onBillingServiceDisconnected();
}
