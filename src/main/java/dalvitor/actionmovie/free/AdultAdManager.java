/*
 * Wraps a Facebook Audience Network interstitial as an AbstractAdManager. The constructor starts
 * the first load, and each load replaces the previous InterstitialAd. The listener clears the
 * loading flag on load, error or dismissal and starts the next load after dismissal.
 * showFullscreenAd stores the caller's callback so that later listener events reach it.
 */
package dalvitor.actionmovie.free;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdCallback;

public class AdultAdManager extends AbstractAdManager {
	protected Context context;
	protected String placementId;
	protected InterstitialAd interstitialAd;
	private AdCallback callback;
	/**
	 * Stops overlapping loads. It is set in loadAd and cleared only by the listener's loaded,
	 * error and dismissed events.
	 */
	private boolean loading;

	public AdultAdManager(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;

		loadAd();
	}

	@Override
	public boolean isAdReady() {
		try {
			// Any Throwable from the SDK is treated as not ready and gives false.
			return interstitialAd.isAdLoaded();
		} catch(Throwable th) {}

		return false;
	}

	@Override
	public synchronized boolean loadAd() {
		// A load already in flight makes this call a no-op that returns false.
		if (loading) {
			return false;
		}
		loading = true;

		if (interstitialAd != null) {
			// The old ad is destroyed before its reference is replaced, so only one InterstitialAd
			// is alive at a time.
			interstitialAd.destroy();
		}
		interstitialAd = new InterstitialAd(context, placementId);

		// Set listeners for the Interstitial Ad
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				if (callback != null) {
					callback.onAdOpened(AdultAdManager.this);
				}
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				// The flag is cleared before the reload below, because otherwise loadAd would
				// return early and no next ad would be fetched.
				loading = false;

				if (callback != null) {
					callback.onAdClosed(AdultAdManager.this);
				}

				// Preload next ad
				AdultAdManager.this.loadAd();
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				loading = false;

				// Ad error callback
				if (callback != null) {
					callback.onAdFailedToLoad(AdultAdManager.this);
				}
			}

			@Override
			public void onAdLoaded(Ad ad) {
				loading = false;

				// Hands the loaded event to the base class.
				AdultAdManager.this.onAdLoaded();
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
			}
		});

		interstitialAd.loadAd();

		return true;
	}

	@Override
	public boolean showFullscreenAd() {
		return showFullscreenAd(null);
	}

	@Override
	public boolean showFullscreenAd(AdCallback callback) {
		// The disabled check comes first, so callers get onAdsDisabled rather than a load failure
		// when ads are off.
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

			// Starts a reload only if none is running, so that a later show can succeed.
			if (!loading) {
				loadAd();
			}

			return false;
		}

		// Replaces any earlier callback. The no-argument overload passes null, which silences the
		// listener events for that show.
		this.callback = callback;
		return interstitialAd.show();
	}

}
