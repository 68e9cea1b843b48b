/*
 * Static helpers around the app's views, plus three pieces of shared static state: the density
 * used by the dp methods, the application context used by isDebug and isNetworkOk, and the time of
 * the last accepted isReady call. Until init runs, dp uses the system density and the two context
 * checks return false. Every LayoutParams builder returns a new object, so a caller may change its
 * result without affecting other views. Each alias forwards to one main builder, so a change there
 * reaches every name.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Static view helpers: dp conversion, LayoutParams builders (-1 and -2 are MATCH_PARENT and
 * WRAP_CONTENT), press selectors, screen sizes, window and keyboard helpers, and the app log.
 * Several names are kept for one builder because the callers use them all.
 */
public class ViewUtils {
	/**
	 * Tag for every line written by log, logDebug and logError.
	 */
	private static final String TAG = "lionpro";
	/** Screen density; init replaces the system value with the application's. */
	public static float density = Resources.getSystem().getDisplayMetrics().density;
	/**
	 * Null until init. It holds the application context, not the caller's, so this static field
	 * keeps no Activity alive.
	 */
	private static Context appContext;
	/**
	 * Starts at -1000 so that the first isReady call passes: elapsedRealtime is never negative, so
	 * now - (-1000) is at least 1000, which is at least 500.
	 */
	private static long lastReady = -1000;

	/** Called once from the Application; the context serves isDebug and isNetworkOk. */
	public static void init(Context context) {
		appContext = context.getApplicationContext();
		// dp values computed before this line used the system density and are not recomputed.
		density = context.getResources().getDisplayMetrics().density;
	}

	// ===== dp =====
	public static int dp(float dp) {
		// Rounds to the nearest pixel: dp(10) at density 2.75 gives 27.5, which rounds to 28;
		// dp(0.2) at density 1.5 gives 0.3, which rounds to 0.
		return Math.round(dp * density);
	}
	public static int dpToPx(float dp) { return dp(dp); }
	public static int dpToPxInt(float dp) { return dp(dp); }
	/**
	 * Unrounded, for float APIs such as translations, where a fraction of a pixel matters.
	 */
	public static float dpFloat(float dp) {
		return dp * density;
	}
	public static float dpToPxRaw(float dp) { return dpFloat(dp); }

	// ===== LinearLayout params =====
	public static LinearLayout.LayoutParams linearParams(int w, int h) {
		// w and h are pixels, or -1 and -2; no weight and no margins.
		return new LinearLayout.LayoutParams(w, h);
	}
	public static LinearLayout.LayoutParams sizeParams(int w, int h) { return linearParams(w, h); }
	public static LinearLayout.LayoutParams layoutParams(int w, int h) { return linearParams(w, h); }
	public static LinearLayout.LayoutParams wrapParams(int w, int h) { return linearParams(w, h); }
	public static LinearLayout.LayoutParams listParams(int w, int h) { return linearParams(w, h); }
	public static LinearLayout.LayoutParams listItemParams(int w, int h) { return linearParams(w, h); }
	/**
	 * (-1, -1) fills the parent, fillParams is (-1, -2) (full width, wrapped height), and
	 * defaultParams is (-2, -2).
	 */
	public static LinearLayout.LayoutParams matchParams() { return linearParams(-1, -1); }
	public static LinearLayout.LayoutParams matchParentParams() { return matchParams(); }
	public static LinearLayout.LayoutParams fillParams() { return linearParams(-1, -2); }
	public static LinearLayout.LayoutParams dialogParams() { return fillParams(); }
	public static LinearLayout.LayoutParams defaultParams() { return linearParams(-2, -2); }

	/**
	 * Weight shares out the parent's leftover space: two children that are 0 wide along the
	 * orientation, each with weight 1, split the space in half.
	 */
	public static LinearLayout.LayoutParams weightParams(int w, int h, float weight) {
		return new LinearLayout.LayoutParams(w, h, weight);
	}
	public static LinearLayout.LayoutParams weightedParams(int w, int h, float weight) { return weightParams(w, h, weight); }
	public static LinearLayout.LayoutParams linearParams(int w, int h, float weight) { return weightParams(w, h, weight); }

