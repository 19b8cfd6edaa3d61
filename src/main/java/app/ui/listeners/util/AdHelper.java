/*
 * Static link from the weight settings to the current AdManager, which registers itself in manager
 * on construction and unregisters on destroy.
 */
package app.ui.listeners.util;

import app.ui.ads.AdManager;

/**
 * Ad network weights from the API server, taken by the live {@link AdManager}
 */
public final class AdHelper {

    /** The ad networks that weights are stored for (adWeight0...): AdMob only */
    public static final int networkCount = 1;

    /** The AdManager of the running MainActivity */
    public static AdManager manager;

    /**
     * Makes the live AdManager take the stored weights
     */
    public static void applyWeights() {
        // With no live manager nothing happens; the next AdManager reads the stored weight when it
        // loads.
        if (manager != null)
            manager.reload();
    }
}
