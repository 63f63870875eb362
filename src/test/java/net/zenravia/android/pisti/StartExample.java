/*
 * Launches MainActivity under Robolectric and registers a printing callback. It then calls the
 * device and purchase functions, printing what they return and every callback that comes back.
 */
package net.zenravia.android.pisti;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velritor.extension.iap.Iap;
import org.velritor.extension.nativ.Native;
import org.velritor.lime.HaxeObject;

/**
 * The start: Android (Robolectric here) launches MainActivity, then this does the Haxe game's part:
 * it registers a callback that prints what comes back and calls a few of the extensions' methods.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        // Setup runs onCreate, so Extension's statics are set before Native or Iap is used.
        Robolectric.buildActivity(MainActivity.class).setup();
        HaxeObject game = (name, params) -> System.out.println("callback " + name + " " + Arrays.toString(params));
        // Registered before anything is called, so no callback is dropped.
        Native.registerNativeCallback(game);

        System.out.println("device " + Native.getDeviceManufacturer() + " " + Native.getDeviceModel()
                + ", Android " + Native.getOsVersion() + " " + Native.getOsVersionName()
                + " (SDK " + Native.getAndroidBuildVersion() + ")"
                + ", language " + Native.getDeviceLanguage() + ", font scale " + Native.getFontScale());
        System.out.println("screen " + Native.getScreenWidth() + "x" + Native.getScreenHeight());

        // The game's own Play public key would go here; the store answers unpaid, so nothing is verified.
        String publicKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // 990_000 micros in USD is a price of 0.99.
        BillingClient.putCatalogProduct("coins_100", BillingClient.ProductType.INAPP, "100 coins",
                "A bag of 100 coins", 990_000, "USD");
        // Iap gets the same callback object as Native, so all answers print the same way.
        Iap.initialize(publicKey, game);
        Iap.requestProducts(new String[]{"coins_100"}, BillingClient.ProductType.INAPP);
        // With the store answering unpaid, this purchase ends in a cancellation instead of a
        // completed purchase.
        Iap.purchase("coins_100", null, null);

        // Callbacks are posted to the main looper; idling it delivers and prints them before the
        // test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
