/*
 * Wraps a single BillingClient for the in-app purchase services. Store updates arrive at
 * onPurchasesUpdated and are offered to the PurchaseServices registered through
 * addPurchaseService. queryPendingPurchases replays owned purchases through fresh services, and
 * verifyValidSignature is the RSA check applied to purchase data.
 */
package org.velritor.extension.iap;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.service.PurchaseService;

/**
 * Owns the BillingClient, hands purchase updates to the waiting PurchaseServices and checks the
 * purchases' signatures.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private final String base64PublicKey;
    private final BillingClient billingClient;
    /**
     * Services waiting for a purchase update, in registration order; a service leaves the list
     * only when it reports that it handled an update.
     */
    private final List<PurchaseService> purchaseServices = new ArrayList<>();

    public BillingManager(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
        // Reads Extension.mainActivity, so MainActivity.onCreate must have run first; the client
        // is not connected here, and the first service run connects it.
        billingClient = BillingClient.newBuilder(Extension.mainActivity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public void addPurchaseService(PurchaseService service) {
        purchaseServices.add(service);
    }

    /**
     * Each waiting service is offered the update; one that handled it is dropped.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The explicit iterator lets handled services be removed during the walk without a
        // ConcurrentModificationException; services that return false keep waiting for a later
        // update.
        for (Iterator<PurchaseService> it = purchaseServices.iterator(); it.hasNext(); ) {
            if (it.next().onPurchaseUpdated(billingResult, purchases)) {
                it.remove();
            }
        }
    }

    /**
     * Queries the owned purchases and handles each as an update for its product: verified ones
     * reach Haxe as onPurchaseCompleted, and a purchased one is acknowledged if it isn't yet.
     */
    public void queryPendingPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Every new service gets the whole list and is keyed by its purchase's first
                // product; a PurchaseService returns false for updates about other products, so
                // each purchase is taken up by the service made for it.
                for (Purchase purchase : purchases) {
                    // These services are not added through addPurchaseService, so they handle only
                    // this one answer and never wait for later updates.
                    new PurchaseService(BillingManager.this, purchase.getProducts().get(0), null, null)
                            .onPurchaseUpdated(billingResult, purchases);
                }
            }
        });
    }

    /**
     * Checks the SHA1withRSA signature of signedData against the public key given to initialize.
     */
    public boolean verifyValidSignature(String signedData, String signature) {
        // Any empty input returns false before a key is built.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            // The key is decoded and rebuilt on every call; a string that is not Base64 or not an
            // X.509 RSA key throws, and the catch below turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers exactly the UTF-8 bytes of signedData, so changing one
            // character, as from ORDER.9 to ORDER.8, fails the check.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
