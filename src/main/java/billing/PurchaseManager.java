package billing;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to Play Billing and reports the subscriptions the user has paid for: once connected,
 * after every purchase update and on each queryPurchases. Pending purchases are not paid yet and
 * are left out.
 */
public class PurchaseManager implements PurchasesUpdatedListener, BillingClientStateListener {
    /** The VIP (remove ads) subscription. */
    public static final String SKU = "YOUR_SUBSCRIPTION_SKU";

    private final PurchaseListener listener;
    private final BillingClient client;

    public PurchaseManager(Application application, PurchaseListener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            queryPurchases();
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Does nothing while not connected; the connection reports by itself once it is made.
     */
    public void queryPurchases() {
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            return;
        List<Purchase> paid = new ArrayList<>();
        for (Purchase purchase : result.getPurchasesList()) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                paid.add(purchase);
        }
        listener.onPurchasesUpdated(paid);
    }

    /**
     * The list holds only what changed, so the full list is asked for again.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            queryPurchases();
    }

    /**
     * Starts buying the subscription and returns the billing response code; its outcome arrives
     * as a purchase update.
     */
    public int purchase(Activity activity) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.SUBS).build();
        return client.launchBillingFlow(activity, params).getResponseCode();
    }

    public void release() {
        client.endConnection();
    }

    public interface PurchaseListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }
}
