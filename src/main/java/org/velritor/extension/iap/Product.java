/*
 * Copies the displayable fields of a one-time product's details into a map and turns them into the
 * JSON sent to Haxe.
 */
package org.velritor.extension.iap;

import com.android.billingclient.api.ProductDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the game shows of a product.
 */
public class Product {

    private final Map<String, Object> fields = new HashMap<>();

    /**
     * @return false for a product without a one-time purchase offer, which has no price to show
     */
    public boolean updateFrom(ProductDetails productDetails) {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();

        // A false return leaves any fields from an earlier update untouched.
        if (offer == null) {
            return false;
        }

        fields.put("productId", productDetails.getProductId());
        fields.put("type", productDetails.getProductType());
        fields.put("title", productDetails.getTitle());
        fields.put("description", productDetails.getDescription());
        fields.put("price", offer.getFormattedPrice());
        // The price in millionths of the currency unit: 1_990_000 with USD formats as a price of
        // 1.99.
        fields.put("priceAmountMicros", offer.getPriceAmountMicros());
        fields.put("priceCurrencyCode", offer.getPriceCurrencyCode());
        return true;
    }

    public JSONObject toJsonObject() {
        // Built from a HashMap, so the JSON has no fixed key order.
        return new JSONObject(fields);
    }
}
