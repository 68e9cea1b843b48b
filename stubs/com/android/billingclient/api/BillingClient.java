// Stand-in for Google Play Billing's BillingClient (billing library 2.x calls). There is no Play
// Store here: the client connects, owns no purchase and answers every purchase flow with
// BILLING_UNAVAILABLE, so the user stays unpaid. Only a test's own call to setTestPurchases, which
// the app never makes, gives it purchases. Results arrive on the main thread, as from the library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready, ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            if (ended)
                return;
            ready = true;
            connected.add(this);
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
        connected.remove(this);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready)
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * Test hook, never called by the app: replaces the purchases the user owns and tells every
     * connected client, as the library does when a purchase completes.
     */
    public static void setTestPurchases(Purchase... purchases) {
        owned.clear();
        owned.addAll(Arrays.asList(purchases));
        for (BillingClient client : new ArrayList<>(connected))
            client.handler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), new ArrayList<>(owned)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public @interface SkuType {
        String SUBS = "subs";
    }
}
