package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: the listener of the in-memory store of BillingClient.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
