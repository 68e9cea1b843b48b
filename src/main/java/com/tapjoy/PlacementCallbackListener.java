/*
 * Maps placement events to the TJPlacement registered under the same name in
 * PlacementRegistry.placements, doing each lookup under that map's lock and calling the
 * placement's c field outside it. The dismissed, shown and ready handlers each look up the name
 * and do nothing when it is unregistered or c is null. The callback-requested and shown handlers
 * also give the registrar a new ContentActionCallback bound to the name. Requested and cleared
 * events are ignored.
 */
package com.tapjoy;

import events.CallbackRegistrar;
import events.ContentActionCallback;
import events.PlacementEventListener;

/**
 * Forwards placement events to the listener of the matching placement.
 */
final class PlacementCallbackListener implements PlacementEventListener {
    @Override
    public final void onContentRequested(String placementName) {

    }

    @Override
    public final void onContentCleared(String contentId) {}

    @Override
    public final void onCallbackRequested(final String placementName, CallbackRegistrar registrar) {
        if (registrar != null) {
            registrar.register(createPlacementCallback(placementName));
        }
    }

    @Override
    public final void onContentDismissed(String placementName) {
        // lookup placement
        TJPlacement placement;
        // Locking the same map object that PlacementRegistry.putPlacement locks keeps this get
        // from racing a concurrent put; only the lookup is held under the lock.
        synchronized (PlacementRegistry.placements) {
            placement = PlacementRegistry.placements.get(placementName);
        }

        if (placement != null) {
            // Copying c into a local means the null check and the call use the same value even if
            // the field changes between them.
            n_2 listener = placement.c;
            if (listener != null)
                listener.j(placement);
        }
    }

    @Override
    public final void onContentShown(String placementName, String url, CallbackRegistrar callback) {
        // create callback to handle actions
        if (callback != null) {
            callback.register(createPlacementCallback(placementName));
        }

        // lookup placement
        TJPlacement placement;
        synchronized (PlacementRegistry.placements) {
            placement = PlacementRegistry.placements.get(placementName);
        }

        if (placement != null) {
            // The url call comes before the c check, so it runs for every registered placement,
            // even one whose c is null.
            c0_2.s0(url);
            if (placement.c != null) {
                placement.c.F(placement);
            }
        }
    }

    @Override
    public final void onContentReady(String placementName) {
        // lookup placement
        TJPlacement placement;
        synchronized (PlacementRegistry.placements) {
            placement = PlacementRegistry.placements.get(placementName);
        }

        if (placement != null && placement.c != null) {

            placement.c.d(placement);
        }
    }

    /**
     * A factory method that returns a callback object associated with a specified placement.
     *
     * @param placementName the name of the placement the callback looks up
     */
    private ContentActionCallback createPlacementCallback(final String placementName) {
        // The callback keeps only the name, so each action repeats the registry lookup and reaches
        // whatever placement is registered then; if none is, or its c is null, the action is
        // dropped.
        return new ContentActionCallback() {
            @Override
            public final void onQuantityActionRequest(String contentType, String contentId, int currencyEarned, String currencyName) {
                // lookup placement
                TJPlacement placement;
                synchronized (PlacementRegistry.placements) {
                    placement = PlacementRegistry.placements.get(placementName);
                }

                if (placement != null && placement.c != null) {
                    // A fresh empty TJActionRequest subclass instance is made for each action.
                    TJActionRequest request = new TJActionRequest() {
                    };
                    placement.c.u(placement, request, contentId, currencyEarned);
                }
            }

            @Override
            public final void onActionRequest(String contentType, String contentId) {
                // lookup placement
                TJPlacement placement;
                synchronized (PlacementRegistry.placements) {
                    placement = PlacementRegistry.placements.get(placementName);
                }

                if (placement != null && placement.c != null) {
                    TJActionRequest request = new TJActionRequest() {
                    };
                    placement.c.A(placement, request, contentId);
                }
            }
        };
    }
}
