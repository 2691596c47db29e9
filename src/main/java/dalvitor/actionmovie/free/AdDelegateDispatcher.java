/*
 * Routes every AATKit delegate event that carries a placement id to the delegate stored under that
 * id in the registry's delegates map, so one SDK-wide delegate can serve many per-placement
 * managers. BannerAdManager and FullscreenAdManager add themselves to that map when they are
 * built, and remove themselves in unregister or onDestroy. An event whose id has no entry is
 * dropped silently. The two events without a placement id, ad rules and unknown bundle id, are
 * ignored.
 */
package dalvitor.actionmovie.free;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.ad.VASTAdData;
import com.mobile.bizo.common.Log;

class AdDelegateDispatcher implements AATKit.Delegate {
    /**
     * The map is read on every event rather than copied, so managers that are registered or
     * removed after this dispatcher is built take effect at once.
     */
    final AATKitSetup registry;

    AdDelegateDispatcher(AATKitSetup registry) {
        this.registry = registry;
    }

    @Override
    public void aatkitHaveAd(int placementId) {
        // A null result means no manager holds this placement, for example after it was
        // unregistered, and the event goes nowhere.
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitHaveAd(placementId);
        }
    }

    @Override
    public void aatkitNoAd(int placementId) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitNoAd(placementId);
        }
    }

    @Override
    public void aatkitShowingEmpty(int placementId) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitShowingEmpty(placementId);
        }
    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitHaveVASTAd(placementId, vastAdData);
        }
    }

    @Override
    public void aatkitPauseForAd(int placementId) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        // The lookup result is logged before the null check, so the log shows null when a pause
        // arrives for a placement nobody handles.
        Log.i("test", "pauseForAd for placementId=" + placementId + ", callback=" + callback);
        if (callback != null) {
            callback.aatkitPauseForAd(placementId);
        }
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        Log.i("test", "resumeAfterAd for placementId=" + placementId + ", callback=" + callback);
        if (callback != null) {
            callback.aatkitResumeAfterAd(placementId);
        }
    }

    /**
     * This event names no placement, so there is no entry to look up and nothing is forwarded.
     */
    @Override
    public void aatkitObtainedAdRules(boolean successful) {
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitHaveAdForPlacementWithBannerView(placementId, placementLayout);
        }
    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {
        AATKit.Delegate callback = registry.delegates.get(placementId);
        if (callback != null) {
            callback.aatkitUserEarnedIncentive(placementId);
        }
    }

    @Override
    public void aatkitUnknownBundleId() {
    }
}
