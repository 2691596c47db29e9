/*
 * Contract for one ad source: load, check readiness, show fullscreen with or without a callback,
 * and follow the activity lifecycle.
 */
package com.mobile.bizo.ads;

public interface IAdManager {

    boolean loadAd();

    boolean isAdReady();

    boolean showFullscreenAd();

    boolean showFullscreenAd(AdCallback callback);

    void onPause();

    void onResume();

    void onDestroy();
}
