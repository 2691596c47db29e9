/*
 * Forwards every ad event to the base AdCallback. When that event's flag is set, it also reports
 * the event through the application's sendEvent, named as event, ad type and network joined by
 * underscores. The short constructor logs opened, closed, clicked and reward events, and leaves
 * failed-to-load, timeout and disabled events off.
 */
package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;

public class EventLoggingAdCallback extends AdCallback {

    /**
     * Only its application context is used, in sendAdEvent.
     */
    protected Context context;
    
    protected String adType;
    
    protected boolean logAdOpened;
    protected boolean logAdClosed;
    protected boolean logAdFailedToLoad;
    protected boolean logTimeoutReached;
    protected boolean logAdDisabled;
    protected boolean logAdClicked;
    protected boolean logRewardGranted;
    
    public EventLoggingAdCallback(Context context, String adType) {
        this(context, adType, true, true, false, false, false, true, true);
    }
    
    public EventLoggingAdCallback(Context context, String adType,
            boolean logAdOpened, boolean logAdClosed, boolean logAdFailedToLoad,
            boolean logTimeoutReached, boolean logAdDisabled,
            boolean logAdClicked, boolean logRewardGranted) {
        this.context = context;
        this.adType = adType;
        this.logAdOpened = logAdOpened;
        this.logAdClosed = logAdClosed;
        this.logAdFailedToLoad = logAdFailedToLoad;
        this.logTimeoutReached = logTimeoutReached;
        this.logAdDisabled = logAdDisabled;
        this.logAdClicked = logAdClicked;
        this.logRewardGranted = logRewardGranted;
    }

    @Override
    public void onAdClicked(IAdManager manager) {
        // Each override calls the base handler first, so logging adds to the inherited behavior
        // and does not replace it.
        super.onAdClicked(manager);
        
        if(logAdClicked)
            sendAdEvent("adClicked", manager);
    }

    @Override
    public void onAdClosed(IAdManager manager) {
        super.onAdClosed(manager);
        
        if(logAdClosed)
            sendAdEvent("adClosed", manager);
    }

    @Override
    public void onAdFailedToLoad(IAdManager manager) {
        super.onAdFailedToLoad(manager);
        
        if(logAdFailedToLoad)
            sendAdEvent("adFailedToLoad", manager);
    }

    @Override
    public void onAdOpened(IAdManager manager) {
        super.onAdOpened(manager);
        
        if(logAdOpened)
            sendAdEvent("adOpened", manager);
    }

    @Override
    public void onAdsDisabled(IAdManager manager) {
        super.onAdsDisabled(manager);
        
        if(logAdDisabled)
            sendAdEvent("adDisabled", manager);
    }

    @Override
    public void onRewardGranted(IAdManager manager) {
        super.onRewardGranted(manager);
        
        if(logRewardGranted)
            sendAdEvent("adRewardGranted", manager);
    }

    @Override
    public void onTimeoutReached(IAdManager manager) {
        super.onTimeoutReached(manager);
        
        if(logTimeoutReached)
            sendAdEvent("adTimeoutReached", manager);
    }

    /**
     * The context's application context must be an AppLibraryApp or the cast throws
     * ClassCastException. Example: a click with adType "interstitial" on an AbstractAdManager
     * whose getNetworkName returns "net" sends "adClicked_interstitial_net".
     */
    protected void sendAdEvent(String eventName, IAdManager manager) {
        String network;
        
        // The network tag comes from the manager's own name for AbstractAdManager, is a fixed
        // "local" for AdsWindowActivity, and is "unknown" for any other IAdManager.
        if(manager instanceof AbstractAdManager)
            network = ((AbstractAdManager)manager).getNetworkName();
        else if(manager instanceof AdsWindowActivity)
            network = "local";
        else
            network = "unknown";
        
        ((AppLibraryApp)context.getApplicationContext()).sendEvent(eventName + "_" + adType + "_" + network);
    }
}
