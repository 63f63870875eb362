package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing: the listener of the in-memory store of BillingClient.
 */
public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
