/*
 * Holds app-wide static state and drives the Google Mobile Ads flow. initAds stores the context,
 * picks the home URL, initializes AppSettings, prepares the storage folders and starts MobileAds.
 * The MobileAds completion callback preloads an interstitial, a rewarded and a
 * rewarded-interstitial ad into static fields. The display helpers check AppSettings before
 * showing anything: subscription, the ad switch or forceAds, and run count against the open-ad
 * count. Rewarded load and full-screen events reach the single adCallback listener as integer
 * codes. The folder fields are set once by initDirs and stay fixed until resetDirs clears them.
 */
package com.garralia.lionpro.primary;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppSettings;

import com.garralia.lionpro.views.KProgressHUD.KProgressHUD;
import com.flurry.android.f_2;
import com.flurry.android.g_2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import app.util.StringEncoder;

import adview.AdViewRecycler;

import eddy.browser.lionpro.R;

import java.io.File;
import java.util.Random;

import app.ads.NativeAdHolder;

import app.util.ActionCallback;
import app.util.InputCallback;
import app.util.Preferences;
import app.util.ViewFactory;
import app.util.ViewUtils;

public class AdManager {
    public static String bannerUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static String interstitialUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static String flurryKey = "YOUR_FLURRY_API_KEY";

    /**
     * bannerView is replaced on every successful getBanner call, while cachedBannerView is kept
     * and re-parented by addBannerToGroup so the same banner is reused across containers.
     */
    public static AdView bannerView, cachedBannerView;//缓存bannerView
    public static RewardedAd rewardedAd;
    /**
     * Tri-state: null until the first rewarded load finishes, then TRUE after a failed load and
     * FALSE after a successful one.
     */
    public static Boolean rewardedLoadFailed;

    public static InterstitialAd interstitialAd;
    public static boolean interstitialLoaded, bannerLoaded;

    public static RewardedInterstitialAd rewardedInterstitialAd;
    public static Boolean rewardedInterstitialLoadFailed;

    private static KProgressHUD progressHud;

    /**
     * The only listener for ad events; a later setAdListener call replaces it, and when it is
     * null, events are dropped.
     */
    public static InputCallback<Integer> adCallback;
    public static boolean rewardedAdRequested, rewardedInterstitialAdRequested;
    public static M3u8MergeServer.MergeBinder mergeServer;

    /**
     * Event codes passed to adCallback. Both rewarded formats send the same adLoadedCode and
     * loadFailedCode, so the listener cannot tell which format produced them.
     */
    public static int rewardedShownCode = 100;
    public static int adLoadedCode = 101;
    public static int loadFailedCode = 104;
    public static int rewardedDismissedCode = 106;

    /**
     * Sent only by rewardedInterstitialCallback; the plain interstitial loaded in loadInterstitial
     * never notifies adCallback.
     */
    public static int interstitialShownCode = 210;
    public static int interstitialDismissedCode = 211;
    public static String encodedMainPage, homeUrl = "https://www.google.com";
    public static String currentUserAgent;
    public static Preferences settings;
    public static File rootDir, thumbDir, downloadDir;
    public static String pendingVersion, userAgent = "Mozilla/5.0 (Linux; Android 8.0; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/75.0.3770.100 Mobile Safari/535.19";
    public static AcyMain mainActivity = null;
    public static Context appContext;
    public static boolean forceAds = false;
    public static String bookmarksPath = "common/bookmarks.json", defaultIconPath = "picture/website_xx.png";
    /**
     * Read by initAds: a value of 1 selects the baidu home URL and any other value selects google,
     * so it must be set before initAds runs.
     */
    public static int regionCode = 0;
    public static String dataFolderName = "liondata";
    public static Random random = new Random();
    public static String lastAdUnitId = null;
    /**
     * Runs callback exactly once on every path when it is non-null; only the path where all the
     * AppSettings gates pass tries to show the preloaded interstitial.
     */
    public static void showInterstitial(Context context, final ActionCallback callback) {
        if (!AppSettings.getInstance().isFirstDownload() || AppSettings.getInstance().isSubscription())
        {
            if (callback != null) {
                callback.onAction();
            }
            return;
        }
        if (AppSettings.getInstance().isOutlineSwitchAd() || forceAds)
        {
            int count = AppSettings.getInstance().getRunCount();
            if (!AppSettings.getInstance().isSubscription() && count >= AppSettings.getInstance().getOpenAdCount())
            {
                // The cast requires context to be an Activity. If no interstitial has loaded yet,
                // nothing is shown. In both cases callback runs immediately after show() returns,
                // not when the ad is dismissed.
                if(interstitialAd != null)
                interstitialAd.show((Activity) context);
                if (callback != null)
                    callback.onAction();
            } else {
                if (callback != null) {
                    callback.onAction();
                }
            }
        } else {
            if (callback != null)
                callback.onAction();
        }
    }

