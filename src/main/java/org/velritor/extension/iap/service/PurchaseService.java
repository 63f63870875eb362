/*
 * Launches the billing flow for a single product and turns purchase updates for that product into
 * Haxe callbacks. The product details are taken from Iap.productDetailsMap when the object is
 * built, so a product query must already have returned this id; otherwise start stops before the
 * flow opens. onPurchaseUpdated picks the purchase for this product id, checks its state and
 * signature, reports it, and hands purchased items to PurchaseAcknowledgeService. Its return value
 * tells whether the update was handled here.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;

public class PurchaseService extends Service {


    ProductDetails productDetails;
    String productId;
    String obfuscatedAccountId;
    String obfuscatedProfileId;

    public PurchaseService(BillingManager billingManager, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        super(billingManager);
        this.productId = productId;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;

        this.productDetails = Iap.productDetailsMap.get(productId);
    }

    /**
     * Returns the first purchase whose product list contains productId, or null for a null list or
     * no match.
     */
    private Purchase getMyPurchase(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String id : purchase.getProducts()) {
                    if (id.equals(productId)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    public final void cancel() {
        callHaxe1("onPurchaseCancelled", productId);
    }

    /**
     * Returns false only when the code is OK but no purchase matches productId; every other case
     * sends a Haxe callback and returns true. ITEM_ALREADY_OWNED first asks the manager for
     * pending purchases and then still reaches the generic failure branch, so Haxe gets
     * onPurchaseFailed with that code in the message.
     */
    public boolean onPurchaseUpdated(final BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        Purchase purchase = getMyPurchase(purchases);

        if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            billingManager.queryPendingPurchases();
        }

        if (purchase != null && responseCode == BillingClient.BillingResponseCode.OK) {
            // A purchase in UNSPECIFIED_STATE fails here before its signature is checked.
            boolean checkSignature =  purchase.getPurchaseState() != Purchase.PurchaseState.UNSPECIFIED_STATE && billingManager.verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature());
            if (checkSignature) {
                org.velritor.extension.iap.Purchase purchaseMap = new org.velritor.extension.iap.Purchase();
                purchaseMap.updateFrom(purchase);
                callHaxe1("onPurchaseCompleted", purchaseMap.toJsonObject().toString());

                // onPurchaseCompleted is sent for pending purchases too, but only a PURCHASED one
                // is acknowledged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    new PurchaseAcknowledgeService(billingManager, purchase).run();

                }

            } else {
                callHaxe3("onPurchaseFailed", productId, BillingClient.BillingResponseCode.ERROR, "Purchase verification failed");
            }
        }
        // Handle an error caused by a user cancelling the purchase flow.
        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            cancel();
        }
        // Handle any other error codes.
        else if (responseCode != BillingClient.BillingResponseCode.OK) {
            callHaxe3("onPurchaseFailed", productId, responseCode, "Purchase failed [" + responseCode + "]");
        } else {
            return false;
        }


        return true;
    }

    public void onServiceError() {
        super.onServiceError();
    }

    @Override
    public void start() {


        // Without details from an earlier product query the flow cannot be built; onServiceError
        // here only runs the base handler, which has an empty body.
        if(productDetails == null) {
            onServiceError();
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> lproducts = new ArrayList<>();

        lproducts.add( BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
        );

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(lproducts);

        // Null or empty identifiers are left off the builder rather than sent as empty values.
        if (this.obfuscatedAccountId != null && !this.obfuscatedAccountId.isEmpty())
            builder.setObfuscatedAccountId(this.obfuscatedAccountId);
        if (this.obfuscatedProfileId != null && !this.obfuscatedProfileId.isEmpty())
            builder.setObfuscatedProfileId(this.obfuscatedProfileId);

        BillingFlowParams billingFlowParams = builder.build();

        getBillingClient().launchBillingFlow(Extension.mainActivity, billingFlowParams);
    }
}
