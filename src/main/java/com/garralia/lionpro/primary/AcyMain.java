/*
 * Runs the main browser screen. It builds a root layout with a BrowserLayout placed below the
 * status bar, binds two app services, and shares itself and a merge binder through static
 * AdManager fields. Startup runs in stages: onCreate queues setupContent on TaskRunner, registers
 * the open-URL receiver, installs a default cookie handler and may open UpdateActivity. 500 ms
 * later initBilling starts the third-party SDKs, checks storage permission and wires up the
 * billing view model. Subscription state is written to AppSettings by the view model observers and
 * by the PurchaseManager listener, which is rebuilt on every resume. One EventBus listener lays a
 * full-screen video container over the browser and finishes the activity on request.
 */
package com.garralia.lionpro.primary;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import billing.PurchaseManager;

import app.browser.main.BrowserLayout;

import com.android.billingclient.api.Purchase;
import com.applovin.sdk.AppLovinSdk;
import com.inmobi.sdk.InMobiSdk;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJPlacement;
import com.tapjoy.g_2;
import com.tapjoy.j_2;
import com.tapjoy.k_2;
import com.tapjoy.n_2;
import com.tapjoy.p_2;
import com.tapjoy.w_2;

import hls.download.DataStoreHolder;

import eddy.browser.lionpro.R;

import gp.BillingActivity;
import gp.BillingViewModel;
import gp.Purchase2;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Hashtable;
import java.util.List;

import lion.CLActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.AppSettings;

import app.util.ActionCallback;
import app.util.ConfirmCallback;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.TaskRunner;
import app.util.ToastUtils;
import app.util.ViewUtils;

public class AcyMain extends CLActivity implements n_2, p_2, PurchaseManager.PurchaseListener {
    /**
     * True between onResume and onPause; the open-URL receiver reads it to decide whether to tell
     * the user that a link was opened while the screen was paused.
     */
    private boolean isActive = true;
    private BrowserLayout browser;
    private FrameLayout rootLayout;
    /**
     * Measured in setupContent before initViews, since the browser's top margin uses it;
     * onConfigurationChanged reuses it when returning to portrait.
     */
    private int statusBarHeight;
    private FrameLayout webContainer;
    /**
     * Holds at most one PurchaseManager, because reloadAds releases the old instance before
     * creating the next.
     */
    private PurchaseManager adManager;

