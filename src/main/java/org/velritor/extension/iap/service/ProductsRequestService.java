/*
 * Requests product details for a fixed list of ids, all of one product type, and reports them to
 * Haxe as a JSON array through onProductDataReceived. start builds the query and passes this
 * object as the asynchronous listener. Both the billing response and a service error then go
 * through handleProductDetails. That method replaces the shared Iap.productDetailsMap on success
 * and clears it on failure, so purchases started later depend on the last query made here.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;
import org.velritor.extension.iap.Product;
import org.json.JSONArray;

public class ProductsRequestService extends Service implements ProductDetailsResponseListener {

    private final String type;
    private final String[] productIds;

    public ProductsRequestService(BillingManager billingManager, String[] productIds, String type) {
        super(billingManager);
        this.type = type;
        this.productIds = productIds;
    }


    /**
     * A timeout returns without any Haxe callback and leaves the map as it was. Every returned
     * product enters the map, but only those whose Product.updateFrom returns true are sent to
     * Haxe. With two details returned and one rejected, the map holds two entries and the array
     * one.
     */
    private void handleProductDetails(int responseCode, List<ProductDetails> productDetailsList) {
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            return;
        }

        if (responseCode != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
            Iap.productDetailsMap.clear();
            callHaxe1("onProductDataReceived", "Failure");
            return;
        }

        HashMap<String, ProductDetails> mdetails = new HashMap<>();
        JSONArray jsonArray = new JSONArray();

        for (ProductDetails productDetails : productDetailsList) {
            mdetails.put(productDetails.getProductId(), productDetails);
            Product product = new Product();
            if (product.updateFrom(productDetails)) {
                jsonArray.put(product.toJsonObject());
            }
        }

        // The map is swapped whole, so ids from an earlier query that are absent from this
        // response are no longer found by PurchaseService.
        Iap.productDetailsMap = mdetails;
        callHaxe1("onProductDataReceived", jsonArray.toString());
    }


    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        handleProductDetails(billingResult.getResponseCode(), productDetailsList);
    }


    public void onServiceError() {
        handleProductDetails(BillingClient.BillingResponseCode.ERROR, null);
    }


    public void start() {
        List<QueryProductDetailsParams.Product> lproducts = new ArrayList<>();

        for (String productId : this.productIds) {
            lproducts.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(this.type)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(lproducts)
                .build();

        getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, this);
    }




}
