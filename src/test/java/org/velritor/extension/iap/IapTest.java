/*
 * Runs Iap against the store's test catalog under Robolectric and records each callback as its
 * name plus its argument list. Every test starts from a fresh activity and an initialize call with
 * the store key. buy drives a whole purchase paid with a chosen private key, and outside it the
 * store answers unpaid. The tests cover connecting, product lists, the product cache, and
 * cancelled, completed, already-owned and wrongly signed purchases, as well as the signature
 * check.
 */
package org.velritor.extension.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zenravia.android.pisti.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velritor.extension.iap.service.ConnectionService;
import org.velritor.extension.iap.service.ProductsRequestService;
import org.velritor.extension.iap.service.PurchaseService;

@RunWith(RobolectricTestRunner.class)
public class IapTest {

    /**
     * Generated once for the class: storeKeys matches the key given to initialize, and otherKeys
     * signs purchases that must fail verification.
     */
    private static KeyPair storeKeys;
    private static KeyPair otherKeys;

    /**
     * Each callback is kept as its name followed by Arrays.toString of its parameters, such as
     * onPurchaseCancelled[coins].
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Before
    public void start() {
        // The activity comes first, because BillingManager builds its client from
        // Extension.mainActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        Iap.initialize(publicKey(storeKeys), (name, params) -> calls.add(name + Arrays.toString(params)));
        BillingClient.putCatalogProduct("coins", BillingClient.ProductType.INAPP, "Coins", "A bag of coins", 1_990_000, "USD");
        // vip is a subscription with no one-time offer, so Product leaves it out of product lists.
        BillingClient.putCatalogProduct("vip", "subs", "VIP", "Monthly VIP", 4_990_000, "USD");
    }

    @After
    public void unpaid() {
        // Resets the payer so that a paid store can't carry over into the next test.
        BillingClient.payWith(null);
    }

    private static String publicKey(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private List<String> received() {
        // Idling the main looper runs the posted callbacks; reading calls without this would miss
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(calls);
        calls.clear();
        return result;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Buys productId at the store, paid with keys, and returns the onPurchaseCompleted JSON if any.
     */
    private JSONObject buy(String productId, KeyPair keys) throws Exception {
        // The product is requested first, as every purchase test here does before buying.
        Iap.requestProducts(new String[]{productId}, BillingClient.ProductType.INAPP);
        BillingClient.payWith(keys.getPrivate());
        Iap.purchase(productId, "account-1", "profile-1");
        // Only the purchase call is paid; every later call sees an unpaid store again.
        BillingClient.payWith(null);
        for (String call : received()) {
            if (call.startsWith("onPurchaseCompleted[")) {
                // 20 is the length of onPurchaseCompleted[, and dropping the last character
                // removes the closing ], which leaves just the JSON.
                return new JSONObject(call.substring(20, call.length() - 1));
            }
        }
        return null;
    }

    @Test
    public void initializeConnectsOnTheFirstServiceRun() {
        BillingManager manager = new BillingManager(publicKey(storeKeys));
        // A new manager is not ready until a service runs; the run below connects it, and the
        // request then answers exactly once.
        assertFalse(manager.getBillingClient().isReady());
        new ProductsRequestService(manager, new String[]{"coins"}, BillingClient.ProductType.INAPP).run();
        assertTrue(manager.getBillingClient().isReady());
        assertEquals(1, received().size());
    }

    @Test
    public void requestProductsListsThePricedProducts() throws Exception {
        // unknown is not in the catalog, so only coins is listed.
        Iap.requestProducts(new String[]{"coins", "unknown"}, BillingClient.ProductType.INAPP);
        List<String> answers = received();
        assertEquals(1, answers.size());
        JSONArray products = new JSONArray(answers.get(0).substring("onProductDataReceived[".length(), answers.get(0).length() - 1));
        assertEquals(1, products.length());
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins", coins.getString("productId"));
        assertEquals(1_990_000, coins.getLong("priceAmountMicros"));
        assertEquals("USD", coins.getString("priceCurrencyCode"));
        // 1_990_000 micros formats to a price that contains 1.99.
        assertTrue(coins.getString("price").contains("1.99"));
    }

    @Test
    public void productCacheIsReplacedWholeAndClearedOnFailure() {
        Iap.requestProducts(new String[]{"coins"}, BillingClient.ProductType.INAPP);
        // The second request, for vip only, replaces the whole cache built by the first.
        Iap.requestProducts(new String[]{"vip"}, "subs");
        List<String> answers = received();
        assertTrue(answers.get(0).contains("\"productId\":\"coins\""));
        // A product without a one-time offer stays cached but out of the list.
        assertEquals("onProductDataReceived[[]]", answers.get(1));
        assertEquals(Collections.singleton("vip"), Iap.productDetailsMap.keySet());

        BillingManager manager = new BillingManager(publicKey(storeKeys));
        // A failed setup hands the error to the products request, which empties the cache and
        // answers Failure.
        new ConnectionService(manager, new ProductsRequestService(manager, new String[]{"coins"}, BillingClient.ProductType.INAPP))
                .onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        assertTrue(Iap.productDetailsMap.isEmpty());
        assertEquals(Arrays.asList("onProductDataReceived[Failure]"), received());
    }

