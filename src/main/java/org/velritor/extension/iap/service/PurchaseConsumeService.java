/*
 * Consumes one purchase by its token and tells Haxe the result through onConsumeCompleted or
 * onConsumeFailed, using the order id given at construction. start sends the request with this
 * object as the listener, and the base run decides whether a connection is needed first.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

import org.velritor.extension.iap.BillingManager;

public class PurchaseConsumeService extends Service  implements ConsumeResponseListener {
    String orderId;
    String purchaseToken;

    public PurchaseConsumeService(BillingManager billingManager, String orderId, String purchaseToken) {
        super(billingManager);
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * The token passed back is not read; the stored orderId identifies the purchase in both
     * callbacks.
     */
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Consume success
            callHaxe1("onConsumeCompleted", orderId);
        } else {
            // Consume failed
            callHaxe1("onConsumeFailed", orderId);
        }
    }


    public void start() {

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        getBillingClient().consumeAsync(consumeParams, this);
    }
}
