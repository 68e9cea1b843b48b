/*
 * Shows a full-screen translucent dialog with the music playlist, a now-playing bar, controls for
 * play/pause, next/stop and play mode, and optional banner ads. PlayerPanel builds the whole view
 * tree once, in the dialog constructor. On attach, it reads the current song, playlist, mode and
 * state from DataStoreHolder's player and registers a PlayerListener. From then on that listener
 * drives the list adapter, the bar and a self-reposting progress handler, until detach removes it.
 * show slides the panel in. dismiss only slides it out, and the real Dialog dismissal runs when
 * the hide animation ends.
 */
package app.browser.nav;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garralia.lionpro.primary.AdManager;
import com.google.android.gms.ads.AdView;

import app.settings.AppSettings;
import eddy.browser.lionpro.R;
import hls.download.DataStoreHolder;
import hls.download.DownloadTask;
import hls.download.MusicPlayer;
import lion.CLActivity;
import lion.FileUtils2;
import app.util.ActionCallback;
import app.util.DialogUtils2;
import app.util.ViewFactory;
import app.util.ViewUtils;

import java.util.ArrayList;

public class MusicPlayerDialog extends Dialog {

    /**
     * Calls Dialog's own dismiss rather than the overridden one, which only starts the slide-out;
     * this is the sole place the window is actually closed.
     */
    private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            MusicPlayerDialog.super.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Root content view of the dialog. A tap that reaches the panel itself dismisses the dialog,
     * so the areas meant to stay open are made clickable to consume their taps.
     */
    private class PlayerPanel extends LinearLayout {
        private TranslateAnimation showAnimation;
        private TranslateAnimation hideAnimation;

        private LinearLayout popupLayout;
        private PopupWindow modePopup;

        private ListView songListView;
        private SongListAdapter songAdapter;
        private LinearLayout nowPlayingBar;
        private TextView songTitleView;
        private TextView progressView;
        private ImageView playPauseButton;
        private ImageView nextButton;
        private ImageView modeButton;

        /**
         * Song the player reports as current; SongItemView.bind compares its id to mark the
         * playing row.
         */
        private DownloadTask.DownloadTaskInfo currentSong;
        /**
         * Formatted duration of the current song, set in onSongChanged and appended to every
         * progress update.
         */
        private String totalTime = "00:00";

