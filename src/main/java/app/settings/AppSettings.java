/*
 * Keeps the app's user and ad settings in one private SharedPreferences file, "clsetting", and
 * reads or writes it on every call through typed getters and setters. init() creates one instance
 * from the first context it gets, and getInstance() returns that instance. Some defaults depend on
 * AdManager state: the region code picks the home page and the search site, and the data folder
 * name builds both export paths. A static list of ListItem entries sits next to the preferences
 * and lives only in memory.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.garralia.lionpro.primary.AdManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class AppSettings {

    /**
     * Set only by init(); getInstance() returns null until then, so init() must run first.
     */
    private static AppSettings instance;

    /**
     * Context from the first init() call; every preference read and write goes through it.
     */
    private Context context;

    /**
     * Title, url and path triple held in the in-memory entries list; Serializable so instances can
     * be serialized.
     */
    public static class ListItem implements Serializable {
        String title;
        String url;
        String path;

        public ListItem(String title, String url, String path) {
            this.title = title;
            this.url = url;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Static and shared by every caller. addEntry() works even before init(), and nothing here
     * writes the list to preferences, so it empties when the process ends.
     */
    public static ArrayList<ListItem> entries = new ArrayList<ListItem>();


    private AppSettings(Context context) {
        this.context = context;
    }

    /**
     * Looks the file up on each call instead of keeping a field; Android caches the
     * SharedPreferences object per name, so repeated lookups return the same object.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("clsetting", Context.MODE_PRIVATE);
    }


    /**
     * Only the first call creates the instance; later calls with another context are ignored, so
     * that first context is kept for the life of the process.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
    }

    public static AppSettings getInstance() {
        return instance;
    }


    /**
     * Appends without a duplicate check, so the same triple added twice appears twice.
     */
    public static void addEntry(String title, String url, String path) {
        entries.add(new ListItem(title, url, path));
    }


    /**
     * Reads m3u8_merge_mode_tip, a different key from the m3u8_merge_mod key behind
     * isM3u8MergeMod(), so the tip and the mode are stored apart.
     */
    public boolean isM3u8MergeTip() {
        return getPreferences().getBoolean("m3u8_merge_mode_tip", false);
    }

    public void setFrequencyShow(int frequencyShow) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        getPreferences().edit().putInt("frequency_show", frequencyShow).apply();
    }

    /**
     * Region code 1 picks one built-in home page and any other code picks the other; this default
     * is used only while main_page is unset.
     */
    public String getMainPage() {
        String url;
        if (AdManager.regionCode == 1)
            url = "https://www.baidu.com";
        else
            url = "https://www.google.com";
        // Runs on every call and stores the region default, not the saved page. With region 1 and
        // a saved page X, this returns X while homeUrl holds the region-1 default.
        AdManager.homeUrl = url;
        return getPreferences().getString("main_page", url);
    }

    public void setFullscreen(boolean fullscreen) {
        getPreferences().edit().putBoolean("fullscreen", fullscreen).apply();
    }

    public int getMusicAdsPos() {
        return getPreferences().getInt("music_ads_pos", 1);
    }

    public void setHorizontal(boolean horizontal) {
        getPreferences().edit().putBoolean("horizontal", horizontal).apply();
    }

    /**
     * Default is the data folder under external storage, rebuilt from AdManager.dataFolderName on
     * each call. getExportDir() uses the same default under its own key.
     */
    public String getNewExportDir() {
        String newExportDir = new File(Environment.getExternalStorageDirectory(), AdManager.dataFolderName).getAbsolutePath();
        return getPreferences().getString("new_export_dir", newExportDir);
    }

    public void setM3u8MergeMod(boolean b) {
        getPreferences().edit().putBoolean("m3u8_merge_mod", b).apply();
    }

    public boolean isNightMode() {
        return getPreferences().getBoolean("night_mode", false);
    }

    public void setM3u8MergeTip(boolean b) {
        getPreferences().edit().putBoolean("m3u8_merge_mode_tip", b).apply();
    }

    public int getNineAdsPos() {
        return getPreferences().getInt("nine_ads_pos", 0);
    }

    /**
     * Null is stored as an empty string. After that, getMainPage() returns "" instead of the
     * region default, because the key now exists.
     */
    public void setMainPage(String url) {
        getPreferences().edit().putString("main_page", url == null ? "" : url).apply();
    }

    public boolean isOnlyWifi() {
        return getPreferences().getBoolean("only_wifi", false);
    }

    public void setMusicAdsPos(int position) {
        getPreferences().edit().putInt("music_ads_pos", position).apply();
    }

    public int getOpenAdCount() {
        return getPreferences().getInt("open_ad_count", 100);
    }

    /**
     * Null or empty input is ignored, so the old value or the default path stays.
     */
    public void setNewExportDir(String newExportDir) {
        if (newExportDir == null || newExportDir.isEmpty()) {
            return;
        }
        getPreferences().edit().putString("new_export_dir", newExportDir).apply();
    }

    /**
     * Defaults to true while unset, as isDownloadPathMode() does; most other flags here default to
     * false.
     */
    public boolean isOutlineSwitchAd() {
        return getPreferences().getBoolean("outline_switch_ad", true);
    }

    public void setNightMode(boolean nightMode) {
        getPreferences().edit().putBoolean("night_mode", nightMode).apply();
    }

    public int getPosMusicState() {
        return getPreferences().getInt("pos_music_state", 0);
    }

    public void setNineAdsPos(int position) {
        getPreferences().edit().putInt("nine_ads_pos", position).apply();
    }

    public int getPosPicState() {
        return getPreferences().getInt("pos_pic_state", 0);
    }

    public void setOnlyWifi(boolean wifi) {
        getPreferences().edit().putBoolean("only_wifi", wifi).apply();
    }

    public int getPosStorageState() {
        return getPreferences().getInt("pos_storage_state", 0);
    }

    public void setOpenAdCount(int adOpen) {
        getPreferences().edit().putInt("open_ad_count", adOpen).apply();
    }

    public int getPosVideoState() {
        return getPreferences().getInt("pos_video_state", 0);
    }

    public void setOutlineSwitchAd(boolean ads) {
        getPreferences().edit().putBoolean("outline_switch_ad", ads).apply();
    }

    public int getPosWebState() {
        return getPreferences().getInt("pos_web_state", 0);
    }

    public void setPosMusicState(int position) {
        getPreferences().edit().putInt("pos_music_state", position).apply();
    }

    public int getReadpoint() {
        return getPreferences().getInt("readpoint", 0);
    }

    public void setPosPicState(int position) {
        getPreferences().edit().putInt("pos_pic_state", position).apply();
    }

    /**
     * Uses the same region rule as getMainPage(): code 1 defaults to 102 and any other code to
     * 101. A saved value takes precedence over either default.
     */
    public int getSearcher() {
        int searcher;
        if (AdManager.regionCode == 1)
            searcher = 102;
        else
            searcher = 101;
        return getPreferences().getInt("searcher", searcher);
    }

    public void setPosSettingsState(int position) {
        getPreferences().edit().putInt("pos_settings_state", position).apply();
    }

    /**
     * Stored with putLong and defaults to 1000; reading this key through getInt would throw
     * ClassCastException.
     */
    public long getServerRunTime() {
        return getPreferences().getLong("server_run_time", 1000);
    }

    public void setPosStorageState(int position) {
        getPreferences().edit().putInt("pos_storage_state", position).apply();
    }

    public void setPosVideoState(int position) {
        getPreferences().edit().putInt("pos_video_state", position).apply();
    }

    public boolean isSubscription() {
        return getPreferences().getBoolean("subscription", false);
    }

    public void setPosWebState(int position) {
        getPreferences().edit().putInt("pos_web_state", position).apply();
    }

    /**
     * Defaults to 4; setThreadNumber() stores any int with no range check, zero and negative
     * values included.
     */
    public int getThreadNumber() {
        return getPreferences().getInt("thread_number", 4);
    }

    public void setReadpoint(int readpoint) {
        getPreferences().edit().putInt("readpoint", readpoint).apply();
    }

    /**
     * Reads any boolean key by name from the same file. A flag named like a fixed key, such as
     * night_mode, shares its value with isNightMode(). Unset flags read false.
     */
    public boolean getFlag(String flagName) {
        return getPreferences().getBoolean(flagName, false);
    }

    /**
     * Accepts only 101 and 102; any other code is dropped without notice, and the previous value
     * or the region default stays.
     */
    public void setSearcher(int searchSite) {
        if (searchSite != 101 && searchSite != 102) {
            return;
        }
        getPreferences().edit().putInt("searcher", searchSite).apply();
    }

    public int getTipCount() {
        return getPreferences().getInt("tip_count", 0);
    }

    public void setServerRunTime(long serverRunTime) {
        getPreferences().edit().putLong("server_run_time", serverRunTime).apply();
    }

    public int getTipUpdate() {
        return getPreferences().getInt("tip_update", 0);
    }

    public void setSubscription(boolean subscribed) {
        getPreferences().edit().putBoolean("subscription", subscribed).apply();
    }

    public int getUpdate() {
        return getPreferences().getInt("update", 0);
    }

    public void setThreadNumber(int threadNumber) {
        getPreferences().edit().putInt("thread_number", threadNumber).apply();
    }

    /**
     * Defaults to 50 under update_count, a separate key from the update key read by getUpdate().
     */
    public int getUpdateCount() {
        return getPreferences().getInt("update_count", 50);
    }

    /**
     * Null or empty names are ignored. Any other key can be written, including the keys the fixed
     * setters use.
     */
    public void setFlag(String flagName, boolean value) {
        if (flagName == null || flagName.isEmpty()) {
            return;
        }
        getPreferences().edit().putBoolean(flagName, value).apply();
    }

    public String getUpdatePackageName() {
        return getPreferences().getString("update_packagename", "");
    }

    public void setTipCount(int value) {
        getPreferences().edit().putInt("tip_count", value).apply();
    }

    public int getVideoAdsPos() {
        return getPreferences().getInt("video_ads_pos", 0);
    }

    public void setTipUpdate(int updating) {
        getPreferences().edit().putInt("tip_update", updating).apply();
    }

    public boolean isYoutubePlayClose() {
        return getPreferences().getBoolean("youtube_play_close", false);
    }

    public void setUpdate(int updateCount) {
        getPreferences().edit().putInt("update", updateCount).apply();
    }

    /**
     * Returns the static list itself, not a copy. Changes a caller makes show up in later reads,
     * and entries from addEntry() show up to earlier holders.
     */
    public ArrayList<ListItem> getEntries() {
        return entries;
    }

    /**
     * Defaults to 100, the same default as getOpenAdCount().
     */
    public int getYoutubePlayInCount() {
        return getPreferences().getInt("youtube_play_in_count", 100);
    }

    public void setUpdateCount(int updateNo) {
        getPreferences().edit().putInt("update_count", updateNo).apply();
    }

    public int getUserAgent() {
        return getPreferences().getInt("user_agent", 101);
    }

    /**
     * Android's putString treats null as removing the key, so a null name makes
     * getUpdatePackageName() return "" again.
     */
    public void setUpdatePackageName(String updatePackageName) {
        getPreferences().edit().putString("update_packagename", updatePackageName).apply();
    }

    /**
     * Returns a built-in default string until admob_app_id is saved.
     */
    public String getAdmobAppId() {
        return getPreferences().getString("admob_app_id", "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * Accepts only 101, 102 and 103; other values leave the stored one as it is. The getter
     * defaults to 101.
     */
    public void setUserAgent(int userAgent) {
        if (userAgent != 101 && userAgent != 102 && userAgent != 103) {
            return;
        }
        getPreferences().edit().putInt("user_agent", userAgent).apply();
    }

    public void setVideoAdsPos(int position) {
        getPreferences().edit().putInt("video_ads_pos", position).apply();
    }

    public int getAdsPos() {
        return getPreferences().getInt("ads_pos", 1);
    }

    /**
     * Stores the value with no check; a null removes the key, and the getter then returns its
     * built-in default.
     */
    public void setAdmobAppId(String appKey) {
        getPreferences().edit().putString("admob_app_id", appKey).apply();
    }

    public void setVideoBannerType(int type) {
        getPreferences().edit().putInt("video_banner_type", type).apply();
    }

    public int getRunCount() {
        return getPreferences().getInt("run_count", 0);
    }

    public void setAdsPos(int position) {
        getPreferences().edit().putInt("ads_pos", position).apply();
    }

    public void setYoutubePlayClose(boolean isYoutubePlayClose) {
        getPreferences().edit().putBoolean("youtube_play_close", isYoutubePlayClose).apply();
    }

    public long getRunTime() {
        return getPreferences().getLong("run_time", 0);
    }

    public void setInterstitialId(String adInterstitialId) {
        getPreferences().edit().putString("interstitial_id", adInterstitialId).apply();
    }

    public void setYoutubePlayInCount(int youtubePlayInCount) {
        getPreferences().edit().putInt("youtube_play_in_count", youtubePlayInCount).apply();
    }

    public int getBannerType2() {
        return getPreferences().getInt("banner_type2", 2);
    }

    public void setRunCount(int runTimeCount) {
        getPreferences().edit().putInt("run_count", runTimeCount).apply();
    }

    public String getBannerId() {
        return getPreferences().getString("banner_id", "ca-app-pub-0000000000000000/0000000000");
    }

    public void setRunTime(long runTime) {
        getPreferences().edit().putLong("run_time", runTime).apply();
    }

    /**
     * banner_type defaults to 7 and banner_type2 defaults to 2; they are separate keys with
     * separate setters.
     */
    public int getBannerType() {
        return getPreferences().getInt("banner_type", 7);
    }

    public void setBannerType2(int type) {
        getPreferences().edit().putInt("banner_type2", type).apply();
    }

    public int getClickRedpoint() {
        return getPreferences().getInt("click_redpoint", 0);
    }

    public void setBannerId(String adId) {
        getPreferences().edit().putString("banner_id", adId).apply();
    }

    public boolean isFirstDownload() {
        return getPreferences().getBoolean("first_download", false);
    }

    public void setBannerType(int type) {
        getPreferences().edit().putInt("banner_type", type).apply();
    }

    public boolean isDownloadPathMode() {
        return getPreferences().getBoolean("download_path_mode", true);
    }

    public void setClickRedpoint(int clickRedpoint) {
        getPreferences().edit().putInt("click_redpoint", clickRedpoint).apply();
    }

    public boolean isDownloadPathModeTip() {
        return getPreferences().getBoolean("download_path_mode_tip", false);
    }

    public void setCloseOtherAdsCount(int closeOtherAdsCount) {
        getPreferences().edit().putInt("close_other_ads_count", closeOtherAdsCount).apply();
    }

    public boolean isEvaluate() {
        return getPreferences().getBoolean("evaluate", false);
    }

    public void setFirstDownload(boolean isFirst) {
        getPreferences().edit().putBoolean("first_download", isFirst).apply();
    }

    /**
     * Same default path as getNewExportDir() but kept under export_dir, so the two keys can hold
     * different paths.
     */
    public String getExportDir() {
        String exportDir = new File(Environment.getExternalStorageDirectory(), AdManager.dataFolderName).getAbsolutePath();
        return getPreferences().getString("export_dir", exportDir);
    }

    public void setDownloadEnable(boolean downloadEnable) {
        getPreferences().edit().putBoolean("download_enable", downloadEnable).apply();
    }

    /**
     * Returns -1 until filter_max_size is saved, while filter_mini_size defaults to 0.
     */
    public long getFilterMaxSize() {
        return getPreferences().getLong("filter_max_size", -1);
    }

    public void setDownloadPathMode(boolean downloadPathMode) {
        getPreferences().edit().putBoolean("download_path_mode", downloadPathMode).apply();
    }

    public long getFilterMiniSize() {
        return getPreferences().getLong("filter_mini_size", 0);
    }

    public void setDownloadPathModeTip(boolean downloadPathModeTip) {
        getPreferences().edit().putBoolean("download_path_mode_tip", downloadPathModeTip).apply();
    }

    public boolean isFilterSwitch() {
        return getPreferences().getBoolean("filter_switch", false);
    }

    public void setEvaluate(boolean isEvaluate) {
        getPreferences().edit().putBoolean("evaluate", isEvaluate).apply();
    }

    public boolean isFreeComplete() {
        return getPreferences().getBoolean("free_complete", false);
    }

    /**
     * Null or empty paths are ignored, as in setNewExportDir().
     */
    public void setExportDir(String exportDir) {
        if (exportDir == null || exportDir.isEmpty()) {
            return;
        }
        getPreferences().edit().putString("export_dir", exportDir).apply();
    }

    public int getFreeNumber() {
        return getPreferences().getInt("free_number", 3);
    }

    public void setFilterMaxSize(long size) {
        getPreferences().edit().putLong("filter_max_size", size).apply();
    }

    /**
     * Defaults to 28 while frequency_show is unset; setFrequencyShow() stores any int with no
     * range check.
     */
    public int getFrequencyShow() {
        return getPreferences().getInt("frequency_show", 28);
    }

    public void setFilterMiniSize(long size) {
        getPreferences().edit().putLong("filter_mini_size", size).apply();
    }

    public boolean isFullscreen() {
        return getPreferences().getBoolean("fullscreen", false);
    }

    public void setFilterSwitch(boolean enable) {
        getPreferences().edit().putBoolean("filter_switch", enable).apply();
    }

    public boolean isHorizontal() {
        return getPreferences().getBoolean("horizontal", false);
    }

    public void setFreeComplete(boolean freeComplete) {
        getPreferences().edit().putBoolean("free_complete", freeComplete).apply();
    }

    public boolean isM3u8MergeMod() {
        return getPreferences().getBoolean("m3u8_merge_mod", false);
    }

    public void setFreeNumber(int number) {
        getPreferences().edit().putInt("free_number", number).apply();
    }

    /**
     * The more-apps row shows only when this is on. Nothing in the app writes the key, so it
     * stays off unless a config source sets it.
     */
    public boolean isMoreAppsEnabled() {
        return getPreferences().getBoolean("more_apps_enabled", false);
    }

    /**
     * The run count must exceed this before the more-apps row shows.
     */
    public int getMoreAppsLaunchThreshold() {
        // Defaults to 0 while the key is unset.
        return getPreferences().getInt("more_apps_launch_count", 0);
    }

    /**
     * The app names no config source (no server, no asset) to check against, so the stored ad
     * and update keys keep their values or defaults.
     */
    public void checkConfig() {
    }
}
