/*
 * Base for ad managers: isAdsEnabled defaults to true, onAdLoaded only logs the concrete class
 * name, and the pause, resume and destroy hooks do nothing unless a subclass overrides them.
 */
package com.mobile.bizo.ads;

import com.mobile.bizo.common.Log;

/**
 * Base of the ad managers, with empty lifecycle hooks.
 */
public abstract class AbstractAdManager implements IAdManager {

    /**
     * Subclasses turn ads off here, e.g. for the full version.
     */
    protected boolean isAdsEnabled() {
        return true;
    }

    protected void onAdLoaded() {
        Log.d("AbstractAdManager", "ad loaded: " + getClass().getName());
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }
}