    /**
     * Both callbacks are empty; binding with BIND_AUTO_CREATE keeps SerMain created for as long as
     * this activity stays bound.
     */
    private ServiceConnection serMainConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private ServiceConnection m3u8ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder in the static AdManager.mergeServer field; the cast requires the
            // service to return a MergeBinder.
            AdManager.mergeServer = (M3u8MergeServer.MergeBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Acts only on the "cl_open_url" action carrying a "url" extra, and a missing extra is
     * ignored. The page loads at once, and 200 ms later a toast appears only if isActive is false
     * by then.
     */
    private BroadcastReceiver openUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("cl_open_url")) {
                String url = intent.getStringExtra("url");
                if (url != null) {
                    browser.loadUrl(url);
                    rootLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isActive) {
                                ToastUtils.showToast(AcyMain.this, getResources().getString(R.string.tip_open_url), true);
                            }
                        }
                    }, 200);
                }
            }
        }
    };

    private void delayedInit() {
        // The no-argument Handler posts to the calling thread's looper, so initBilling runs 500 ms
        // after onCreate returns rather than inside it.
        new Handler().postDelayed(() -> {
            initBilling();
        }, 500);
    }

    private void openUpdateActivity() {
        // Started with FLAG_ACTIVITY_NEW_TASK; onCreate calls this only when the update rule
        // matches.
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void initViews() {
        browser = new BrowserLayout(this);
        browser.setLayoutParams(ViewUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, statusBarHeight, 0, 0));
        rootLayout.addView(browser);

        // webContainer is only created here; it is attached to rootLayout when event 30001 arrives
        // and detached on 30002.
        webContainer = new FrameLayout(this);
        webContainer.setLayoutParams(ViewUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL));

        EventBus.instance().register("group_web_video", eventListener, 30001, 30002);
    }

    private void initTapjoy() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        // Connects with logging enabled; the callback's a() runs startTapjoy and b() runs
        // onTapjoyFailed, which is empty.
        w_2.a(this, "YOUR_TAPJOY_SDK_KEY", connectFlags, new g_2() {
            @Override
            public void a() {
                startTapjoy();
            }

            @Override
            public void b() {
                onTapjoyFailed();
            }
        });
    }

    // Exits only when back is pressed twice within two seconds
    private boolean confirmExit() {
        // A press the browser handles returns false without touching lastBackPressTime, so it
        // never counts toward exiting.
        if (browser != null && browser.handleBackPress())
            return false;

        long current = System.currentTimeMillis();
        // lastBackPressTime starts at 0, so the first press shows the toast. Example: a press at
        // 10,000 ms stores 10,000; a press at 11,500 gives 1,500 < 2000 and exits; a press at
        // 12,500 would give 2,500 and show the toast again.
        if (current - lastBackPressTime < 2000) {
            return true;
        }
        ToastUtils.showToast(AcyMain.this, getResources().getString(R.string.tip_exit), false);
        lastBackPressTime = current;
        return false;
    }

    private void initInMobi() {
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", true);
            consentObject.put("gdpr", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //Initialize the InMobi SDK
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID", consentObject);
    }

    private void reloadAds() {
        // Runs on every onResume. The old manager is released first, then a new one is built on
        // the Application context with this activity as its listener.
        if (adManager != null) {
            adManager.release();
            adManager = null;
        }
        adManager = new PurchaseManager(getApplication(), this);
    }

    private void initSdks() {
        AppLovinSdk.initializeSdk( this );
        AudienceNetworkInit.initAudienceNetwork(this);
        initInMobi();
        initTapjoy();
    }

    private void setupContent() {
        // Set first because initBilling and the permission callbacks read AdManager.mainActivity.
        AdManager.mainActivity = this;
        bindService(new Intent(this, SerMain.class), serMainConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, M3u8MergeServer.class), m3u8ServiceConnection, Context.BIND_AUTO_CREATE);
        statusBarHeight = ViewUtils.getStatusBarHeight(getWindow());

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.bg_main_title));
        setContentView(rootLayout);

        // Initialises AppSettings only when no instance exists yet, since getInstance is used
        // without a check right after.
        if (AppSettings.getInstance() != null)
            AppSettings.getInstance().getAdmobAppId();
        else
            AppSettings.init(this);
        ViewUtils.setFullscreen(this, AppSettings.getInstance().isFullscreen());

        initViews();
    }

    /**
     * One listener serves two groups: 80001 (group_app_status) finishes the activity, while 30001
     * and 30002 (group_web_video) show and hide the video container.
     */
    private EventBus.UiEventListener eventListener = new EventBus.UiEventListener() {
        @Override
        public void onEvent(int msgId, Object... objects) {
            if (msgId == 80001) {
                finish();
            } else if (msgId == 30001) {
                // A page's HTML5 video goes full screen over the browser.
                webContainer.addView((View) objects[0]);
                // Added after the browser, so it draws above it. Each 30001 needs a 30002 before
                // the next one, because addView throws IllegalStateException for a view that still
                // has a parent.
                rootLayout.addView(webContainer);
            } else if (msgId == 30002) {
                webContainer.removeAllViews();
                // The callback sent with 30002 runs only after the container has been detached.
                rootLayout.removeView(webContainer);
                ((ActionCallback) objects[0]).onAction();
            }
        }
    };

    private void initBilling() {
        initSdks();
        // When storage is usable now, the dirs and data store are set up here; otherwise the
        // permission callbacks do it later.
        if (checkStoragePermission()) {
            AdManager.initDirs(AdManager.mainActivity);
            DataStoreHolder.init(AdManager.mainActivity.getApplicationContext());
        }

        billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        getLifecycle().addObserver(billingViewModel);
        // The same view model instance is shared with BillingActivity through its static field.
        BillingActivity.viewModel = billingViewModel;
        if (billingViewModel != null) {
            billingViewModel.purchases.observe(this, new Observer<List<Purchase2>>() {
                @Override
                public void onChanged(List<Purchase2> purchases) {
                    // Any change to the purchase list clears the free-complete flag and marks the
                    // user unsubscribed; the list contents are not read.
                    if (AppSettings.getInstance().isFreeComplete()) {
                        AppSettings.getInstance().setFreeComplete(false);
                    }
                    AppSettings.getInstance().setSubscription(false);
                }
            });
            billingViewModel.subscriptionSku.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String s) {
                    // Any SKU value marks the user subscribed, then calls onHomeShown on the
                    // browser if it exists.
                    AppSettings.getInstance().setSubscription(true);
                    if (browser != null)
                        browser.onHomeShown();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaskRunner.post(()-> setupContent());
        Intent intent = getIntent();
        if (intent.getData() != null)
            browser.loadUrl(intent.getData().toString());
        ContextCompat.registerReceiver(this, openUrlReceiver, new IntentFilter("cl_open_url"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        CookieManager cookieManager = new CookieManager();
        // Sets a process-wide java.net cookie store that accepts cookies only from the server a
        // request was sent to.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        // runCount is compared before the increment. Example: with update nonzero, no subscription
        // and updateCount 3, stored counts 0–3 skip, while the launch reading 4 and every later
        // one opens UpdateActivity.
        int runCount = AppSettings.getInstance().getRunCount();
        if ((AppSettings.getInstance().getUpdate() != 0) && !AppSettings.getInstance().isSubscription()
                && (runCount > AppSettings.getInstance().getUpdateCount())) {
            openUpdateActivity();
        }
        // The incremented count is saved on every launch, whether or not the update screen opened.
        runCount++;
        AppSettings.getInstance().setRunCount(runCount);

        delayedInit();
    }

    /**
     * Public and static; assigned in initBilling.
     */
    public static BillingViewModel billingViewModel;

    @Override
    protected void onDestroy() {
        // Undoes setupContent, initViews and onCreate. The group_app_status registration is
        // removed separately in onDetachedFromWindow.
        super.onDestroy();
        AdManager.mainActivity = null;
        unbindService(serMainConnection);
        unbindService(m3u8ServiceConnection);

        ToastUtils.cancel();
        if (browser != null) {
            browser.destroyWebView();
        }
        EventBus.instance().unregister("group_web_video", eventListener);
        unregisterReceiver(openUrlReceiver);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The 80001 finish event is only received while the window is attached.
        EventBus.instance().register("group_app_status", eventListener, 80001);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.instance().unregister("group_app_status", eventListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Does nothing unless the horizontal setting is on. Landscape drops the top margin and
        // turns on browser full screen; portrait restores the statusBarHeight margin. Any other
        // orientation leaves the layout as it is.
        if (!AppSettings.getInstance().isHorizontal())
            return;
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            browser.setLayoutParams(ViewUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, 0, 0, 0));
            browser.setFullScreen(true);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            browser.setLayoutParams(ViewUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL, 0, statusBarHeight, 0, 0));
            browser.setFullScreen(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.endFlurrySession(this);
        if (browser != null)
            browser.pauseWebView();
        // After this, links arriving through the receiver trigger the toast.
        isActive = false;
    }

    /**
     * Empty, so after a failed connect tapjoyPlacement stays null.
     */
    public void onTapjoyFailed() {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 1001 only. A grant rebuilds the dirs and the data store, restoring
        // AdManager.mainActivity if it was cleared. A denial or an empty result shows a dialog
        // whose onResult finishes the activity and whose onConfirm opens settings, which returns
        // through onActivityResult with code 123.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                AdManager.resetDirs(AcyMain.this);
                if (AdManager.mainActivity == null)
                    AdManager.mainActivity = AcyMain.this;
                DataStoreHolder.init(AdManager.mainActivity.getApplicationContext());
            } else {
                // Permission denied
                DialogUtils.createConfirmDialog(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.tip_open_storage), new ConfirmCallback() {
                    @Override
                    public void onResult(int ret, String data) {
                        finish();
                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                }).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.enableFlurry(this);

        if (browser != null)
            browser.resumeWebView();
        isActive = true;
        // Rebuilding the PurchaseManager here gives it a fresh instance on each return to the
        // screen.
        reloadAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
        w_2.f(this);
    }

    @Override
    protected void onStop() {
        w_2.g(this);
        super.onStop();
    }

    private TJPlacement tapjoyPlacement;

    public void startTapjoy() {
        w_2.h(this);
        // The p_2 listener and the j_2 passed below have empty bodies.
        tapjoyPlacement = w_2.b("2019BL", this);
        tapjoyPlacement.n(new p_2() {
            @Override
            public void i(TJPlacement tjPlacement, String s) {

            }
        });
        tapjoyPlacement.j();
        w_2.i(new j_2() {
        });
    }

    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only when confirmExit returns true.
        if (!confirmExit())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 123 comes from openAppSettings. On Android 6.0 and later the permission is checked
        // again: still denied repeats the dialog, granted rebuilds the dirs and data store. Below
        // 6.0 nothing happens, because permissions are granted at install there.
        if (requestCode == 123) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(AcyMain.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Skips the dialog once onDestroy has cleared the static activity reference.
                    if (AdManager.mainActivity == null)
                        return;
                    DialogUtils.createConfirmDialog(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.tip_open_storage), new ConfirmCallback() {
                        @Override
                        public void onResult(int ret, String data) {
                            finish();
                        }

                        @Override
                        public void onConfirm() {
                            openAppSettings();
                        }
                    }).show();
                } else {
                    AdManager.resetDirs(AcyMain.this);
                    DataStoreHolder.init(getApplicationContext());
                }
            }
        }
    }

    /**
     * Returns true when storage can be used now: always when AdManager.isQOrLater() holds,
     * otherwise only if WRITE_EXTERNAL_STORAGE is granted. Otherwise it shows the dialog or starts
     * a request and returns false, and the request callback does the setup itself on a grant.
     */
    public boolean checkStoragePermission() {
        if (AdManager.isQOrLater()) {
            return true;
        }
        if (!isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (shouldShowRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogUtils.createConfirmDialog(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.tip_open_storage), new ConfirmCallback() {
                    @Override
                    public void onResult(int ret, String data) {
                        finish();
                    }

                    @Override
                    public void onConfirm() {
                        openAppSettings();
                    }
                }).show();
            } else {
                requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new CLActivity.PermissionCallback() {
                    @Override
                    public void onResult(String[] permissions, int[] grantResults) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                            {
                            AdManager.resetDirs(AdManager.mainActivity);
                            DataStoreHolder.init(AdManager.mainActivity.getApplicationContext());
                            }
                        else {
                            DialogUtils.createMessageDialog(AdManager.mainActivity, AdManager.mainActivity.getResources().getString(R.string.tip_open_storage)).show();
                        }
                    }
                });

            }
            return false;
        }
        return true;
    }

    public void openAppSettings() {
        // Opens this package's system settings page with request code 123 so onActivityResult can
        // recheck the permission on return.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * This and the other empty overrides below implement n_2 and p_2 and do nothing.
     */
    @Override
    public void i(TJPlacement tjPlacement, String s) {

    }

    @Override
    public void f(String s) {

    }

    @Override
    public void g() {

    }

    @Override
    public void u(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {

    }

    @Override
    public void A(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

    }

    @Override
    public void r(TJPlacement tjPlacement) {

    }

    @Override
    public void d(TJPlacement tjPlacement) {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // A list of any size above zero, such as 2, marks the user subscribed, and an empty one
        // clears the flag; individual purchases are not inspected.
        if (purchases.size() > 0)
            AppSettings.getInstance().setSubscription(true);
        else {
            AppSettings.getInstance().setSubscription(false);
        }
        browser.resumeWebView();
    }

    @Override
    public void j(TJPlacement tjPlacement) {

    }

    @Override
    public void F(TJPlacement tjPlacement) {

    }

    @Override
    public void o(TJPlacement tjPlacement, k_2 data) {

    }
}