    /**
     * The HUD is built from the first context passed in and reused afterwards, so later calls from
     * other screens show that same instance; hideWait dismisses it.
     */
    public static void showWait(Context context) {

        ViewUtils.log("Sam showWait");
        if (progressHud == null) {
            progressHud = KProgressHUD.create(context)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }

        if (progressHud != null) {
            progressHud.show();
        }
    }

    public static void endFlurrySession(Context context) {
        f_2.h(context);
    }

    public static void enableFlurry(Context context) {
        f_2.k(context);
    }

    public static void logFlurryEvent(String event) {
        f_2.g(event);
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Returns null when ads are switched off or the user is subscribed, or when the run count is
     * below the open-ad count. Otherwise it starts loading a new adaptive banner, stores it in
     * bannerView and returns it before loading finishes.
     */
    public static AdView getBanner(Activity context, ViewGroup.LayoutParams layoutParams, final ActionCallback callback) {

        if (!AppSettings.getInstance().isOutlineSwitchAd() && !forceAds)
            return null;
        int count = AppSettings.getInstance().getRunCount();
        if (!AppSettings.getInstance().isSubscription() && count >= AppSettings.getInstance().getOpenAdCount()) {
            bannerView = new AdView(context);
            bannerView.setLayoutParams(layoutParams);
            AdSize adSize = getAdaptiveBannerSize(context);
            bannerView.setAdSize(adSize);
            // A non-empty banner id from AppSettings takes priority; a null or empty one falls
            // back to bannerUnitId.
            String bannerId = AppSettings.getInstance().getBannerId();
            if (bannerId == null || bannerId.isEmpty())
                bannerView.setAdUnitId(bannerUnitId);
            else
                bannerView.setAdUnitId(bannerId);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerView.loadAd(adRequest);
            bannerView.setTag(new Integer(0));

            // Only a load failure reaches callback; successful loads and ad clicks cause no
            // notification.
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (callback != null)
                        callback.onAction();
                }

                @Override
                public void onAdOpened() {
                }
            });
            return bannerView;
        }

        ViewUtils.log("Sam Get_Banner null");
        return null;
    }

    /**
     * Same gating as getBanner except for the run-count check. Unlike getBanner, it always uses
     * bannerUnitId and ignores the id from AppSettings.
     */
    public static AdView createBannerView(Context context, AdSize adSize, final ActionCallback callback) {
        if (!AppSettings.getInstance().isOutlineSwitchAd() && !forceAds)
            return null;
        if(AppSettings.getInstance().isSubscription())
            return null;
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(bannerUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setTag(new Integer(0));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (callback != null)
                    callback.onAction();
            }

            @Override
            public void onAdOpened() {
            }
        });
        return adView;
    }
    /**
     * Asynchronous: on success, the native ad replaces everything in container and callback is
     * told; on failure, neither container nor callback is touched.
     */
    public static void loadNativeAd(final Activity activity, final ViewGroup container, final NativeAdHolder.NativeAdCallback callback)
    {
        AppSettings.getInstance().checkConfig();

        if(AppSettings.getInstance().isFirstDownload() && !AppSettings.getInstance().isSubscription())
        {
            AdLoader.Builder builder = new AdLoader.Builder(activity, "YOUR_NATIVE_AD_UNIT_ID");
            builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                @Override
                public void onNativeAdLoaded(NativeAd nativeAd) {
                    // Release the previously shown native ad before replacing it
                    if(NativeAdHolder.nativeAd != null)
                        NativeAdHolder.nativeAd.a();
                    NativeAdHolder.nativeAd = nativeAd;
                    NativeAdView adView =
                            (NativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_unified, null);
                    populateNativeAdView(nativeAd, adView);
                    container.removeAllViews();
                    container.addView(adView);
                    // callback receives the native_layout child of the inflated ad view, not the
                    // NativeAdView itself.
                    callback.onAdShown(adView.findViewById(R.id.native_layout));
                }
            });
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();
            builder.withNativeAdOptions(adOptions);
            // Load failures are swallowed, with no retry and no callback.
            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {

                }

            })
                    .build();

            adLoader.loadAd(buildAdRequest());
        }
    }

    /**
     * Returns false only for subscribers; in every other case it returns true, even when no banner
     * could be created and only the divider was added.
     */
    public static boolean addBannerToGroup(Activity context, ViewGroup container, int position, int size, final ActionCallback callback) {
        if (AppSettings.getInstance().isSubscription())
            return false;
        AbsListView.LayoutParams dividerParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                ViewUtils.dp(2.0F));
        final TextView divider = ViewFactory.createDivider(context, dividerParams,
                new int[]{-14329991, -12684142, -5848883});

        AdSize adSize;

        // Maps size codes 0 to 6 onto fixed AdSize constants. Any other value, such as 7, gives an
        // adaptive size for an AppCompatActivity and SMART_BANNER otherwise.
        if (size == 0) {
            adSize = AdSize.BANNER;
        } else if (size == 1) {
            adSize = AdSize.FULL_BANNER;
        } else if (size == 2) {
            adSize = AdSize.LARGE_BANNER;
        } else if (size == 3) {
            adSize = AdSize.LEADERBOARD;
        } else if (size == 4) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        } else if (size == 5) {
            adSize = AdSize.WIDE_SKYSCRAPER;
        } else if (size == 6) {
            adSize = AdSize.SMART_BANNER;
        } else {
            if (context instanceof AppCompatActivity)
                adSize = getAdaptiveBannerSize(context);
            else
                adSize = AdSize.SMART_BANNER;
        }

        AdView adView;
        // Once a banner is cached, it is moved into the new container regardless of the size
        // argument, so the size only takes effect when the cache is empty.
        if (cachedBannerView != null) {
            adView = cachedBannerView;
            AdViewRecycler.removeFromParent(adView);
        } else {
            // createBannerView can return null when ads are off; the null is cached, so the next
            // call tries to create a banner again.
            adView = createBannerView(context, adSize, callback);
            cachedBannerView = adView;
        }

        if(adView != null)
            container.addView(adView);

        // For position 1 the divider is appended after the banner; for any other position it is
        // inserted just before it. When adView is null, indexOfChild returns -1 and
        // addView(divider, -1) appends the divider at the end.
        if (position != 1) {
            container.addView(divider, container.indexOfChild(adView));
        } else if (position == 1) {
            container.addView(divider);
        }

        return true;
    }

    /**
     * Order matters: AppSettings.init must run before initDirs, whose pre-Q branch reads
     * getExportDir, and before setEncodedMainPage, which reads the main page.
     */
    public static void initAds(final Context context) {
        appContext = context;
        settings = new Preferences();
        if (regionCode == 1)
            homeUrl = "https://www.baidu.com";
        else
            homeUrl = "https://www.google.com";
        AppSettings.init(context);
        initDirs(context);
        initMobileAds(context);
        setEncodedMainPage(AppSettings.getInstance().getMainPage());
    }

    /**
     * Preloading waits for SDK initialization to complete; the three load calls then run inside
     * that callback.
     */
    public static void initMobileAds(final Context context) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadInterstitial(context);
                loadRewarded(context);
                loadRewardedInterstitial(context);
            }

        });
    }

    /**
     * Returns false only when getExternalFilesDir gives null. Once rootDir is set, later calls
     * return true without recomputing anything, so resetDirs must clear it first.
     */
    public static boolean initDirs(Context context) {
        File target = null;

        if (isQOrLater()) {
            target = context.getExternalFilesDir(null);

            if (target == null) {
                return false;
            }
            if(rootDir != null) return true;
            rootDir = target;
            if (!rootDir.exists())
                rootDir.mkdir();

            thumbDir = new File(rootDir, "/thum");
            if (!thumbDir.exists())
                thumbDir.mkdir();

            downloadDir = new File(rootDir, "/download");
            if (!downloadDir.exists())
                downloadDir.mkdir();
        } else {
            target = context.getExternalFilesDir(null);
            if (target == null) {
                return false;
            }
            if(rootDir != null) return true;
            // Before Android Q the root comes from the AppSettings export directory, but the
            // external-files check above still has to pass.
            rootDir = new File(AppSettings.getInstance().getExportDir());
            if (!rootDir.exists())
                rootDir.mkdir();

            thumbDir = new File(rootDir, "/thum");
            if (!thumbDir.exists())
                thumbDir.mkdir();

            downloadDir = new File(rootDir, "/download");
            if (!downloadDir.exists())
                downloadDir.mkdir();
        }
        return true;
    }

    /**
     * Keeps one interstitial ready: after the current ad is dismissed or fails to show, the field
     * is cleared and a replacement is requested with the same context.
     */
    private static void loadInterstitial(final Context context) {
        AdRequest adRequest = new AdRequest.Builder().build();
        lastAdUnitId = interstitialUnitId;
        InterstitialAd.load(context, interstitialUnitId, adRequest, new
                InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        AdManager.interstitialAd = interstitialAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Drop the used ad and preload the next one
                                AdManager.interstitialAd = null;
                                loadInterstitial(context);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                AdManager.interstitialAd = null;
                                loadInterstitial(context);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });

                    }

                    // A failed load is not retried, so interstitialAd stays null until something
                    // calls loadInterstitial again.
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    /**
     * Loads only for eligible non-subscribers and only while no rewarded ad is held. A second call
     * made while a load is still in flight starts another load, because rewardedAd is not set
     * until onAdLoaded.
     */
    public static void loadRewarded(final Context context) {
        if (AppSettings.getInstance().isFirstDownload() && !AppSettings.getInstance().isSubscription() && rewardedAd == null) {
            String unitId = "YOUR_REWARDED_AD_UNIT_ID";
            RewardedAd.load(context, unitId, buildAdRequest(), new RewardedLoader());
        }
    }

    public static void loadRewardedInterstitial(final Context context) {
        if (AppSettings.getInstance().isFirstDownload() && !AppSettings.getInstance().isSubscription() && rewardedInterstitialAd == null) {
            String unitId = "YOUR_REWARDED_INTERSTITIAL_AD_UNIT_ID";
            RewardedInterstitialAd.load(context, unitId, buildAdRequest(), new RewardedInterstitialLoader());
        }
    }

    /**
     * Null clears encodedMainPage instead of encoding it.
     */
    public static void setEncodedMainPage(String url) {
        if (url == null) {
            encodedMainPage = null;
            return;
        }
        encodedMainPage = StringEncoder.encode(url);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive size; for example, 1080 px at
     * density 2.75 gives 392.7, which truncates to 392 dp.
     */
    private static AdSize getAdaptiveBannerSize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, adWidth);
    }

    public static void hideWait() {
        if (progressHud != null) {
            progressHud.dismiss();
        }
    }

    /**
     * Shared by every rewarded-interstitial ad loaded by RewardedInterstitialLoader; it forwards
     * show and dismiss events to adCallback through onError with an empty message.
     */
    private static FullScreenContentCallback rewardedInterstitialCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            ViewUtils.log("Sam onAdDismissedFullScreenContent");
            if (adCallback != null)
                adCallback.onError(interstitialDismissedCode, "");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (adCallback != null)
                adCallback.onError(interstitialShownCode, "");
        }
    };

    /**
     * Requires an inflated layout that contains every ad_* id used below: each view is registered
     * first so the getXView calls return it, and a missing id would make those calls return null.
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.e());

        // Each optional field follows the same rule: a null value hides its view, and a non-null
        // value fills the view and shows it. INVISIBLE keeps the hidden view's space, so the
        // layout stays stable.
        if (nativeAd.c() == null) //无描述
        {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.c());
        }

        if (nativeAd.d() == null) //无Action Button
        {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.d());
        }

        // The icon is the one field hidden with GONE, so its space collapses when the value is
        // null.
        if (nativeAd.f() == null) //无logo
        {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.f().a());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.h() == null)
        {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.h());
        }

        if (nativeAd.j() == null)
        {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.j());
        }

        if (nativeAd.i() == null)
        {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.i().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.b() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.b());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);

        // The lifecycle callback attached for video content only calls super, so video events have
        // no effect here.
        VideoController vc = nativeAd.g().getVideoController();

        if (vc.hasVideoContent()) {
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                }
            });
        }
    }

    /**
     * Clears the cached folders so that initDirs recomputes them instead of returning early.
     */
    public static void resetDirs(Context context)
    {
        if(rootDir != null)
            rootDir = null;
        if(thumbDir != null)
            thumbDir = null;
        if(downloadDir != null)
            downloadDir = null;
        initDirs(context);
    }
    /**
     * Attached to every loaded rewarded ad; reports show and dismiss to adCallback as
     * rewardedShownCode and rewardedDismissedCode.
     */
    private static FullScreenContentCallback rewardedCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            ViewUtils.log("Sam onAdDismissedFullScreenContent");
            if (adCallback != null)
                adCallback.onError(rewardedDismissedCode, "");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (adCallback != null)
                adCallback.onError(rewardedShownCode, "");
        }
    };

    public static void setAdListener(InputCallback<Integer> listener) {
        adCallback = listener;
    }

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Passes context and flurryKey to the builder chain; the anonymous g_2 callback only writes a
     * log line.
     */
    public static void startFlurrySession(final Context context) {
        new f_2.a_2()
                .c(true)
                .b(new g_2() {
                    @Override
                    public void a() {
                        ViewUtils.log("on flurry session started!");
                    }
                })
                .a(context, flurryKey);
    }

    /**
     * On success it stores the ad, marks the load as not failed, attaches the shared
     * rewardedInterstitialCallback and reports adLoadedCode through onError.
     */
    private static class RewardedInterstitialLoader extends RewardedInterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(RewardedInterstitialAd ad) {
            AdManager.rewardedInterstitialAd = ad;
            AdManager.rewardedInterstitialLoadFailed = Boolean.FALSE;

            AdManager.rewardedInterstitialAd.setFullScreenContentCallback(rewardedInterstitialCallback);

            if (adCallback != null) {
                adCallback.onError(adLoadedCode, "");
            }
        }

        /**
         * Failures are reported through onInput with loadFailedCode and a null value, unlike
         * success, which goes through onError.
         */
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            rewardedInterstitialAd = null;

            rewardedInterstitialLoadFailed = Boolean.TRUE;
            if (adCallback != null) {
                adCallback.onInput(loadFailedCode, null);
            }
        }
    }

    /**
     * Mirrors RewardedInterstitialLoader for rewarded ads: it fills rewardedAd, rewardedLoadFailed
     * and rewardedCallback, and sends the same codes to adCallback.
     */
    private static class RewardedLoader extends RewardedAdLoadCallback {

        @Override
        public void onAdLoaded(RewardedAd ad) {
            super.onAdLoaded(ad);
            AdManager.rewardedAd = ad;
            rewardedLoadFailed = false;

            rewardedAd.setFullScreenContentCallback(rewardedCallback);

            if (adCallback != null) {
                adCallback.onError(adLoadedCode, "");
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            rewardedAd = null;
            rewardedLoadFailed = Boolean.TRUE;

            if (adCallback != null) {
                adCallback.onInput(loadFailedCode, null);
            }
        }
    }
}
