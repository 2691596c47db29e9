/*
 * Listener handed to showFullscreenAd; every method is empty, so a subclass overrides only the
 * events it needs.
 */
package com.mobile.bizo.ads;

/**
 * Ad events. Each does nothing unless overridden.
 */
public class AdCallback {

    public void onAdOpened(IAdManager adManager) {
    }

    public void onAdClosed(IAdManager adManager) {
    }

    public void onAdFailedToLoad(IAdManager adManager) {
    }

    public void onAdsDisabled(IAdManager adManager) {
    }
}
