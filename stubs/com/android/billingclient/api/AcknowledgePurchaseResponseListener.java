package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the listener of the in-memory store of BillingClient.
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
