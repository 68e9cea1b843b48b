/*
 * Builds the browser's settings screen as a vertical layout: a header bar with a back button and
 * title, then a scrolling column of rows that read their current values from AppSettings when
 * built. Toggle and choice rows either write AppSettings directly or post events on the EventBus,
 * and link rows push subpages onto the SlidingFlipper navigator. The user-agent and searcher
 * choices come from two bottom popups, each built on first use and then reused; their callbacks
 * refresh the row's value label. A SettingsObserver is registered while the view is attached to a
 * window and unregistered on detach.
 */
package app.browser.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.SettingsObserver;

import app.settings.AppSettings;

import app.ui.GuideDialogFragment;
import app.ui.SlidingFlipper;
import app.ui.SwitchView;

import app.util.ActionCallback;
import app.util.BackListener;
import app.util.DialogUtils;
import app.util.EventBus;
import app.util.InputCallback;
import app.util.InputDialog;
import app.util.ViewFactory;
import app.util.ViewUtils;

import com.garralia.lionpro.primary.AdManager;
import com.garralia.lionpro.toys.CommonBackButton;

import eddy.browser.lionpro.R;

import lion.CLActivity;

public class SettingsView extends LinearLayout {
    /**
     * Package-private so SearchSelectionCallback can reach resources through
     * settingsView.activity. It is also the context for every view, dialog and intent created
     * here.
     */
    CLActivity activity;
    /**
     * Stack onto which the About, cache-settings and privacy-policy pages are pushed from row
     * clicks.
     */
    private SlidingFlipper navigator;
    /**
     * May be null; the header back button checks it before calling onBack.
     */
    private BackListener backListener;
    /**
     * Its onChanged does nothing. It is registered in onAttachedToWindow and unregistered in
     * onDetachedFromWindow.
     */
    private SettingsObserver observer = new SettingsObserver() {
        @Override
        public void onChanged(boolean bSelfChange) {
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public SettingsView(CLActivity activity, SlidingFlipper navigator, BackListener backListener) {
        super(activity);
        // Order matters: the header frame and its divider are added before buildContent, so the
        // ScrollView and any ad layout come below them in this vertical layout.
        this.activity = activity;
        this.navigator = navigator;
        this.backListener = backListener;
        setOrientation(LinearLayout.VERTICAL);

        // The header is a full-width frame 45dp tall. The back button and title are overlaid in it
        // by gravity, at left-center and center.
        FrameLayout top = ViewFactory.createFrame(activity, ViewUtils.sizeParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewUtils.dp(45)), Color.TRANSPARENT, null);
        addView(top);

        top.addView(new CommonBackButton(activity, new ActionCallback() {
            @Override
            public void onAction() {
                // Does nothing when no back listener was supplied to the constructor.
                if (SettingsView.this.backListener != null) {
                    SettingsView.this.backListener.onBack();
                }
            }
        }), ViewUtils.gravityParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT));

        // The title is the settings string in light gray at size 18.
        top.addView(ViewFactory.createLabel(activity, ViewUtils.gravityParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER), activity.getResources().getText(R.string.settings).toString(), 0xffd0d0d0, 18, null));

