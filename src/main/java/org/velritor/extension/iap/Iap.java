/*
 * Holds the static state behind the purchase calls that Haxe makes. initialize stores the callback
 * and builds the BillingManager, and each later call builds one service around that manager and
 * runs it.
 */
package org.velritor.extension.iap;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;

import org.velritor.extension.iap.service.ProductsRequestService;
import org.velritor.extension.iap.service.PurchaseConsumeService;
import org.velritor.extension.iap.service.PurchaseService;
import org.velritor.lime.HaxeObject;

/**
 * In-app purchases for Haxe. Calls from Haxe arrive as static methods, each run as a service, and
 * results go back through callback.
 */
public class Iap {

    public static HaxeObject callback;

    /**
     * Product details of the last products request, by product id.
     */
    public static HashMap<String, ProductDetails> productDetailsMap = new HashMap<>();

    /**
     * Null until initialize runs; the other static methods pass it straight to their services.
     */
    private static BillingManager billingManager;

    /**
     * Calling this again replaces both the callback and the manager.
     */
    public static void initialize(String base64PublicKey, HaxeObject callback) {
        Iap.callback = callback;
        billingManager = new BillingManager(base64PublicKey);
    }

    public static void requestProducts(String[] productIds, String type) {
        new ProductsRequestService(billingManager, productIds, type).run();
    }

    public static void purchase(String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        PurchaseService service = new PurchaseService(billingManager, productId, obfuscatedAccountId, obfuscatedProfileId);
        // Registered before it runs, so the store's purchase update can already find it among the
        // waiting services.
        billingManager.addPurchaseService(service);
        service.run();
    }

    public static void consume(String orderId, String purchaseToken) {
        new PurchaseConsumeService(billingManager, orderId, purchaseToken).run();
    }
}
