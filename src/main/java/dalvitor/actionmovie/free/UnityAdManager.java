/*
 * Shows Unity Monetization placement ads as fullscreen ads for AbstractAdManager. loadAd always
 * returns false, and readiness comes from UnityMonetization.isReady for the placement id.
 * showFullscreenAd checks first that ads are enabled and then that the ad is ready; if either
 * fails it reports onAdsDisabled or onAdFailedToLoad and returns false. Otherwise it shows the
 * placement and reports its start as onAdOpened and its finish as onAdClosed.
 */
package dalvitor.actionmovie.free;

import android.app.Activity;

import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;
import com.unity3d.services.monetization.placementcontent.ads.IShowAdListener;
import com.unity3d.services.monetization.placementcontent.ads.ShowAdPlacementContent;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class UnityAdManager extends AbstractAdManager {
	
	protected Activity activity;
	protected String placementId;

	public UnityAdManager(Activity activity, String placementId) {
	  this.activity = activity;
	  this.placementId = placementId;
  }

	@Override
	public boolean loadAd() {
	  return false;
	}

	@Override
	public boolean isAdReady() {
	  return UnityMonetization.isReady(placementId);
	}

	@Override
	public void onDestroy() {
	  // Drops the activity reference so the manager no longer holds the activity once it is
	  // destroyed.
	  activity = null;
	  
	  super.onDestroy();
	}

	@Override
	public boolean showFullscreenAd() {
	  // With a null callback the checks run the same way, but no events are reported.
	  return showFullscreenAd(null);
	}
	
	@Override
	public boolean showFullscreenAd(final AdCallback callback) {
	  if (!isAdsEnabled()) {
	    if (callback != null) {
	      callback.onAdsDisabled(this);
      }
	    return false;
    }
	  
		if (!isAdReady()) {
		  if (callback != null) {
		    callback.onAdFailedToLoad(this);
      }
			return false;
		}
		
		PlacementContent placement = UnityMonetization.getPlacementContent(placementId);
    // Only ShowAdPlacementContent is shown; any other content type shows nothing and returns
    // false, so the caller does not wait for a close.
    if (placement instanceof ShowAdPlacementContent) {
      ShowAdPlacementContent ad = (ShowAdPlacementContent) placement;
      ad.show(activity, new IShowAdListener() {
        @Override
        public void onAdStarted(String placementId) {
          if (callback != null) {
            callback.onAdOpened(UnityAdManager.this);
          }
        }
        @Override
        public void onAdFinished(String placementId, UnityAds.FinishState state) {
          if (callback != null) {
            callback.onAdClosed(UnityAdManager.this);
          }
        }});
      return true;
    }
    
		return false;
	}
	
}
