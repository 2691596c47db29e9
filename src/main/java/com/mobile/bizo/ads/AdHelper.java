/*
 * Fallback chain over fullscreen ad managers that gives each one's showFullscreenAd the same
 * callback.
 */
package com.mobile.bizo.ads;

public class AdHelper {

    /**
     * Tries the managers in order and stops at the first that shows an ad.
     * Returns false when none did.
     */
    public static boolean showFirstAvailableAd(AdCallback callback, AbstractAdManager... managers) {
        for (AbstractAdManager manager : managers) {
            // Null entries are skipped, so callers can pass managers that were never created.
            if (manager != null && manager.showFullscreenAd(callback)) {
                return true;
            }
        }
        return false;
    }
}
