/*
 * Starts the billing connection with itself as the listener, then either runs the wrapped service
 * or tells it about the error, depending on how setup ends.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import org.velritor.extension.iap.BillingManager;

/**
 * Connects the billing client, then runs the service that waited for it.
 */
public class ConnectionService extends Service implements BillingClientStateListener {

    private final Service service;

    public ConnectionService(BillingManager billingManager, Service service) {
        super(billingManager);
        this.service = service;
        // Its own run starts at once instead of waiting for another connection.
        autoConnect = false;
    }

    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The wrapped service runs only after a successful setup; when setup fails for a
            // products request, the cached product details are cleared and Failure is sent to
            // Haxe.
            service.run();
        } else {
            service.onServiceError();
        }
    }

    // The next run of a service connects again.
    public void onBillingServiceDisconnected() {}

    public void start() {
        getBillingClient().startConnection(this);
    }
}
