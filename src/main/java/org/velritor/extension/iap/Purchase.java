/*
 * Copies a store purchase's fields into a map for the JSON handed to Haxe; the fully qualified
 * name tells the store's Purchase apart from this one.
 */
package org.velritor.extension.iap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the game gets of a purchase; it consumes the purchase by its orderId and purchaseToken.
 */
public class Purchase {

    private final Map<String, Object> fields = new HashMap<>();

    public void updateFrom(com.android.billingclient.api.Purchase purchase) {
        fields.put("orderId", purchase.getOrderId());
        // A list of product ids, which comes out in the JSON as an array such as ["gems"].
        fields.put("productIds", purchase.getProducts());
        fields.put("purchaseToken", purchase.getPurchaseToken());
        fields.put("purchaseState", purchase.getPurchaseState());
        fields.put("purchaseTime", purchase.getPurchaseTime());
        fields.put("acknowledged", purchase.isAcknowledged());
        fields.put("originalJson", purchase.getOriginalJson());
        fields.put("signature", purchase.getSignature());
    }

    public JSONObject toJsonObject() {
        return new JSONObject(fields);
    }
}
