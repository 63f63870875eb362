package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's client. The store is in memory, one for every client in the
 * process: a catalog that putCatalogProduct fills and the purchases owned. It answers unpaid
 * unless a test's own call to payWith hands it a key to sign purchases with. Listeners are
 * answered at once, on the caller's thread.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static PrivateKey payKey;
    private static int orderCount;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real client needs it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * build here accepts a null listener and needs no enablePendingPurchases call; the real
         * builder throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Puts a product into the store's catalog, or replaces the one with the same id.
     */
    public static void putCatalogProduct(String productId, String type, String title, String description,
                                         long priceAmountMicros, String priceCurrencyCode) {
        catalog.put(productId, new ProductDetails(productId, type, title, description,
                priceAmountMicros, priceCurrencyCode));
    }

    /**
     * For tests only: with a key the store answers paid and signs each purchase with it (SHA1withRSA);
     * with null it answers unpaid again.
     */
    public static void payWith(PrivateKey key) {
        payKey = key;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static Purchase findOwned(String productId, String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId) || purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connecting here never fails and never calls onBillingServiceDisconnected, unlike the real
     * client, which may do both.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();

        int responseCode;
        List<Purchase> purchases = null;

        if (findOwned(productId, null) != null) {
            responseCode = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (payKey == null) {
            responseCode = BillingResponseCode.USER_CANCELED;
        } else {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "ORDER." + (++orderCount))
                        .put("packageName", activity.getPackageName())
                        .put("productIds", new JSONArray().put(productId))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("obfuscatedProfileId", params.obfuscatedProfileId);
                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initSign(payKey);
                signer.update(json.toString().getBytes(StandardCharsets.UTF_8));
                Purchase purchase = new Purchase(json.toString(), Base64.getEncoder().encodeToString(signer.sign()));
                owned.add(purchase);
                purchases = Collections.singletonList(purchase);
                responseCode = BillingResponseCode.OK;
            } catch (Exception e) {
                responseCode = BillingResponseCode.ERROR;
            }
        }

        // The purchases listener is answered before launchBillingFlow returns, and the returned
        // result is always OK; the real flow returns first and answers the listener only after the
        // user finishes.
        listener.onPurchasesUpdated(result(responseCode), purchases);
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(null, params.purchaseToken);
        owned.remove(purchase);
        listener.onConsumeResponse(result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED),
                params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(null, params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(
                result(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            ProductDetails details = catalog.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(params.productType)) {
                found.add(purchase);
            }
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found);
    }
}
