/*
 * Plays downloaded music through one MediaPlayer at a time. refresh() fills the playlist from the
 * store's results, play() releases any previous player and prepares the new one synchronously, and
 * each completion calls playNext(). The state field is nonzero only while mediaPlayer is set,
 * which guards the position and duration getters. Listeners are static and shared by all
 * instances; each notification loops over a copy so a callback can add or remove listeners.
 */
package hls.download;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Random;

import app.settings.ScanResult;
import hls.download.DownloadTask.DownloadTaskInfo;

/**
 * Plays the downloaded music. State: 0 stopped, 1 paused, 2 playing. Play mode: 0 in order,
 * 1 random. A finished song is followed by the next one.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {

    public interface PlayerListener {
        void onPlaylistChanged();

        void onStateChanged(int state);

        void onSongChanged(DownloadTaskInfo song);
    }

    /**
     * Shared by every MusicPlayer instance.
     */
    private static final ArrayList<PlayerListener> listeners = new ArrayList<>();

    public static void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    private final ArrayList<DownloadTaskInfo> playlist = new ArrayList<>();
    private final Random random = new Random();
    private DownloadTaskInfo currentSong;
    private MediaPlayer mediaPlayer;
    private int state = 0;
    private int playMode = 0;

    /** Fills the playlist again with the store's music. */
    public void refresh() {
        playlist.clear();
        for (ScanResult r : DataStoreHolder.get().getResults()) {
            // Only results with taskId 2 add their items to the playlist.
            if (r.taskId == 2) playlist.addAll(r.items);
        }
        for (PlayerListener l : new ArrayList<>(listeners)) l.onPlaylistChanged();
    }

    public void play(DownloadTaskInfo song) {
        release();
        // DownloadTaskInfo does not override equals, so this compares by identity.
        if (!playlist.contains(song)) {
            playlist.add(song);
            for (PlayerListener l : new ArrayList<>(listeners)) l.onPlaylistChanged();
        }
        currentSong = song;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(song.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            state = 2;
        } catch (Exception e) {
            release();
            currentSong = null;
        }
        for (PlayerListener l : new ArrayList<>(listeners)) l.onSongChanged(currentSong);
        setState(state);
    }

    public void togglePlayPause() {
        if (state == 2) {
            mediaPlayer.pause();
            setState(1);
        } else if (state == 1) {
            mediaPlayer.start();
            setState(2);
        } else if (!playlist.isEmpty()) {
            play(currentSong != null ? currentSong : playlist.get(0));
        }
    }

    public void stop() {
        release();
        currentSong = null;
        for (PlayerListener l : new ArrayList<>(listeners)) l.onSongChanged(null);
        setState(0);
    }

    public void playNext() {
        if (playlist.isEmpty()) {
            stop();
            return;
        }
        // In order with three songs and the current one at index 2, (2+1)%3 gives 0; a song
        // missing from the list gives index -1, hence 0. Random mode may pick the same song again.
        int next = playMode == 1 ? random.nextInt(playlist.size()) : (playlist.indexOf(currentSong) + 1) % playlist.size();
        play(playlist.get(next));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }

    public void remove(DownloadTaskInfo song) {
        playlist.remove(song);
        // Removing any other song leaves playback running.
        if (song == currentSong) stop();
        for (PlayerListener l : new ArrayList<>(listeners)) l.onPlaylistChanged();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = 0;
    }

    private void setState(int s) {
        state = s;
        for (PlayerListener l : new ArrayList<>(listeners)) l.onStateChanged(s);
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public int getPlayMode() {
        return playMode;
    }

    public DownloadTaskInfo getCurrentSong() {
        return currentSong;
    }

    public ArrayList<DownloadTaskInfo> getPlaylist() {
        return playlist;
    }

    public int getPosition() {
        // mediaPlayer is null whenever state is 0, so the guard avoids a NullPointerException.
        return state == 0 ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return state == 0 ? 0 : mediaPlayer.getDuration();
    }

    public int getState() {
        return state;
    }
}
