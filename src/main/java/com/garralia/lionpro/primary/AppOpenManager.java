/*
 * Ties an app-open ad to activity lifecycle callbacks for the whole application. onActivityStarted
 * keeps a count of started, not yet stopped activities, and onActivityStopped lowers it. Only the
 * start that lifts the count from zero shows the held ad, and only when nothing is on screen. With
 * no ad held, that start asks loadAd for one instead. When the ad is dismissed or fails to show,
 * closed drops it and loads the next, so at most one ad is held.
 */
package com.garralia.lionpro.primary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad each time the app comes back to the foreground, and loads the next one
 * after it closes. The first start only loads one. Subscribers (the "subscription" flag of the
 * "clsetting" settings file) get none.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";
    private final Application application;
    private AppOpenAd appOpenAd;
    /**
     * loading keeps a second load request from starting while one is pending; showing keeps a
     * later foreground start from showing while an ad is up.
     */
    private boolean loading, showing;
    /**
     * Count of activities started minus stopped; zero means the app is in the background.
     */
    private int startedActivities;

    public AppOpenManager(Application application) {
        this.application = application;
        // The callbacks then cover every activity of the application, not only the one that
        // created this object.
        application.registerActivityLifecycleCallbacks(this);
    }

    private boolean isSubscribed() {
        // Read on each call, so a subscription bought while the app runs takes effect at the next
        // check; a missing flag counts as not subscribed.
        return application.getSharedPreferences("clsetting", Context.MODE_PRIVATE).getBoolean("subscription", false);
    }

    private void loadAd() {
        // Stopping on a held ad is what limits the cache to one ad, and stopping on loading keeps
        // a second request from going out.
        if (loading || appOpenAd != null || isSubscribed())
            return;
        loading = true;
        AppOpenAd.load(application, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                loading = false;
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // Nothing retries here; appOpenAd stays null, so the next foreground start calls
                // loadAd again.
                loading = false;
            }
        });
    }

    /**
     * The count is raised before it is tested: app launch goes 0 to 1 and goes on, and a second
     * activity goes 1 to 2 and returns.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first started activity means the app came to the foreground.
        if (startedActivities++ > 0 || showing)
            return;
        if (appOpenAd == null || isSubscribed()) {
            loadAd();
            return;
        }
        showing = true;
        // Dismissal and failure both lead to closed, so showing is reset either way.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                closed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                closed();
            }
        });
        appOpenAd.show(activity);
    }

    private void closed() {
        // A shown ad is not shown again: it is dropped before the next one is requested.
        appOpenAd = null;
        showing = false;
        loadAd();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the last activity stops, the count is back at zero, so the next start counts as
        // coming to the foreground.
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
