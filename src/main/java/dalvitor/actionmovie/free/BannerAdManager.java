/*
 * Binds one banner placement to a container view and shows or hides that container as ads arrive.
 * The constructor looks the placement up by name and creates a 320x53 banner placement when the
 * lookup returns -1. It then registers this object in the app's delegates map, so the shared
 * dispatcher forwards that placement's events here. unregister reverses the registration and drops
 * the container, after which the visibility handlers do nothing.
 */
package dalvitor.actionmovie.free;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.BannerPlacementLayout;
import com.intentsoftware.addapptr.PlacementSize;
import com.intentsoftware.addapptr.ad.VASTAdData;

public class BannerAdManager implements AATKit.Delegate {
    protected ViewGroup container;
    protected int placementId;
    protected boolean autoToggleVisibility;

    public BannerAdManager(Context ctx, String placementName, ViewGroup container, boolean autoToggleVisibility) {
        // -1 from the lookup means no placement with this name exists yet, so an existing
        // placement is reused and only a missing one is created.
        placementId = AATKit.getPlacmentIdForName(placementName);
        if (placementId == -1) {
            placementId = AATKit.createPlacement(placementName, PlacementSize.Banner320x53);
        }
        ((MovieBoothApp) ctx.getApplicationContext()).getAdsHelper().delegates.put(placementId, this);
        this.container = container;
        this.autoToggleVisibility = autoToggleVisibility;
    }

    /**
     * Takes the SDK's banner view out of whatever parent holds it, so it can be added to another
     * container; a view without a parent is left alone.
     */
    public void detachView() {
        View bannerView = AATKit.getPlacementView(placementId);
        if (bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }

    @Override
    public void aatkitHaveAd(int placementId) {
        // The id check ignores events for other placements; with autoToggleVisibility false, the
        // caller controls the container's visibility.
        if (this.placementId == placementId && container != null && autoToggleVisibility) {
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void aatkitNoAd(int placementId) {
        if (this.placementId == placementId && container != null && autoToggleVisibility) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void aatkitShowingEmpty(int placementId) {

    }

    @Override
    public void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData) {

    }

    @Override
    public void aatkitPauseForAd(int placementId) {

    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {

    }

    @Override
    public void aatkitObtainedAdRules(boolean successful) {

    }

    public void unregister(Context ctx) {
        ((MovieBoothApp) ctx.getApplicationContext()).getAdsHelper().delegates.remove(placementId);
        container = null;
    }

    @Override
    public void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout) {

    }

    @Override
    public void aatkitUserEarnedIncentive(int placementId) {

    }

    @Override
    public void aatkitUnknownBundleId() {

    }
}
