/*
 * Starts the main activity with stored settings that put it past the ad threshold, then checks
 * that a banner shows and the ad pieces are prepared. It then reports a purchase through the
 * billing client's test hook and checks that the subscription flag is stored and the banner stays
 * gone, even after a pause and resume. A second test opens the more-apps screen with a list in its
 * intent and checks that a tap starts a view intent for the tapped item's link. The find helper
 * returns the first view, depth first, that matches a predicate.
 */
package com.garralia.lionpro.primary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import app.settings.AppSettings;
import billing.PurchaseManager;
import hls.download.DataStoreHolder;

/** H1, H3 and B19 from the app's start: ads set up, a banner in the browser, gone once paid; H2 more apps. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void browserBannerGoesOnceATestsOwnPurchaseIsReported() throws Exception {
        // These statics would still hold the Application of an earlier test in this JVM.
        for (Field f : new Field[]{AppSettings.class.getDeclaredField("instance"), DataStoreHolder.class.getDeclaredField("store")}) {
            // Both fields are private statics, so setAccessible is needed before they can be
            // nulled ahead of init.
            f.setAccessible(true);
            f.set(null, null);
        }
        AppSettings.init(app);
        // commit writes the values synchronously, so they are in place before the activity starts;
        // the same file later holds the subscription flag.
        SharedPreferences settings = app.getSharedPreferences("clsetting", Context.MODE_PRIVATE);
        // Banners come from the 100th start on (open_ad_count), in the browser from pos_web_state's.
        settings.edit().putInt("run_count", 100).putInt("pos_web_state", 1).commit();
        ActivityController<AcyMain> controller = Robolectric.buildActivity(AcyMain.class).setup();
        AcyMain main = controller.get();
        // Billing and the ad SDKs are set up 500 ms after the start.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The first AdView in the window is taken as the browser banner. If none exists, find
        // returns null and the next line throws.
        View banner = find(main.getWindow().getDecorView(), v -> v instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(settings.getBoolean("subscription", false));
        // H3: the ads SDK preloaded an interstitial at the start and Tapjoy connected to its placement.
        assertNotNull(AdManager.interstitialAd);
        Field placement = AcyMain.class.getDeclaredField("tapjoyPlacement");
        placement.setAccessible(true);
        assertNotNull(placement.get(main));

        try {
            // Registers a purchase of the app's SKU, with a token and state 0, through the billing
            // client's test hook. The looper then runs so the app can act on it.
            BillingClient.setTestPurchases(new Purchase("{\"productId\":\"" + PurchaseManager.SKU + "\",\"purchaseToken\":\"t\",\"purchaseState\":0}", ""));
            ShadowLooper.idleMainLooper();
            assertTrue(settings.getBoolean("subscription", false));
            assertEquals(View.GONE, banner.getVisibility());
            // Once the app is paid, addBannerToGroup returns false and adds no new banner.
            assertFalse(AdManager.addBannerToGroup(main, new LinearLayout(main), 0, 0, null));
            // Coming back to the app keeps it paid and the banner gone.
            controller.pause().resume();
            ShadowLooper.idleMainLooper();
            assertTrue(settings.getBoolean("subscription", false));
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            // Clearing the test purchases in finally keeps a later test from starting out paid.
            BillingClient.setTestPurchases();
        }
    }

    @Test
    public void moreAppsListsItsItemsAndATapOpensTheStorePage() {
        ArrayList<AppSettings.ListItem> list = new ArrayList<>();
        // Each item holds a title, a store link and a third field left null.
        list.add(new AppSettings.ListItem("Notes", "market://details?id=a.notes", null));
        list.add(new AppSettings.ListItem("Clock", "market://details?id=a.clock", null));
        MoreApps screen = Robolectric.buildActivity(MoreApps.class, new Intent(app, MoreApps.class).putExtra("list", list)).setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Notes")));
        find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Clock")).performClick();
        // The tap must start a view intent for the tapped item's link, which is the second item's
        // link, not the first.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=a.clock", opened.getDataString());
    }

    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
}