	public static LinearLayout.LayoutParams marginParams(int w, int h, int l, int t, int r, int b) {
		// Weight 0 keeps the size given by w and h. Margins are pixels, so callers convert them
		// with dp first.
		return weightMarginParams(w, h, 0, l, t, r, b);
	}
	public static LinearLayout.LayoutParams linearParams(int w, int h, int l, int t, int r, int b) { return marginParams(w, h, l, t, r, b); }
	public static LinearLayout.LayoutParams linearMargins(int w, int h, int l, int t, int r, int b) { return marginParams(w, h, l, t, r, b); }
	public static LinearLayout.LayoutParams linearMarginParams(int w, int h, int l, int t, int r, int b) { return marginParams(w, h, l, t, r, b); }
	public static LinearLayout.LayoutParams linearParamsWithMargins(int w, int h, int l, int t, int r, int b) { return marginParams(w, h, l, t, r, b); }
	public static LinearLayout.LayoutParams dividerParams(int w, int h, int l, int t, int r, int b) { return marginParams(w, h, l, t, r, b); }

	public static LinearLayout.LayoutParams weightMarginParams(int w, int h, float weight, int l, int t, int r, int b) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
		// setMargins takes left, top, right and bottom in that order, in pixels.
		p.setMargins(l, t, r, b);
		return p;
	}
	public static LinearLayout.LayoutParams weightParams(int w, int h, float weight, int l, int t, int r, int b) { return weightMarginParams(w, h, weight, l, t, r, b); }
	public static LinearLayout.LayoutParams weightedMarginParams(int w, int h, float weight, int l, int t, int r, int b) { return weightMarginParams(w, h, weight, l, t, r, b); }
	public static LinearLayout.LayoutParams weightedMargins(int w, int h, float weight, int l, int t, int r, int b) { return weightMarginParams(w, h, weight, l, t, r, b); }
	public static LinearLayout.LayoutParams weightParamsWithMargins(int w, int h, float weight, int l, int t, int r, int b) { return weightMarginParams(w, h, weight, l, t, r, b); }

	// ===== FrameLayout params (with gravity) =====
	public static FrameLayout.LayoutParams frameParams(int w, int h, int gravity) {
		// gravity places the child inside the FrameLayout, e.g. Gravity.BOTTOM | Gravity.END for
		// the lower trailing corner.
		return new FrameLayout.LayoutParams(w, h, gravity);
	}
	public static FrameLayout.LayoutParams gravityParams(int w, int h, int gravity) { return frameParams(w, h, gravity); }
	public static FrameLayout.LayoutParams createLayoutParams(int w, int h, int gravity) { return frameParams(w, h, gravity); }

	public static FrameLayout.LayoutParams frameParamsWithMargins(int w, int h, int gravity, int l, int t, int r, int b) {
		FrameLayout.LayoutParams p = frameParams(w, h, gravity);
		p.setMargins(l, t, r, b);
		return p;
	}
	public static FrameLayout.LayoutParams frameMargins(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams frameMarginParams(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams frameParamsMargins(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams gravityMargins(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams gravityParamsWithMargins(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams positionedParams(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }
	public static FrameLayout.LayoutParams createLayoutParams(int w, int h, int gravity, int l, int t, int r, int b) { return frameParamsWithMargins(w, h, gravity, l, t, r, b); }

	public static RelativeLayout.LayoutParams relativeParamsWithMargins(int w, int h, int l, int t, int r, int b) {
		// Sets no rules; callers add positions such as ALIGN_PARENT_BOTTOM with addRule.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(w, h);
		p.setMargins(l, t, r, b);
		return p;
	}

	// ===== press selectors: the second image shows while pressed or selected =====
	public static Drawable stateDrawable(Drawable normal, Drawable pressed) {
		// StateListDrawable uses the first state set that matches, so the specific states are
		// added before the empty set; added first, the empty set would match every state and hide
		// pressed.
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, pressed);
		// Selected views keep the pressed image, so a selected item looks the same as a pressed
		// one.
		d.addState(new int[]{android.R.attr.state_selected}, pressed);
		d.addState(new int[0], normal);
		return d;
	}
	public static Drawable createSelector(Drawable normal, Drawable pressed) { return stateDrawable(normal, pressed); }
	public static Drawable pressedSelector(Drawable normal, Drawable pressed) { return stateDrawable(normal, pressed); }
	public static Drawable borderDrawable(Drawable normal, Drawable pressed) { return stateDrawable(normal, pressed); }
	public static Drawable selectorFromDrawables(Drawable normal, Drawable pressed) { return stateDrawable(normal, pressed); }

	public static Drawable iconSelector(Context c, int normalRes, int pressedRes) {
		// Both resources are loaded at call time; an id that is not found throws
		// Resources.NotFoundException.
		return stateDrawable(c.getResources().getDrawable(normalRes), c.getResources().getDrawable(pressedRes));
	}
	public static Drawable pressedDrawable(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable createPressDrawable(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable selectorFromRes(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable stateDrawable(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable pressedSelector(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable selectorDrawable(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }
	public static Drawable stateBackground(Context c, int normalRes, int pressedRes) { return iconSelector(c, normalRes, pressedRes); }

	// ===== screen and window =====
	/** {width, height} of the display in pixels. */
	public static int[] getScreenSize(Activity activity) {
		// Index 0 is the width and index 1 is the height, both read from the activity's resources.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		return new int[]{dm.widthPixels, dm.heightPixels};
	}
	public static int getScreenWidth(Activity activity) {
		return getScreenSize(activity)[0];
	}
	/**
	 * Unlike getScreenWidth, this returns a float and takes any Context.
	 */
	public static float screenWidth(Context c) {
		return c.getResources().getDisplayMetrics().widthPixels;
	}
	public static float screenHeight(Context c) {
		return c.getResources().getDisplayMetrics().heightPixels;
	}

	/** The system's status bar height; callers ask before the window is laid out. */
	public static int getStatusBarHeight(Window window) {
		Resources res = window.getContext().getResources();
		// getIdentifier returns 0 when the system has no such dimension, which makes this method
		// return 0 rather than throw.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
	public static int statusBarHeight(Window window) { return getStatusBarHeight(window); }

	public static void setFullscreen(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			// Adding or clearing FLAG_FULLSCREEN hides or shows the status bar for this activity's
			// window only.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void hideKeyboard(Activity activity, View view) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The token ties the request to the window the view is in; flags 0 asks for no special
		// hiding behaviour.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Browser settings for every tab: scripts, storage, zoom and wide pages. */
	public static void setupWebView(WebView webView) {
		// Settings apply to this WebView's loads from now on, so each tab's WebView needs the call
		// before its first page loads.
		WebSettings s = webView.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons stay hidden.
		s.setDisplayZoomControls(false);
		// Lets media start without a tap from the user.
		s.setMediaPlaybackRequiresUserGesture(false);
		// In this mode the WebView decides which plain-HTTP content a secure page may load.
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	}

	// ===== state =====
	/** Click guard: false when the previous accepted call was less than 500 ms ago. */
	public static boolean isReady() {
		// elapsedRealtime keeps counting while the device sleeps and ignores changes to the wall
		// clock, so setting the clock cannot block or release the guard.
		long now = SystemClock.elapsedRealtime();
		// Example: calls at 10000, 10300 and 10500 ms are accepted, rejected and accepted. A
		// rejected call does not update lastReady, so it does not extend the wait.
		if (now - lastReady < 500) {
			return false;
		}
		lastReady = now;
		return true;
	}

	public static boolean isDebug() {
		// False before init, even in a debuggable build.
		return appContext != null && (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isNetworkOk() {
		if (appContext == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which gives false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ===== log =====
	public static void log(String msg) {
		// String.valueOf turns a null message into the text "null", so the line is still logged.
		Log.d(TAG, String.valueOf(msg));
	}
	public static void logDebug(String msg) { log(msg); }
	public static void logError(String msg, Throwable e) {
		// The stack trace of e is logged along with the message.
		Log.e(TAG, String.valueOf(msg), e);
	}
}
