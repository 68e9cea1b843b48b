/*
 * One test opens BillingActivity and gets its BillingViewModel through a ViewModelProvider scoped
 * to that activity, so it watches the same LiveData the screen uses. Purchases are fed in with
 * BillingClient.setTestPurchases, and the main looper is idled after each change so the updates
 * reach the view. The test then checks the status text, the buy button, the "subscription"
 * preference and the activity's result code. The finally block clears the test purchases and
 * destroys the activity, even when an assertion fails.
 */
package gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import billing.PurchaseManager;
import eddy.browser.lionpro.R;

/** H1: the remove-ads / VIP screen over the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    private static Purchase vip(int state) throws Exception {
        // Builds a purchase from JSON with PurchaseManager.SKU as productId, "token-1" as
        // purchaseToken and the given purchaseState, with an empty signature.
        return new Purchase("{\"productId\":\"" + PurchaseManager.SKU + "\",\"purchaseToken\":\"token-1\",\"purchaseState\":" + state + "}", "");
    }

    @Test
    public void staysUnpaidUntilATestsOwnPurchaseIsPaid() throws Exception {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
        BillingActivity activity = controller.get();
        try {
            ShadowLooper.idleMainLooper();
            // Scoped to the activity, the provider returns the instance the activity already
            // created rather than a new one.
            BillingViewModel model = new ViewModelProvider(activity).get(BillingViewModel.class);
            // Before any purchase is set, the list is present but empty, and the status shows
            // billing_unpaid.
            assertTrue(model.purchases.getValue().isEmpty());
            assertEquals(activity.getString(R.string.billing_unpaid), activity.statusView.getText().toString());

            // Buying goes to the billing stand-in, which answers unpaid.
            activity.buyButton.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.billing_unavailable), activity.statusView.getText().toString());
            assertNull(model.subscriptionSku.getValue());
            // The "subscription" flag in the clsetting preferences stays false after the failed
            // buy.
            assertFalse(activity.getSharedPreferences("clsetting", Context.MODE_PRIVATE).getBoolean("subscription", false));

            // A pending purchase is not paid yet.
            BillingClient.setTestPurchases(vip(4));
            ShadowLooper.idleMainLooper();
            assertTrue(model.purchases.getValue().isEmpty());
            assertNull(model.subscriptionSku.getValue());

            // A purchase in state 0 is counted: the list gets one entry and the SKU and token are
            // published.
            BillingClient.setTestPurchases(vip(0));
            ShadowLooper.idleMainLooper();
            assertEquals(1, model.purchases.getValue().size());
            assertEquals(PurchaseManager.SKU, model.subscriptionSku.getValue());
            assertEquals("token-1", model.purchaseToken.getValue());
            assertEquals(activity.getString(R.string.billing_paid), activity.statusView.getText().toString());
            // Once paid, the buy button is disabled and the activity sets RESULT_OK.
            assertFalse(activity.buyButton.isEnabled());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        } finally {
            // The empty varargs clear the purchases, so later tests start with none.
            BillingClient.setTestPurchases();
            controller.destroy();
        }
    }
}
