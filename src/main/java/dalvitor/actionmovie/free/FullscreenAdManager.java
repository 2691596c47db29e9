/*
 * Wraps one fullscreen AATKit placement in the app's AbstractAdManager interface. Construction
 * reuses or creates the placement by name and registers this object in the shared delegates map.
 * Of the routed events, only pause and resume do work: pause reports the ad as opened and resume
 * reports it as closed. showFullscreenAd checks that ads are enabled and that one is ready, shows
 * it, and records the callback both in a field and in the registry's adCallbacks map. onResume and
 * onPause start and stop automatic reloading, and onDestroy removes the registration.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;
import android.content.Context;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class FullscreenAdManager extends AbstractAdManager implements AATKit.Delegate {
    protected Activity activity;
    protected int placementId;
    protected AdCallback callback;
    protected boolean managesActivity;

    public FullscreenAdManager(Activity activity, String placementName, boolean managesActivity) {
        this.activity = activity;
        this.managesActivity = managesActivity;
        placementId = AATKit.getPlacmentIdForName(placementName);
        if (placementId == -1) {
            placementId = AATKit.createPlacement(placementName, PlacementSize.Fullscreen);
        }
        getAdRegistry(activity).delegates.put(placementId, this);
    }

    protected AATKitSetup getAdRegistry(Context context) {
        return ((MovieBoothApp) context.getApplicationContext()).getAdsHelper();
    }

    @Override
    public void aatkitHaveAd(int placementId) {

    }

    @Override
    public void aatkitNoAd(int placementId) {

    }

    @Override
    public void aatkitShowingEmpty(int placementId) {

    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {

    }

    @Override
    public void aatkitPauseForAd(int placementId) {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        // The registry entry is removed whenever activity is still set, so it is used up once. A
        // non-null callback field then replaces it, which means the registry copy is only reported
        // when the field is null.
        AdCallback retrievedCallback = null;
        if (activity != null) {
            retrievedCallback = getAdRegistry(activity).adCallbacks.remove(placementId);
        }
        if (callback != null) {
            retrievedCallback = callback;
        }
        if (retrievedCallback != null) {
            retrievedCallback.onAdClosed(this);
        }
    }

    @Override
    public void aatkitObtainedAdRules(boolean successful) {

    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout) {

    }

    @Override
    public boolean loadAd() {
        // No loading happens here; ads come from the automatic reload that onResume starts, and
        // false is returned.
        return false;
    }

    @Override
    public boolean isAdReady() {
        return AATKit.hasAdForPlacement(placementId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This must run before activity is cleared, because the registry is reached through the
        // activity's application context.
        getAdRegistry(activity).delegates.remove(placementId);
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a manager built with managesActivity true forwards the activity's pause and resume
        // to AATKit; reloading stops in either case.
        if (managesActivity) {
            AATKit.onActivityPause(activity);
        }
        AATKit.stopPlacementAutoReload(placementId);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (managesActivity) {
            AATKit.onActivityResume(activity);
        }
        AATKit.startPlacementAutoReload(placementId);
    }

    @Override
    public boolean showFullscreenAd() {
        return showFullscreenAd(null);
    }

    @Override
    public boolean showFullscreenAd(AdCallback adCallback) {
        // The checks run in order: disabled ads report onAdsDisabled, a missing ad reports
        // onAdFailedToLoad, and both return false without showing. A null adCallback only skips
        // the report.
        if (!isAdsEnabled()) {
            if (adCallback != null) {
                adCallback.onAdsDisabled(this);
            }
            return false;
        }

        if (!isAdReady()) {
            if (adCallback != null) {
                adCallback.onAdFailedToLoad(this);
            }
            return false;
        }

        // The field is set before showing so the pause event finds it. The registry copy is stored
        // only when showPlacement returns true.
        callback = adCallback;
        if (AATKit.showPlacement(placementId)) {
            getAdRegistry(activity).adCallbacks.put(placementId, adCallback);
            return true;
        }
        return false;
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {

    }

    @Override
    public void aatkitUnknownBundleId() {

    }
}
