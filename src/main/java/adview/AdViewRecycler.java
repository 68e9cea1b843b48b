package adview;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lets one ad view move between containers.
 */
public class AdViewRecycler {
    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