        // A 2px gray line under the header, full width.
        addView(ViewFactory.createDivider(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, 2), 0xff444444));
        buildContent();
    }

    /**
     * Row showing the stored user agent. Clicking it opens the UA popup, whose callback posts a
     * change event and rewrites the value label in place.
     */
    private LinearLayout getUaRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setBackgroundColor(0xff22282c);
        ll.setClickable(true);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.setting_UA), Color.WHITE, 14, null);
        ll.addView(titleText);

        int uaType = AppSettings.getInstance().getUserAgent();
        String str = activity.getResources().getString(R.string.setting_UA_android);
        // 102 picks setting_UA_desktop and 103 picks setting_UA_iphone. Any other stored value,
        // including 101, keeps the setting_UA_android label set just above.
        if (uaType == 102) {
            str = activity.getResources().getString(R.string.setting_UA_desktop);
        } else if (uaType == 103) {
            str = activity.getResources().getString(R.string.setting_UA_iphone);
        }

        // Weight 1, like the title, so the title and value split the free width. Right gravity
        // pushes the value text against the arrow icon.
        TextView valueText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(12), 0, ViewUtils.dp(12), 0), str, Color.WHITE, 14, null);
        valueText.setGravity(Gravity.RIGHT);
        ll.addView(valueText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);
        // Each click passes a new callback to showUaDialog; see that method for which callback
        // actually runs.
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUaDialog(new ActionCallback() {
                    @Override
                    public void onAction() {
                        // Event 50001 on group_change_UA is posted on every selection, even when
                        // the same user agent is picked again.
                        EventBus.instance().post("group_change_UA", 50001);

                        // The callback runs after the popup has stored the new user agent, so this
                        // reread sees the fresh value. It uses the same mapping as row
                        // construction and updates the captured valueText.
                        int uaType = AppSettings.getInstance().getUserAgent();
                        String str = activity.getResources().getString(R.string.setting_UA_android);
                        if (uaType == 102) {
                            str = activity.getResources().getString(R.string.setting_UA_desktop);
                        } else if (uaType == 103) {
                            str = activity.getResources().getString(R.string.setting_UA_iphone);
                        }
                        valueText.setText(str);
                    }
                });
            }
        });

        return ll;
    }

    /**
     * Navigation row that pushes a new AboutPage onto the navigator on each click.
     */
    private LinearLayout getAboutRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);

        ll.setClickable(true);
        ll.setBackgroundColor(0xff22282c);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.pushView(new AboutPage(activity, navigator));
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.about), Color.WHITE, 14, null);
        ll.addView(deviceText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        return ll;
    }

    private Drawable popupBackground() {
        // The eight values are the x and y radii of the four outer corners, all 12px. With no
        // inset rectangle, the shape is filled solid white.
        float radius[] = new float[]{12, 12, 12, 12, 12, 12, 12, 12};
        RoundRectShape r = new RoundRectShape(radius, null, null);
        ShapeDrawable d = new ShapeDrawable(r);
        d.getPaint().setColor(Color.WHITE);
        d.getPaint().setStyle(Paint.Style.FILL);
        // Adds 6dp of padding above and below whatever layout uses this drawable as its
        // background.
        d.setPadding(0, ViewUtils.dp(6), 0, ViewUtils.dp(6));
        return d;
    }

    /**
     * Row that opens a CacheSettingsView, with a null third argument, on each click. It also
     * builds a red dot view that starts GONE and stores it in the redPoint field.
     */
    private LinearLayout getDownloadSettingsRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);

        ll.setClickable(true);
        ll.setBackgroundColor(0xff22282c);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.pushView(new CacheSettingsView(activity, navigator, null));
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getString(R.string.str_cache_config), Color.WHITE, 14, null);
        ll.addView(deviceText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        redPoint = new View(activity);
        redPoint.setId(R.id.view_red_point);
        int size = (int) ViewUtils.dpFloat(8);
        // An 8dp square dot, centered, offset by 12dp and -12dp through
        // ViewUtils.positionedParams.
        redPoint.setLayoutParams(ViewUtils.positionedParams(size, size, Gravity.CENTER, (int) ViewUtils.dpFloat(12), -(int) ViewUtils.dpFloat(12), 0, 0));
        redPoint.setVisibility(View.GONE);
        redPoint.setBackgroundResource(R.drawable.red_point);

        ll.addView(redPoint);

        return ll;
    }

    /**
     * Assigned by both getDownloadSettingsRow and getUpdateRow when they build their rows. The
     * update row's click handler hides whichever view the field refers to at that moment.
     */
    private View redPoint;

    /**
     * The switch writes the horizontal flag straight into AppSettings on every change; no event is
     * posted.
     */
    private LinearLayout getLandscapeRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(0xff22282c);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.full_screen_brower), Color.WHITE, 14, null);
        ll.addView(deviceText);

        SwitchView landscapeSwitch = new SwitchView(activity, null);
        // All three switch rows use a 46x26dp switch with a 15dp right margin.
        landscapeSwitch.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(46), ViewUtils.dp(26), 0, 0, ViewUtils.dp(15), 0));
        landscapeSwitch.set_check(AppSettings.getInstance().isHorizontal());
        landscapeSwitch.set_check_listener(new SwitchView.CheckListener() {
            @Override
            public void onCheckedChanged(SwitchView view, boolean bCheck) {
                AppSettings.getInstance().setHorizontal(bCheck);
            }
        });
        ll.addView(landscapeSwitch);

        return ll;
    }

    /**
     * Unlike the landscape row, nothing is written to AppSettings here. Each change is posted as
     * event 70002 on group_main_ui, carrying the new checked state.
     */
    private LinearLayout getFullscreenRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(0xff22282c);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.full_screen_mode), Color.WHITE, 14, null);
        ll.addView(deviceText);

        SwitchView fullscreenSwitch = new SwitchView(activity, null);
        fullscreenSwitch.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(46), ViewUtils.dp(26), 0, 0, ViewUtils.dp(15), 0));
        fullscreenSwitch.set_check(AppSettings.getInstance().isOnlyWifi());
        fullscreenSwitch.set_check(AppSettings.getInstance().isFullscreen());
        fullscreenSwitch.set_check_listener(new SwitchView.CheckListener() {
            @Override
            public void onCheckedChanged(SwitchView view, boolean bCheck) {
                EventBus.instance().post("group_main_ui", 70002, bCheck);
            }
        });
        ll.addView(fullscreenSwitch);

        return ll;
    }

    private LinearLayout getMainPageRow() {
        // An empty stored URL is displayed as the blank_page label. In that case the edit dialog
        // is prefilled with an empty string instead, so the label text is not offered as the
        // input.
        String main_page_url = AppSettings.getInstance().getMainPage();
        String str = main_page_url;
        if (main_page_url.equals("")) {
            str = activity.getResources().getString(R.string.blank_page);
        }

        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setBackgroundColor(0xff22282c);
        ll.setClickable(true);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the setting on each click rather than reusing str from row creation,
                // because an earlier dialog may have changed it since.
                String main_page_url = AppSettings.getInstance().getMainPage();
                boolean blankPage = false;

                String str = main_page_url;
                if (main_page_url.equals("")) {
                    blankPage = true;
                    str = activity.getResources().getString(R.string.blank_page);
                }
                String inputUrl = !blankPage ? str : "";

                InputDialog dlg = InputDialog.create(activity, new InputCallback<String>() {
                    @Override
                    public boolean onInput(String url, String tag) {
                        // Newlines are removed before trimming. Input such as "abc\n " is stored
                        // as "abc", and input made only of spaces and newlines becomes empty.
                        if (url != null) {
                            url = url.replace("\n", "").trim();
                        }
                        // Null or empty input clears the main page: null is stored in both
                        // AppSettings and AdManager, and the row shows the blank_page label.
                        if (url == null || url.isEmpty()) {
                            AppSettings.getInstance().setMainPage(null);
                            AdManager.setEncodedMainPage(null);

                            // Child 1 is nameText. deviceText is added at index 0 and nameText at
                            // index 1 below, before any click can happen. Reordering the row's
                            // children would break this cast.
                            TextView text = (TextView)ll.getChildAt(1);
                            text.setText(activity.getResources().getString(R.string.blank_page));

                        } else {
                            // A non-empty URL is stored in AppSettings and AdManager, and shown as
                            // typed.
                            AppSettings.getInstance().setMainPage(url);
                            AdManager.setEncodedMainPage(url);

                            TextView text = (TextView)ll.getChildAt(1);
                            text.setText(url);
                        }

                        return false;
                    }

                    @Override
                    public void onError(int id, String msg) {

                    }
                });

                // Opens the dialog titled main_page, holding inputUrl, with yes and cancel
                // buttons.
                dlg.setButtons(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.cancel))
                        .showWithText(activity.getString(R.string.main_page), inputUrl);
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.main_page), Color.WHITE, 14, null);
        ll.addView(deviceText);

        // Shows the stored URL, or the blank_page label computed at the top of the method.
        TextView nameText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(12), 0, ViewUtils.dp(12), 0), str, Color.WHITE, 14, null);
        nameText.setGravity(Gravity.RIGHT);
        ll.addView(nameText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        return ll;
    }

    /**
     * Like the fullscreen row, the switch writes nothing to AppSettings. It posts event 70001 on
     * group_main_ui with the new checked state.
     */
    private LinearLayout getNightRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        ll.setBackgroundColor(0xff22282c);
        TextView deviceText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.setting_night_mode), Color.WHITE, 14, null);
        ll.addView(deviceText);

        SwitchView nightSwitch = new SwitchView(activity, null);
        nightSwitch.setLayoutParams(ViewUtils.marginParams(ViewUtils.dp(46), ViewUtils.dp(26), 0, 0, ViewUtils.dp(15), 0));
        nightSwitch.set_check(AppSettings.getInstance().isOnlyWifi());
        nightSwitch.set_check(AppSettings.getInstance().isNightMode());
        nightSwitch.set_check_listener(new SwitchView.CheckListener() {
            @Override
            public void onCheckedChanged(SwitchView view, boolean bCheck) {
                EventBus.instance().post("group_main_ui", 70001, bCheck);
            }
        });
        ll.addView(nightSwitch);

        return ll;
    }

    /**
     * Pushes a new PrivacyPolicyView onto the navigator on each click.
     */
    private LinearLayout getPrivacyPolicyRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setClickable(true);
        ll.setBackgroundColor(0xff22282c);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.pushView(new PrivacyPolicyView(activity, navigator));
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView privacyPolicy = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.Privacy_Policy), Color.WHITE, 14, null);
        ll.addView(privacyPolicy);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        return ll;
    }

    /**
     * Popup root and dialog for the searcher choice. Both are created together on the first
     * showSearchDialog call and reused afterwards.
     */
    private View searchPopupLayout;
    private DialogUtils searchDialog;

    /**
     * The click listener is a SearchRowClickListener holding valueText, so the selection callback
     * can rewrite this row's label.
     */
    private LinearLayout getSearcherRow() {
        int searcherId = AppSettings.getInstance().getSearcher();

        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setBackgroundColor(0xff22282c);
        ll.setClickable(true);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        TextView titleText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.setting_searcher), Color.WHITE, 14, null);
        ll.addView(titleText);

        // 101 selects the setting_search_google label, and any other id selects
        // setting_search_baidu, the same mapping SearchSelectionCallback uses.
        String str = searcherId == 101 ? activity.getResources().getString(R.string.setting_search_google) : activity.getResources().getString(R.string.setting_search_baidu);
        TextView valueText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(12), 0, ViewUtils.dp(12), 0), str, Color.WHITE, 14, null);
        valueText.setGravity(Gravity.RIGHT);
        ll.addView(valueText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        ll.setOnClickListener(new SearchRowClickListener(this, valueText));

        return ll;
    }

    /**
     * Row that launches an ACTION_VIEW intent built from the package name in AppSettings, and
     * shows a red dot depending on a stored click counter.
     */
    private LinearLayout getUpdateRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setClickable(true);
        ll.setBackgroundColor(0xff22282c);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity can handle the intent, startActivity throws
                // ActivityNotFoundException. The flag resets, the counter write and the dot hiding
                // below are then all skipped, so the dot state stays as it was.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + AppSettings.getInstance().getUpdatePackageName())));
                    // After a launch succeeds, the three group flags are cleared and the counter
                    // is set to 1. On the next build, that hides the dot unless the tip count is 1
                    // or less.
                    SettingsObserver.setGroupFlagA(activity, false);
                    SettingsObserver.setGroupFlagB(activity, false);
                    SettingsObserver.setGroupFlagC(activity, false);
                    AppSettings.getInstance().setClickRedpoint(1);

                    if (redPoint != null) {
                        // Guards against a redPoint field that is still null.
                        redPoint.setVisibility(View.GONE);
                    }
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView updateText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.str_setting_update), Color.WHITE, 14, null);
        ll.addView(updateText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        redPoint = new View(activity);
        redPoint.setId(R.id.view_red_point);
        int size = (int) ViewUtils.dpFloat(8);
        redPoint.setLayoutParams(ViewUtils.positionedParams(size, size, Gravity.CENTER, (int) ViewUtils.dpFloat(12), -(int) ViewUtils.dpFloat(12), 0, 0));
        redPoint.setVisibility(View.GONE);
        redPoint.setBackgroundResource(R.drawable.red_point);

        ll.addView(redPoint);

        // The dot shows when the counter is 0 or has reached the tip count. For example, with a
        // tip count of 3, values 0 and 3 show it, while 1 and 2 keep it hidden.
        int r = AppSettings.getInstance().getClickRedpoint();
        if (r == 0) {
            redPoint.setVisibility(View.VISIBLE);
        } else if (r >= AppSettings.getInstance().getTipCount()) {
            redPoint.setVisibility(View.VISIBLE);
        }

        return ll;
    }

    private LinearLayout getUseGuideRow() {
        LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, ViewUtils.dp(50)), Color.TRANSPARENT, null);
        ll.setClickable(true);
        ll.setBackgroundColor(0xff22282c);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new GuideDialogFragment and shows it on the support
                // fragment manager under the tag "guide".
                GuideDialogFragment dlg = new GuideDialogFragment();

                dlg.show(activity.getSupportFragmentManager(), "guide");
            }
        });

        ll.setGravity(Gravity.CENTER_VERTICAL);
        TextView updateText = ViewFactory.createLabel(activity, ViewUtils.weightParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1, ViewUtils.dp(15), 0, 0, 0), activity.getResources().getString(R.string.str_guide_use), Color.WHITE, 14, null);
        ll.addView(updateText);

        ImageView setArrow = ViewFactory.createIcon(activity, ViewUtils.marginParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, ViewUtils.dp(15), 0), ViewUtils.iconSelector(activity, R.mipmap.toolbar_forward, R.mipmap.toolbar_forward2), null);
        setArrow.setTouchDelegate(ll.getTouchDelegate());
        ll.addView(setArrow);

        return ll;
    }

    /*popup*/
    private TextView createPopupItem(Context context, String text, OnClickListener lis) {
        // A full-width, wrap-height text button (-1 and -2 are MATCH_PARENT and WRAP_CONTENT) with
        // 0xff007aff size-16 text. Its background combines white and 0xffe0e0e0 color drawables
        // through ViewUtils.stateDrawable. The 10dp vertical padding sets the item height.
        TextView btn = ViewFactory.createButton(context, ViewUtils.sizeParams(-1, -2), text, 0xff007aff, 16, ViewUtils.stateDrawable(new ColorDrawable(0xffffffff), new ColorDrawable(0xffe0e0e0)), lis);
        btn.setPadding(0, ViewUtils.dp(10), 0, ViewUtils.dp(10));
        btn.setGravity(Gravity.CENTER);
        return btn;
    }

    /**
     * Fills the area below the header with a ScrollView holding one vertical column of rows, each
     * followed by a divider.
     */
    private void buildContent() {
        ScrollView sv = new ScrollView(activity);
        // Weight 1 with -1/-1 lets the ScrollView take the height left after the header, above the
        // optional ad layout.
        sv.setLayoutParams(ViewUtils.weightedParams(-1, -1, 1));
        addView(sv);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClickable(true);

        sv.addView(content);

        content.addView(getMainPageRow());
        // Inner dividers are inset 15dp on the left, matching the row titles' left margin. Only
        // the divider after the last row spans the full width.
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getSearcherRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getUaRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getLandscapeRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getNightRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getFullscreenRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getDownloadSettingsRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getAboutRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getUseGuideRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.marginParams(-1, 1, ViewUtils.dp(15), 0, 0, 0), 0xff323232));

        content.addView(getPrivacyPolicyRow());
        content.addView(ViewFactory.createDivider(activity, ViewUtils.sizeParams(-1, 1), 0xff323232));

        // The ad layout is added to this view, not to the scrolling content, so it stays fixed
        // below the ScrollView.
        if (AppSettings.getInstance().isFirstDownload()) {
            LinearLayout adLayout = new LinearLayout(activity);
            adLayout.setOrientation(LinearLayout.VERTICAL);
            adLayout.setLayoutParams(ViewUtils.linearParams(-1, -2));
            addView(adLayout);
            int pos = AppSettings.getInstance().getAdsPos();
            // The position flips: a stored 1 becomes 0, and any other value, such as 0 or 2,
            // becomes 1.
            pos = pos == 1 ? 0 : 1;
            int type = AppSettings.getInstance().getBannerType();
            AdManager.addBannerToGroup(activity, adLayout, pos, type, null);
        }
    }

    /**
     * The same lazily built pair as the searcher popup, for the user-agent choice.
     */
    private View uaPopupLayout;
    private DialogUtils uaDialog;

    /**
     * Builds the popup only when uaPopupLayout is null, on the first call. The item listeners
     * capture that first call's callback, so a callback passed in a later call is not the one
     * invoked. Each item dismisses the popup, stores 101, 102 or 103 as the user agent, then runs
     * the callback if it is non-null.
     */
    private void showUaDialog(ActionCallback callback) {
        if (uaPopupLayout == null) {
            LinearLayout mainLayout = ViewFactory.createRow(activity, ViewUtils.dialogParams(), LinearLayout.VERTICAL, null);
            mainLayout.setPadding(ViewUtils.dp(15), 0, ViewUtils.dp(15), 0);
            mainLayout.setClickable(true);

            LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL, null);
            ll.setBackgroundDrawable(popupBackground());
            ll.setGravity(Gravity.CENTER);
            mainLayout.addView(ll);

            ll.addView(createPopupItem(activity, activity.getResources().getString(R.string.setting_UA_android), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // uaDialog is assigned at the end of this block, before show, so it is set by
                    // the time any item can be clicked.
                    uaDialog.dismiss();
                    // The setting is stored before the callback runs, because the callback rereads
                    // it to refresh the row label.
                    AppSettings.getInstance().setUserAgent(101);

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }));
            ll.addView(ViewFactory.createDivider(activity, ViewUtils.sizeParams(-1, 1), 0xffdadada));

            ll.addView(createPopupItem(activity, activity.getResources().getString(R.string.setting_UA_desktop), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                    AppSettings.getInstance().setUserAgent(102);

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }));
            ll.addView(ViewFactory.createDivider(activity, ViewUtils.sizeParams(-1, 1), 0xffdadada));

            ll.addView(createPopupItem(activity, activity.getResources().getString(R.string.setting_UA_iphone), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                    AppSettings.getInstance().setUserAgent(103);

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }));

            //cancel row
            LinearLayout cancelRow = ViewFactory.createRow(activity, ViewUtils.marginParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ViewUtils.dp(12), 0, ViewUtils.dp(12)), LinearLayout.VERTICAL, null);
            // A separate rounded card, with 12dp margins above and below, holding only the cancel
            // item. Cancel dismisses the popup without storing anything or calling the callback.
            cancelRow.setBackgroundDrawable(popupBackground());
            cancelRow.setGravity(Gravity.CENTER);
            cancelRow.setPadding(ViewUtils.dp(6), 0, ViewUtils.dp(6), 0);
            mainLayout.addView(cancelRow);

            TextView cancelItem = createPopupItem(activity, activity.getResources().getString(R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    uaDialog.dismiss();
                }
            });
            // Red text and zero padding set cancel apart from the choice items, which keep
            // createPopupItem's 10dp padding.
            cancelItem.setTextColor(0xffff0000);
            cancelItem.setPadding(0, 0, 0, 0);
            cancelRow.addView(cancelItem);

            // Setting uaPopupLayout marks the popup as built, so later calls go straight to show.
            uaPopupLayout = mainLayout;
            uaDialog = DialogUtils.create(activity, uaPopupLayout);
        }

        uaDialog.show();
    }

    /**
     * Package-private entry point used by SearchRowClickListener. It is built once, like the UA
     * popup, so only the first caller's callback is captured. The two items store searcher 101 or
     * 102 before calling it.
     */
    final void showSearchDialog(ActionCallback callback) {
        if (searchPopupLayout == null) {
            LinearLayout mainLayout = ViewFactory.createRow(activity, ViewUtils.dialogParams(), LinearLayout.VERTICAL, null);
            mainLayout.setPadding(ViewUtils.dp(15), 0, ViewUtils.dp(15), 0);
            mainLayout.setClickable(true);

            LinearLayout ll = ViewFactory.createRow(activity, ViewUtils.sizeParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), LinearLayout.VERTICAL, null);
            ll.setBackgroundDrawable(popupBackground());
            ll.setGravity(Gravity.CENTER);
            mainLayout.addView(ll);

            ll.addView(createPopupItem(activity, activity.getResources().getString(R.string.setting_search_google), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first and then storing means the callback's AppSettings read sees
                    // the new searcher.
                    searchDialog.dismiss();
                    AppSettings.getInstance().setSearcher(101);

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }));
            ll.addView(ViewFactory.createDivider(activity, ViewUtils.sizeParams(-1, 1), 0xffdadada));

            ll.addView(createPopupItem(activity, activity.getResources().getString(R.string.setting_search_baidu), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                    AppSettings.getInstance().setSearcher(102);

                    if (callback != null) {
                        callback.onAction();
                    }
                }
            }));

            // cancel dialog row
            LinearLayout cancelRow = ViewFactory.createRow(activity, ViewUtils.marginParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, ViewUtils.dp(12), 0, ViewUtils.dp(12)), LinearLayout.VERTICAL, null);
            // The cancel card mirrors the UA popup's: it only dismisses, leaving the stored
            // searcher unchanged.
            cancelRow.setBackgroundDrawable(popupBackground());
            cancelRow.setGravity(Gravity.CENTER);
            cancelRow.setPadding(ViewUtils.dp(6), 0, ViewUtils.dp(6), 0);
            mainLayout.addView(cancelRow);

            TextView cancelItem = createPopupItem(activity, activity.getResources().getString(R.string.cancel), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchDialog.dismiss();
                }
            });
            cancelItem.setTextColor(0xffff0000);
            cancelItem.setPadding(0, 0, 0, 0);
            cancelRow.addView(cancelItem);

            // Once searchPopupLayout is non-null, later calls reuse this layout and dialog.
            searchPopupLayout = mainLayout;
            searchDialog = DialogUtils.create(activity, searchPopupLayout);
        }

        searchDialog.show();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, and each attach is paired with the unregister
        // in onDetachedFromWindow.
        observer.register(activity);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        observer.unregister();
    }
}
