package storage;

import com.vungle.warren.model.n_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ad reports saved in this process. Saving a report that is already kept keeps it once.
 */
public class Repository {
    private final List<n_2> reports = new ArrayList<>();

    public void save(n_2 report, SaveCallback callback) {
        synchronized (reports) {
            if (!reports.contains(report))
                reports.add(report);
        }
        if (callback != null)
            callback.onSaved();
    }

    public interface SaveCallback {
        void onSaved();
    }
}