        private View.OnClickListener onPlayPauseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer player = DataStoreHolder.getPlayer();
                if(player == null) {
                    return;
                }
                player.togglePlayPause();
            }
        };

        /**
         * Message 1000 redraws "position - total" and reposts itself after 1000 ms, so a single
         * message keeps the loop alive until removeMessages(1000) is called.
         */
        private Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        PlayerPanel.this.progressView.setText(FileUtils2.formatTime(DataStoreHolder.getPlayer().getPosition()) + " - " + totalTime);
                        PlayerPanel.this.progressHandler.sendEmptyMessageDelayed(1000, 1000);
                        break;
                }
            }
        };

        /**
         * Builds the mode popup on the first tap and reuses it afterwards. It has two 50 dp rows,
         * sequential and random, separated by a 1 px line, in a 156 x 100 dp window shown under
         * modeButton and shifted 80 dp left.
         */
        private View.OnClickListener onModeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (modePopup == null) {
                    popupLayout = ViewFactory.createLinearLayout(activity, null, LinearLayout.VERTICAL, null);

                    LinearLayout layout1 = ViewFactory.createLinearLayout(activity, ViewUtils.layoutParams(-1, ViewUtils.dp(50)), LinearLayout.HORIZONTAL, onSequentialClickListener);
                    layout1.setGravity(Gravity.CENTER_VERTICAL);
                    layout1.setBackgroundDrawable(ViewUtils.createSelector(new ColorDrawable(0x00000000), new ColorDrawable(0x993D6F59)));
                    layout1.addView(ViewFactory.createImageView(MusicPlayerDialog.this.activity, ViewUtils.marginParams(-2, -2, ViewUtils.dp(8), 0, ViewUtils.dp(16), 0), MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sx), null));
                    layout1.addView(ViewFactory.createTextView(activity, ViewUtils.marginParams(-2, -2, 0, 0, 0, 0), MusicPlayerDialog.this.activity.getResources().getString(R.string.mode_shunxu), 0xFFFFFFFF, 15, null));

                    popupLayout.addView(layout1);
                    popupLayout.addView(ViewFactory.createDivider(activity, ViewUtils.layoutParams(-1, 1), 0xFF313131));

                    LinearLayout layout2 = ViewFactory.createLinearLayout(MusicPlayerDialog.this.activity, ViewUtils.layoutParams(-1, ViewUtils.dp(50)), LinearLayout.HORIZONTAL, onRandomClickListener);
                    layout2.setGravity(Gravity.CENTER_VERTICAL);
                    layout2.setBackgroundDrawable(ViewUtils.createSelector(new ColorDrawable(0x00000000), new ColorDrawable(0x993D6F59)));
                    layout2.addView(ViewFactory.createImageView(MusicPlayerDialog.this.activity, ViewUtils.marginParams(-2, -2, ViewUtils.dp(8), 0, ViewUtils.dp(16), 0), MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sj), null));
                    layout2.addView(ViewFactory.createTextView(activity, ViewUtils.marginParams(-2, -2, 0, 0, 0, 0), MusicPlayerDialog.this.activity.getResources().getString(R.string.mode_suiji), 0xFFFFFFFF, 15, null));

                    popupLayout.addView(layout2);
                    modePopup = new PopupWindow(popupLayout, ViewUtils.dp(156), ViewUtils.dp(100), true);
                    modePopup.setBackgroundDrawable(new ColorDrawable(0xFF1E1E1E));
                    modePopup.setOutsideTouchable(true);
                    modePopup.setTouchable(true);
                }

                modePopup.showAsDropDown(modeButton, -ViewUtils.dp(80), 0);
            }
        };

        /**
         * Mode 0 is paired with the sx icon here and in onAttachedToWindow, so the button image
         * keeps matching the player's mode.
         */
        private View.OnClickListener onSequentialClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(modePopup != null && modePopup.isShowing()) {
                    modePopup.dismiss();
                }
                DataStoreHolder.getPlayer().setPlayMode(0);
                modeButton.setBackgroundDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sx));
            }
        };

        /**
         * Mode 1 is paired with the sj icon, mirroring the sequential listener.
         */
        private View.OnClickListener onRandomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(modePopup != null && modePopup.isShowing()) {
                    modePopup.dismiss();
                }
                DataStoreHolder.getPlayer().setPlayMode(1);
                modeButton.setBackgroundDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sj));
            }
        };

        /**
         * Set by onStateChanged: true for states 0 and 1, false for state 2. It decides both the
         * next button's icon and whether that button stops or skips.
         */
        private boolean paused = false;

        // While paused this button stops playback, otherwise it skips to the next song
        private View.OnClickListener onNextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer player = DataStoreHolder.getPlayer();
                if(player == null) {
                    return;
                }
                if (paused) {
                    player.stop();
                } else {
                    player.playNext();
                }
            }
        };

        private MusicPlayer.PlayerListener playerListener = new MusicPlayer.PlayerListener() {
            @Override
            public void onPlaylistChanged() {
                // Takes the player's list object directly as the adapter's data and refreshes
                // every visible row.
                PlayerPanel.this.currentSong = DataStoreHolder.getPlayer().getCurrentSong();
                PlayerPanel.this.songAdapter.songs = DataStoreHolder.getPlayer().getPlaylist();
                PlayerPanel.this.songAdapter.notifyDataSetChanged();
            }

            @Override
            public void onStateChanged(int state) {
                // State 2 starts the progress loop and shows the pause and next icons. States 0
                // and 1 stop the loop and show the play and stop icons. Any other state leaves the
                // UI untouched.
                switch (state) {
                    case 2:
                        PlayerPanel.this.progressHandler.sendEmptyMessage(1000);
                        PlayerPanel.this.playPauseButton.setImageDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_pause));
                        PlayerPanel.this.nextButton.setImageDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_next));
                        PlayerPanel.this.paused = false;
                        break;
                    case 0:
                    case 1:
                        PlayerPanel.this.progressHandler.removeMessages(1000);
                        PlayerPanel.this.playPauseButton.setImageDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_play));
                        PlayerPanel.this.nextButton.setImageDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_stop));
                        PlayerPanel.this.paused = true;
                        break;

                }
            }

            @Override
            public void onSongChanged(DownloadTask.DownloadTaskInfo info) {
                // Refreshes the list first so the playing marker moves even when the bar is then
                // hidden for a null song.
                PlayerPanel.this.currentSong = DataStoreHolder.getPlayer().getCurrentSong();
                PlayerPanel.this.songAdapter.notifyDataSetChanged();

                if (info == null) {
                    PlayerPanel.this.nowPlayingBar.setVisibility(View.GONE);
                    return;
                }

                PlayerPanel.this.nowPlayingBar.setVisibility(View.VISIBLE);

                String title = info.title;
                // Falls back to the file name when the title is null or empty.
                if (title == null || title.isEmpty()) {
                    title = info.fileName;
                }
                PlayerPanel.this.songTitleView.setText(title);
                // The duration comes from the player rather than from info.
                PlayerPanel.this.totalTime = FileUtils2.formatTime(DataStoreHolder.getPlayer().getDuration());
                PlayerPanel.this.progressView.setText("00:00 - " + PlayerPanel.this.totalTime);
                // Pending ticks are removed before one is sent, so a song change while playing
                // restarts the loop instead of running two loops.
                PlayerPanel.this.progressHandler.removeMessages(1000);
                PlayerPanel.this.progressHandler.sendEmptyMessage(1000);
            }
        };

        /**
         * Children are added top to bottom: an optional top ad, the header with the title and mode
         * button, a divider, the list over its empty image, a divider, the now-playing bar, a
         * divider, a down-arrow strip, and an optional bottom ad.
         */
        public PlayerPanel(Context context) {
            super(context);
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicPlayerDialog.this.dismiss();
                }
            });
            setMotionEventSplittingEnabled(false);
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setBackgroundColor(context.getResources().getColor(R.color.bg_main));

            // adsPos 0 places the banner at the top and 1 at the bottom. Either way, it appears
            // only when posMusicState is non-zero and the run count has reached it. For example,
            // with posMusicState 3, run count 2 shows no ad and run count 3 shows one.
            int adsPos =  AppSettings.getInstance().getMusicAdsPos();
            if(adsPos == 0) {
                int count = AppSettings.getInstance().getRunCount();
                if (AppSettings.getInstance().getPosMusicState() != 0 && count >= AppSettings.getInstance().getPosMusicState()) {
                    AdView adView = AdManager.getBanner(activity, ViewUtils.linearParams(-1, -2), null);
                    if (adView != null) {
                        this.addView(adView);
                    }
                    this.addView(ViewFactory.createGradientView(activity, new AbsListView.LayoutParams(-1, ViewUtils.dp(4)), new int[]{0xFF255779, 0xFF3E7492, 0xFFA6C0CD}));
                }
            }

            FrameLayout menu = new FrameLayout(context);
            // Clickable so taps on the header are consumed here and do not trigger the panel's
            // dismiss listener.
            menu.setClickable(true);
            menu.setLayoutParams(ViewUtils.linearParams(-1, -2));
            menu.setPadding(0, ViewUtils.dp(4), 0, 0);
            this.addView(menu);

            menu.addView(ViewFactory.createTextView(activity, ViewUtils.frameParamsWithMargins(-2, -2, Gravity.CENTER, 0,ViewUtils.dp(8), 0,ViewUtils.dp(8)), MusicPlayerDialog.this.activity.getResources().getString(R.string.music_player_list), 0xffaaaaaa, 18, null));

            this.addView(ViewFactory.createDivider(context, ViewUtils.linearParams(-1, 1), 0xFF313131));

            modeButton = ViewFactory.createImageView(MusicPlayerDialog.this.activity,
                    ViewUtils.frameParamsWithMargins(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, ViewUtils.dp(16), 0),
                    null,
                    onModeClickListener);
            menu.addView(modeButton);

            FrameLayout listContainer = new FrameLayout(context);
            listContainer.setLayoutParams(ViewUtils.weightParams(-1, -2, 1));
            // Clickable for the same reason as menu, so taps on the list area do not close the
            // dialog.
            listContainer.setClickable(true);
            this.addView(listContainer);

            ImageView noData = new ImageView(context);
            noData.setLayoutParams(ViewUtils.frameParams(
                    -2, -2, Gravity.CENTER));
            noData.setBackgroundResource(R.mipmap.no_data);
            listContainer.addView(noData);

            songListView = new ListView(context);
            songListView.setLayoutParams(ViewUtils.weightParams(-1, -2, 1));
            songListView.setCacheColorHint(0);
            songListView.setDivider(new ColorDrawable(0xFF313131));
            songListView.setDividerHeight(1);
            songListView.setSelector(new ColorDrawable());
            songListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // noData is shown whenever the adapter count is 0, including when songs is still null.
            songListView.setEmptyView(noData);
            songAdapter = new SongListAdapter();
            songListView.setAdapter(songAdapter);
            listContainer.addView(songListView);

            this.addView(ViewFactory.createDivider(context, ViewUtils.linearParams(-1, 1), 0xFF313131));

            nowPlayingBar = ViewFactory.createLinearLayout(activity, ViewUtils.layoutParams(-1, -2),  LinearLayout.HORIZONTAL, null);
            nowPlayingBar.setBackgroundColor(0xFF15181B);
            nowPlayingBar.setGravity(Gravity.CENTER_VERTICAL);
            this.addView(nowPlayingBar);

            LinearLayout songInfoContainer = ViewFactory.createLinearLayout(activity, ViewUtils.weightParamsWithMargins(-2, -2, 1, ViewUtils.dp(12), ViewUtils.dp(8), ViewUtils.dp(8), ViewUtils.dp(8)), LinearLayout.VERTICAL, null);
            nowPlayingBar.addView(songInfoContainer);
            songTitleView = ViewFactory.createTextView(activity, ViewUtils.linearParams(-1, -2), "", 0xFFA1A1A1, 14, null);
            songTitleView.setSingleLine();
            songTitleView.setEllipsize(TextUtils.TruncateAt.END);
            progressView = ViewFactory.createTextView(activity, ViewUtils.linearParams(-1, -2), "", 0xFFA1A1A1, 12, null);
            songInfoContainer.addView(songTitleView);
            songInfoContainer.addView(progressView);

            playPauseButton = ViewFactory.createImageView(MusicPlayerDialog.this.activity,
                    ViewUtils.marginParams(-2, -2, ViewUtils.dp(16), 0, ViewUtils.dp(16), 0),
                    null,
                    onPlayPauseClickListener);
            nowPlayingBar.addView(playPauseButton);

            // Starts with the next icon. onStateChanged swaps it for the stop icon while the
            // player is in state 0 or 1.
            nextButton = ViewFactory.createImageView(MusicPlayerDialog.this.activity,
                    ViewUtils.marginParams(-2, -2, 0, 0, ViewUtils.dp(22), 0),
                    MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_next),
                    onNextClickListener);
            nowPlayingBar.addView(nextButton);
            this.addView(ViewFactory.createDivider(context, ViewUtils.linearParams(-1, 1), 0xFF313131));
            FrameLayout menu2 = new FrameLayout(context);
            menu2.setLayoutParams(ViewUtils.layoutParams(-2, ViewUtils.dp(40)));

            ImageView downImage = ViewFactory.createImageView(MusicPlayerDialog.this.activity,
                    ViewUtils.frameParams(-2, -2, Gravity.CENTER),
                    context.getResources().getDrawable(R.mipmap.down_arrow),
                    null);
            menu2.addView(downImage);
            this.addView(menu2);

            // Slides from one panel height below its place up to rest in 200 ms; hideAnimation is
            // the reverse, and its end closes the dialog.
            showAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            showAnimation.setDuration(200);

            hideAnimation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1);
            hideAnimation.setDuration(200);
            hideAnimation.setAnimationListener(hideAnimationListener);

            if(adsPos == 1) {
                int count = AppSettings.getInstance().getRunCount();
                if(AppSettings.getInstance().getPosMusicState() != 0 && count >= AppSettings.getInstance().getPosMusicState()) {
                    LinearLayout adsRoot = new LinearLayout(MusicPlayerDialog.this.activity);
                    adsRoot.setOrientation(LinearLayout.VERTICAL);
                    adsRoot.setLayoutParams(ViewUtils.linearParams(-1, -2));
                    this.addView(adsRoot);
                    int type = AppSettings.getInstance().getBannerType2();
                    AdManager.addBannerToGroup(activity, adsRoot, adsPos,
                            type, null);
                }
            }
        }

        private void slideOut() {
            this.startAnimation(hideAnimation);
        }

        private void slideIn() {
            this.startAnimation(showAnimation);
        }

        /**
         * Registers the listener, then replays the current state and song through it. This makes
         * icons, the progress loop and the bar reflect playback that began before the panel was
         * shown.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            currentSong = DataStoreHolder.getPlayer().getCurrentSong();
            songAdapter.songs = DataStoreHolder.getPlayer().getPlaylist();
            songAdapter.notifyDataSetChanged();

            MusicPlayer.addListener(playerListener);
            if(DataStoreHolder.getPlayer().getPlayMode() == 0) {
                modeButton.setBackgroundDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sx));
            }
            else {
                modeButton.setBackgroundDrawable(MusicPlayerDialog.this.activity.getResources().getDrawable(R.mipmap.icon_music_sj));
            }
           playerListener.onStateChanged(DataStoreHolder.getPlayer().getState());
           playerListener.onSongChanged(DataStoreHolder.getPlayer().getCurrentSong());


            ArrayList<DownloadTask.DownloadTaskInfo> songs = songAdapter.songs;
            // The tip is skipped for an empty playlist or once the type_play_list flag is set.
            // That flag is written only from the tip dialog's callback, so the tip stays eligible
            // on each attach until the callback runs.
            if (songs == null || songs.size() == 0 || AppSettings.getInstance().getFlag("type_play_list")) {
                return;
            }

            // Show the play list tip once, after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout dialogLayout = new LinearLayout(activity);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setGravity(Gravity.RIGHT);
                    // The eight radii are the x/y pairs of the four corners, all 32 px, giving a
                    // rounded green bubble.
                    RoundRectShape rrs = new RoundRectShape(new float[]{32, 32, 32, 32, 32, 32, 32, 32}, null, null);
                    ShapeDrawable bkg = new ShapeDrawable(rrs);
                    bkg.getPaint().setColor(0xff378d39);
                    bkg.getPaint().setStyle(Paint.Style.FILL);
                    bkg.setPadding(ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12), ViewUtils.dp(12));
                    TextView label = ViewFactory.createTextView(activity, ViewUtils.linearParams(-2, -2), activity.getResources().getString(R.string.tip_check_music), 0xffffffff, 14, null);
                    label.setBackgroundDrawable(bkg);
                    dialogLayout.addView(label);

                    Dialog dialog = DialogUtils2.create(dialogLayout, ViewUtils.frameParams(-2, -2, Gravity.CENTER), new ActionCallback() {
                        @Override
                        public void onAction() {
                            AppSettings.getInstance().setFlag("type_play_list", true);
                        }
                    });
                    dialog.show();
                }
            }, 500);
        }

        /**
         * Mirrors onAttachedToWindow: it unregisters the listener, stops the progress loop and
         * clears edit mode, so remove buttons start hidden next time.
         */
        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            MusicPlayer.removeListener(playerListener);
            progressHandler.removeMessages(1000);
            MusicPlayerDialog.this.editMode = false;
            ViewUtils.log("on detached window");
        }
    }

    /**
     * songs is the player's list reference, assigned directly by the listener and on attach.
     * getItem and getItemId return null and 0; getView reads the song straight from the list.
     */
    private class SongListAdapter extends BaseAdapter {
        public ArrayList<DownloadTask.DownloadTaskInfo> songs;

        @Override
        public int getCount() {
            return songs == null ? 0 : songs.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row this adapter creates is a SongItemView, so a recycled convertView can be
            // cast back and rebound.
            View view = convertView;
            if(view == null) {
                view = new SongItemView(activity);
            }
            ((SongItemView)view).bind(songs.get(position));
            return view;
        }
    }

    /**
     * A single playlist row. A click plays its song, a long press toggles edit mode, and a red
     * remove button overlays the right edge.
     */
    private class SongItemView extends FrameLayout {
        private DownloadTask.DownloadTaskInfo song;
        private ImageView icon;
        private TextView titleView;
        private TextView formatView;
        private TextView durationView;
        private TextView pathView;
        private Button removeButton;

        public SongItemView(Context context) {
            super(context);
            this.setBackgroundDrawable(ViewUtils.createSelector(new ColorDrawable(0x00000000), new ColorDrawable(0x993D6F59)));
            this.setClickable(true);
            this.setLongClickable(true);
            this.setOnClickListener(onSongClickListener);
            // The long-press listener is shared with the remove button, so holding either one
            // toggles edit mode.
            this.setOnLongClickListener(onItemLongClickListener);

            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setLayoutParams(ViewUtils.frameParams(-1, -1, Gravity.FILL));
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.setGravity(Gravity.CENTER_VERTICAL);
            this.addView(mainLayout);

            icon = ViewFactory.createImageView(activity, ViewUtils.marginParams(ViewUtils.dp(30), ViewUtils.dp(26), ViewUtils.dp(8), 0, ViewUtils.dp(8), 0), null, null);
            mainLayout.addView(icon);

            LinearLayout subLayout = ViewFactory.createLinearLayout(activity, ViewUtils.weightParamsWithMargins(-2, -2, 1, 0, ViewUtils.dp(6), 0, ViewUtils.dp(6)), LinearLayout.VERTICAL, null);
            mainLayout.addView(subLayout);

            titleView = ViewFactory.createTextView(activity, ViewUtils.defaultParams(), "", 0xffffffff, 15, null);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            subLayout.addView(titleView);

            LinearLayout subLayout2 = ViewFactory.createLinearLayout(activity, ViewUtils.marginParams(-1, -2, 0, ViewUtils.dp(4), ViewUtils.dp(8), 0), LinearLayout.HORIZONTAL, null);
            subLayout.addView(subLayout2);

            formatView = ViewFactory.createTextView(activity, ViewUtils.layoutParams(ViewUtils.dp(60), -2), "", 0xffffffff, 14, null);
            subLayout2.addView(formatView);

            durationView = ViewFactory.createTextView(activity, ViewUtils.weightParams(-2, -2, 1), "", 0xffffffff, 14, null);
            subLayout2.addView(durationView);
            pathView = ViewFactory.createTextView(activity, ViewUtils.linearParams(-2, -2), "", 0xffffffff, 14, null);
            subLayout2.addView(pathView);


            // Fills the row height at the right edge on top of mainLayout; bind hides it unless
            // edit mode is on.
            removeButton = new Button(context);
            removeButton.setLayoutParams(ViewUtils.frameParamsWithMargins(-2, -1,Gravity.RIGHT, 0, ViewUtils.dp(2), 0, ViewUtils.dp(2)));
            removeButton.setPadding(ViewUtils.dp(8), 0, ViewUtils.dp(8), 0);
            removeButton.setGravity(Gravity.CENTER);
            removeButton.setText(activity.getResources().getString(R.string.remove));
            removeButton.setTextColor(0xffffffff);
            removeButton.setBackgroundColor(0xffff0000);
            removeButton.setTextSize(13);
            removeButton.setLongClickable(true);
            removeButton.setOnLongClickListener(onItemLongClickListener);
            removeButton.setOnClickListener(onRemoveClickListener);
            this.addView(removeButton);
        }

        /**
         * Resets every field because rows are recycled. The icon is cleared first so a reused row
         * does not keep a stale playing marker.
         */
        public void bind(DownloadTask.DownloadTaskInfo song) {
            this.song = song;
            icon.setImageDrawable(null);
            if(panel.currentSong != null && panel.currentSong.id.equals(song.id)) {
                icon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_music_playing));
            }
            // Unlike the bar, this falls back to the file name only when the title is null, not
            // when it is empty.
            titleView.setText(song.title == null ? song.fileName : song.title);
            // Format codes (subType) 3001 to 3005 map to format labels, and any other code shows "???".
            if(song.subType == 3001) {
                formatView.setText("MP3");
            }
            else if(song.subType == 3003) {
                formatView.setText("OGG");
            }
            else if(song.subType == 3005) {
                formatView.setText("FLAC");
            }
            else if(song.subType == 3004) {
                formatView.setText("WAV");
            }
            else if(song.subType == 3002) {
                formatView.setText("M4A");
            }
            else  {
                formatView.setText("???");
            }
            // durationView shows the formatted file size, not a play time.
            durationView.setText(FileUtils2.formatSize(song.size));
            pathView.setText(song.path);

            removeButton.setVisibility(View.GONE);
            // The tag links the button back to its row, which is how onRemoveClickListener finds
            // the song.
            removeButton.setTag(this);
            // editMode is shared by the whole dialog, so after a long press and
            // notifyDataSetChanged every visible row shows its button.
            if(editMode) {
                removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rows are the only views given this listener; the type check guards the cast that reads the
     * row's bound song.
     */
    private View.OnClickListener onSongClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v instanceof SongItemView) {
                SongItemView siv = (SongItemView) v;
                DataStoreHolder.getPlayer().play(siv.song);
            }
        }
    };

    /**
     * Asks the player to remove the row's song. This listener does not refresh the adapter itself,
     * so the list changes only when a listener callback or a long press refreshes it.
     */
    private View.OnClickListener onRemoveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getTag() instanceof  SongItemView) {
                SongItemView songView = (SongItemView) v.getTag();
                DataStoreHolder.getPlayer().remove(songView.song);
            }
        }
    };

    private boolean editMode = false;
    /**
     * Flips edit mode and rebinds visible rows. Returning true consumes the long press, so no
     * click follows it.
     */
    private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            MusicPlayerDialog.this.editMode = !MusicPlayerDialog.this.editMode;
            panel.songAdapter.notifyDataSetChanged();
            return true;
        }
    };

    private CLActivity activity;
    private PlayerPanel panel;
    /**
     * Set while the 200 ms slide-out runs so repeated dismiss calls do not restart it; show clears
     * it.
     */
    private boolean dismissing = false;
    /**
     * Builds the panel immediately, so the view tree is created once per dialog and reused across
     * shows. The translucent no-title theme lets the panel fill the screen.
     */
    public MusicPlayerDialog(CLActivity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        panel = new PlayerPanel(this.activity);
    }

    @Override
    public void dismiss() {
        if(dismissing)
            return;

        dismissing = true;
        panel.slideOut();
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    /**
     * Pads the top by the status bar height so the header is not drawn under it, then installs the
     * panel as the content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int statusBarHeight = ViewUtils.getStatusBarHeight(getWindow());
        panel.setPadding(0,statusBarHeight,0,0);
        setContentView(panel);
    }

    /**
     * super.show runs first so the window exists and onCreate has installed the panel before the
     * slide-in starts. Clearing dismissing lets a reshown dialog be closed again.
     */
    @Override
    public void show() {
        super.show();
        dismissing = false;
        panel.slideIn();
    }
}
