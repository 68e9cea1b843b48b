/*
 * Times how long an ad runs and saves that time with the ad through the repository. start() sets
 * the clock, offset by the ad's a() value. stop() ends the run and saves. resume() saves the
 * current total without ending the run.
 */
package app.ads;

import com.vungle.warren.model.n_2;

import java.util.concurrent.atomic.AtomicBoolean;

import storage.Repository;

public class DurationTracker
{

    private final n_2 ad;

    private final Repository.SaveCallback callback;

    private final Repository controller;

    private long startTime;

    /**
     * Holds true while idle. Because getAndSet is used, only the first of repeated start() calls
     * resets the clock, and only the first stop() saves.
     */
    private AtomicBoolean ready = new AtomicBoolean(true);

    public DurationTracker(n_2 ad, Repository controller, Repository.SaveCallback callback) {
        this.ad = ad;
        this.controller = controller;
        this.callback = callback;
    }

    private void reportDuration() {
        // Writes the elapsed milliseconds through i(), so a startTime 1500 ms ago gives 1500, then
        // saves with the stored callback.
        ad.i(System.currentTimeMillis() - startTime);
        controller.save(ad, callback);
    }

    public void start() {
        if (ready.getAndSet(false)) {
            // continue from the duration already recorded on the ad
            startTime = System.currentTimeMillis() - ad.a();
        }
    }

    public void stop() {
        if (!ready.getAndSet(true)) {
            reportDuration();
        }
    }

    public void resume() {
        // Leaves the flag as it is, so timing goes on after this save; while idle it does nothing.
        if (!ready.get()) {
            reportDuration();
        }
    }
}
