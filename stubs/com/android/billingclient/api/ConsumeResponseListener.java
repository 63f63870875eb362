package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing: the listener of the in-memory store of BillingClient.
 */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
