/*
 * Base for the billing services: it holds the BillingManager, exposes its BillingClient, and sends
 * results to Haxe. Subclasses put their request in start and are launched through run. run starts
 * at once when the client is ready and otherwise hands the service to a ConnectionService.
 */
package org.velritor.extension.iap.service;

import com.android.billingclient.api.BillingClient;

import org.velritor.extension.Extension;
import org.velritor.extension.iap.BillingManager;
import org.velritor.extension.iap.Iap;

public class Service {
    boolean autoConnect;
    BillingManager billingManager;

    public Service(BillingManager billingManager) {
        autoConnect = true;
        this.billingManager = billingManager;
    }

    /**
     * Posting to Extension.callbackHandler makes Iap.callback run on that handler's thread instead
     * of the calling thread.
     */
    public final void callHaxe(final String name, final Object[] params) {
        Extension.callbackHandler.post(new Runnable() {
            public void run() {
                Iap.callback.call(name, params);
            }
        });
    }

    public final void callHaxe0(String name) {
        callHaxe(name, new Object[]{});
    }

    public final void callHaxe1(String name, Object param1) {
        callHaxe(name, new Object[]{param1});
    }

    public final void callHaxe2(String name, Object param1, Object param2) {
        callHaxe(name, new Object[]{param1, param2});
    }

    public final void callHaxe3(String name, Object param1, Object param2, Object param3) {
        callHaxe(name, new Object[]{param1, param2, param3});
    }

    public final BillingClient getBillingClient() {
        return billingManager.getBillingClient();
    }

    public void onServiceError() {}
    public void start() {}

    public final void run() {
        // Clearing autoConnect skips the readiness check and calls start directly.
        if (!autoConnect ||  getBillingClient().isReady()) {
            start();
        } else {
            new ConnectionService(billingManager, this).run();
        }
    }
}
