/*
 * Sends an acknowledgement for one purchase, identified by its purchase token, and receives the
 * answer itself.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.velritor.extension.iap.BillingManager;

/**
 * Acknowledges a purchased purchase at the store, unless it is acknowledged already.
 */
public class PurchaseAcknowledgeService extends Service implements AcknowledgePurchaseResponseListener {

    private final Purchase purchase;

    public PurchaseAcknowledgeService(BillingManager billingManager, Purchase purchase) {
        super(billingManager);
        this.purchase = purchase;
    }

    // No callback to Haxe: the result is the purchase's acknowledged state at the store.
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}

    public void start() {
        // An acknowledged purchase makes no request, so replaying owned purchases never
        // acknowledges the same purchase a second time.
        if (purchase.isAcknowledged()) {
            return;
        }

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Goes through getBillingClient, so the client must be connected; afterwards a query of
        // the store shows the purchase as acknowledged.
        getBillingClient().acknowledgePurchase(params, this);
    }
}