    @Test
    public void purchaseIsCancelledWhileTheStoreAnswersUnpaid() {
        Iap.requestProducts(new String[]{"coins"}, BillingClient.ProductType.INAPP);
        received();
        // No payer is set, so the store answers unpaid and the purchase is reported as cancelled
        // with its product id.
        Iap.purchase("coins", null, null);
        assertEquals(Arrays.asList("onPurchaseCancelled[coins]"), received());
    }

    @Test
    public void paidPurchaseIsCompletedAcknowledgedAndConsumed() throws Exception {
        BillingClient.putCatalogProduct("gems", BillingClient.ProductType.INAPP, "Gems", "A box of gems", 990_000, "EUR");
        JSONObject purchase = buy("gems", storeKeys);
        assertEquals("[\"gems\"]", purchase.getJSONArray("productIds").toString());
        // The completed purchase carries its product ids as an array, along with the PURCHASED
        // state.
        assertEquals(com.android.billingclient.api.Purchase.PurchaseState.PURCHASED, purchase.getInt("purchaseState"));

        // A second manager queries the store directly to see the purchase's state there; the
        // asserts read owned right afterwards, so the answer is expected during the call itself.
        BillingManager manager = new BillingManager(publicKey(storeKeys));
        List<com.android.billingclient.api.Purchase> owned = new ArrayList<>();
        manager.getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> owned.addAll(purchases));
        // Only purchases of gems are kept, so any other owned product doesn't affect the count.
        owned.removeIf(p -> !p.getProducts().contains("gems"));
        assertEquals(1, owned.size());
        // The purchase was acknowledged during buying, without the test asking for it.
        assertTrue(owned.get(0).isAcknowledged());

        String orderId = purchase.getString("orderId");
        Iap.consume(orderId, purchase.getString("purchaseToken"));
        Iap.consume(orderId, purchase.getString("purchaseToken"));
        // The first consume succeeds, and the second, with the same token, fails; both are
        // reported by orderId.
        assertEquals(Arrays.asList("onConsumeCompleted[" + orderId + "]", "onConsumeFailed[" + orderId + "]"), received());
    }

    @Test
    public void alreadyOwnedRequeriesTheOwnedPurchases() throws Exception {
        BillingClient.putCatalogProduct("shield", BillingClient.ProductType.INAPP, "Shield", "A shield", 500_000, "EUR");
        // After this paid purchase, shield stays owned until it is consumed.
        JSONObject owned = buy("shield", storeKeys);

        // Buying a product that is already owned fails, and the owned purchases are queried again
        // and reported as completed.
        Iap.purchase("shield", null, null);
        List<String> answers = received();
        // The owned purchases come back first, then the failure of this attempt.
        String token = owned.getString("purchaseToken");
        assertTrue(answers.stream().anyMatch(answer -> answer.startsWith("onPurchaseCompleted[") && answer.contains(token)));
        assertEquals("onPurchaseFailed[shield, 7, Purchase failed [7]]", answers.get(answers.size() - 1));
        // Consuming the shield ends the test with it no longer owned.
        Iap.consume(owned.getString("orderId"), owned.getString("purchaseToken"));
    }

    @Test
    public void purchaseSignedWithAnotherKeyFailsVerification() throws Exception {
        BillingClient.putCatalogProduct("sword", BillingClient.ProductType.INAPP, "Sword", "A sword", 700_000, "EUR");
        Iap.requestProducts(new String[]{"sword"}, BillingClient.ProductType.INAPP);
        received();
        // The purchase is signed with a key other than the one given to initialize, so it fails
        // verification.
        BillingClient.payWith(otherKeys.getPrivate());
        Iap.purchase("sword", null, null);
        assertEquals(Arrays.asList("onPurchaseFailed[sword, 6, Purchase verification failed]"), received());
    }

    @Test
    public void updateForAnotherProductIsLeftToItsService() throws Exception {
        BillingManager manager = new BillingManager(publicKey(storeKeys));
        com.android.billingclient.api.Purchase gems =
                new com.android.billingclient.api.Purchase("{\"productIds\":[\"gems\"],\"purchaseState\":1}", "c2lnbmF0dXJl");
        // The coins service does not handle an update for gems: it returns false, keeps waiting,
        // and sends nothing.
        assertFalse(new PurchaseService(manager, "coins", null, null)
                .onPurchaseUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(gems)));
        assertEquals(Collections.emptyList(), received());
    }

    @Test
    public void signatureCheckAcceptsOnlyTheStoreKeysSignatureOfTheData() throws Exception {
        String data = "{\"orderId\":\"ORDER.9\"}";
        // Signs the data the same way verifyValidSignature checks it, with SHA1withRSA over the
        // UTF-8 bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(storeKeys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(new BillingManager(publicKey(storeKeys)).verifyValidSignature(data, signature));
        // Changing one character of the data, using another public key, an empty key, or a string
        // that is not a key all fail the check.
        assertFalse(new BillingManager(publicKey(storeKeys)).verifyValidSignature(data.replace('9', '8'), signature));
        assertFalse(new BillingManager(publicKey(otherKeys)).verifyValidSignature(data, signature));
        assertFalse(new BillingManager("").verifyValidSignature(data, signature));
        assertFalse(new BillingManager("not a key").verifyValidSignature(data, signature));
    }
}
