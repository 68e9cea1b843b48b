package presenter;

/**
 * Shows one Vungle ad; its listener hears what happens to the ad.
 */
public interface AdPresenter {
    interface EventListener {
        /**
         * @param event the kind of event, e.g. "open"
         * @param value what happened, e.g. "adLeftApplication"
         * @param id    the id of the ad, or null
         */
        void onEvent(String event, String value, String id);
    }
}
