package events;

/**
 * Content events of a Tapjoy placement, by placement name.
 */
public interface PlacementEventListener {
    void onContentRequested(String placementName);

    void onContentReady(String placementName);

    void onContentShown(String placementName, String url, CallbackRegistrar registrar);

    void onContentDismissed(String placementName);

    void onContentCleared(String contentId);

    void onCallbackRequested(String placementName, CallbackRegistrar registrar);
}
