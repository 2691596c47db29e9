/*
 * Keeps one AdMob app open ad loaded and shows it when the app process comes to the foreground.
 * The constructor registers the manager for activity callbacks and for process lifecycle events.
 * The activity callbacks record the latest started or resumed activity as the host for a show. The
 * process ON_START event calls showAdIfAvailable. A show must pass four checks in turn:
 * orientation, a minimum gap since the last show (stored in shared preferences), an optional veto
 * callback, and a cached ad that is under four hours old. Dismissing the ad clears the cache and
 * fetches the next one.
 */
package com.mobile.bizo.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.appopen.AppOpenAd.AppOpenAdLoadCallback;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.Date;

/**
 * Manages AdMob app open ads.
 *
 */
public class AppOpenAdmobManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    protected static final String LOG_TAG = "AppOpenAdmobManager";
    
    /**
     * Lets the app veto a show after the orientation and gap checks pass; returning false makes
     * showAdIfAvailable return false without starting a fetch.
     */
    public interface AdAboutToShowCallback {
        public boolean shouldShowAd();
    }

    /**
     * Age in hours after which a loaded ad no longer counts as available, compared against
     * loadTime in isAdAvailable.
     */
    protected static final int EXPIRE_HOURS = 4;
    
    protected static final float DEFAULT_MIN_SHOW_GAP_HOURS = 4.0f;
    
    protected static boolean isShowingAd = false;

    protected AppLibraryApp application;

    /**
     * Activity that the next show is attached to; it is null until an activity starts and again
     * after that activity is destroyed, and it is passed to show unchanged.
     */
    protected Activity currentActivity;

    
    private static final String PREFERENCES = "appOpenAdmob_preferences";
    
    private static final String LAST_SHOW_TIME = "lastShow";

    
    protected String adId;

    protected AppOpenAd appOpenAd = null;
    protected AppOpenAdLoadCallback loadCallback;

    /**
     * Epoch milliseconds of the last successful load; it is 0 before any load, but appOpenAd is
     * then null, so isAdAvailable is false anyway.
     */
    protected long loadTime = 0;

    protected boolean isLandscape;
    
    protected AdAboutToShowCallback adAboutToShowCallback;

    public AppOpenAdmobManager(AppLibraryApp application, String adId, boolean isLandscape) {
        this.application = application;
        this.adId = adId;
        this.isLandscape = isLandscape;

        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Ad orientation: 2 for landscape, 1 for portrait */
    private int getAdOrientation() {
        if (this.isLandscape)
            return 2;
        else
            return 1;
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Example: a load 3.5 h ago gives 12,600,000 ms, which is under 4 × 3,600,000 = 14,400,000, so
     * the result is true; at exactly 4 h it is false because the comparison is strict.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    /**
     * Does nothing while a fresh ad is cached; otherwise it starts a load even if an earlier one
     * has not finished, and whichever finishes last replaces appOpenAd.
     */
    public void fetchAd() {
        if (isAdAvailable())
            return;

        loadCallback = new AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load only logs. Nothing retries until the next fetchAd call, which
                // showAdIfAvailable makes whenever no ad is available.
                Log.d(LOG_TAG, "Ad failed to load: " + loadAdError.toString());
            }

            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                // Stamping the time here starts the EXPIRE_HOURS window.
                loadTime = (new Date()).getTime();
            }
        };

        AdRequest request = getAdRequest();
        AppOpenAd.load(
            application, adId, request,
            getAdOrientation(), loadCallback);
    }

    /**
     * With no stored time, the default 0 yields the hours since the epoch, so the first show
     * passes the default gap. Example: a last show 2 h ago gives 7,200,000 / 1000 / 3600 = 2.0,
     * which is below the default 4.0.
     */
    protected float getHoursSinceLastShow() {
        long lastShownTime = getPreferences().getLong(LAST_SHOW_TIME, 0);
        return (System.currentTimeMillis() - lastShownTime) / 1000.0f / 3600.0f;
    }
    
    protected SharedPreferences getPreferences() {
        return application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    
    public boolean isAdAvailable() {
        return this.appOpenAd != null && wasLoadTimeLessThanNHoursAgo(AppOpenAdmobManager.EXPIRE_HOURS);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An activity that another one has already replaced leaves the newer one in place.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Null means there is no caller callback, and the default four-hour gap applies.
        showAdIfAvailable(null);
    }
    
    public void setAdAboutToShowCallback(AdAboutToShowCallback callback) {
        this.adAboutToShowCallback = callback;
    }

    protected void setLastShowTimeToNow() {
        // commit writes synchronously, so the time is saved before the show callback continues.
        getPreferences().edit().putLong(LAST_SHOW_TIME, System.currentTimeMillis()).commit();
    }
    
    public boolean showAdIfAvailable(final FullScreenContentCallback callback) {
        return showAdIfAvailable(callback, DEFAULT_MIN_SHOW_GAP_HOURS);
    }
    
    public boolean showAdIfAvailable(final FullScreenContentCallback callback, float minShowGapHours) {

        // Only show when the current orientation matches the ad's orientation
        if (Util.isCurrentOrientationLandscape(application) != isLandscape)
            return false;
        
        // Sanity - only show ad if there was at least X hour since last show
        float hoursFromLastShown = getHoursSinceLastShow();
        
        // Returns without fetching, so this path loads no new ad during the gap.
        if (hoursFromLastShown < minShowGapHours)
            return false;
        
        if (adAboutToShowCallback != null && !adAboutToShowCallback.shouldShowAd())
                return false;

        // The static isShowingAd is shared by every manager in the process. It becomes true as the
        // show starts and false again on dismiss or a failed show, so two shows never overlap.
        if (!isShowingAd && isAdAvailable()) {
            // Wraps the caller's callback so that the manager's own state is updated before each
            // event is forwarded.
            FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Set the reference to null so isAdAvailable() returns false.
                        AppOpenAdmobManager.this.appOpenAd = null;
                        isShowingAd = false;
                        // Preloads a replacement right after dismissal so the next foregrounding
                        // can show without waiting for a load.
                        fetchAd();

                        if (callback != null)
                            callback.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        isShowingAd = false;
                        if (callback != null)
                            callback.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        isShowingAd = true;
                        // Gap timing starts when the ad actually appears rather than when the show
                        // is requested, so a failed show leaves the stored last-show time
                        // unchanged.
                        setLastShowTimeToNow();

                        if (callback != null)
                            callback.onAdShowedFullScreenContent();
                    }
                };

            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            isShowingAd = true;
            appOpenAd.show(currentActivity);

            return true;
        } else {
            // Reached when another show is running or no fresh ad is cached. fetchAd returns at
            // once if an ad is still available, so only the missing-ad case starts a load.
            fetchAd();
            return false;
        }
    }
}
