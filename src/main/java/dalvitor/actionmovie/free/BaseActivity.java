/*
 * Common base for the app's screens: it loads banner ads, builds confirmation dialogs that can be
 * hidden, and starts a gallery move task when storage permission is granted. There are two ad
 * paths. loadBannerAd puts an AdView into a container, while showPlacementAd hands the container
 * to a BannerAdManager whose view is attached again in onResume and detached in onPause. A
 * purchase removes both ads on the UI thread, and onDestroy frees whichever is left. Subclasses
 * supply applyBackground, which runs at the end of onCreate and again in each onResume.
 */
package dalvitor.actionmovie.free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.intentsoftware.addapptr.AATKit;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AsyncTaskHelper;

public abstract class BaseActivity extends AppLibraryActivity
{
	/**
	 * Set only by loadBannerAd; null when no direct banner was created.
	 */
	protected AdView adView;
	/**
	 * Non-null while a placement banner is active; cleared after a purchase or in onDestroy.
	 */
	protected BannerAdManager bannerAdManager;
	
	private SharedPreferences dialogPreferences() {
		return getSharedPreferences("dialogPreferences", MODE_PRIVATE);
	}
	
	/**
	 * Reads the flag that createHideableDialog's checkbox writes under the dialog id; a dialog
	 * that was never hidden returns true.
	 */
	protected boolean shouldShowDialog(int id) {
		SharedPreferences prefs = getSharedPreferences("dialogPreferences", MODE_PRIVATE);
		return prefs.getBoolean(String.valueOf(id), true);
	}

	public MovieBoothApp getMovieBoothApp() {
		return (MovieBoothApp)getApplication();
	}	
	
  /**
   * Returns false and adds nothing in the full version or when the user is not marked adult.
   * Otherwise it returns true as soon as a load is requested, before the outcome is known.
   */
  protected boolean loadBannerAd(final String placementId, final ViewGroup container, boolean hideWhenNoAds) {
    if (FFmpegManager.isFullVersion(this) || !AppLibraryActivity.isUserAdult(this))
      return false;

    adView = new AdView(this, placementId, AdSize.BANNER_HEIGHT_50);
    container.addView(adView);

    // When asked to hide, the container is shown only after an ad arrives and removed from the
    // layout on any load error. Without this listener it keeps its current visibility.
    if(hideWhenNoAds) {
      adView.setAdListener(new AdListener() {

        @Override
        public void onAdLoaded(Ad ad) {
          container.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Ad ad, AdError error) {
          container.setVisibility(View.GONE);
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

      });
    }

    adView.loadAd();
    return true;
  }
	
  protected void runGalleryMoveTask() {
    AsyncTaskHelper.executeAsyncTaskParallel(new GalleryMoveTask(this), new Void[0]);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // applyBackground runs after super.onCreate, so subclasses must find their background views
    // before calling this method.
    super.onCreate(savedInstanceState);
    
    applyBackground();
  }
  
	@Override
	protected void onDestroy() {
    if (adView != null) {
    	adView.destroy();
    }
    
    if (bannerAdManager != null) {
    	bannerAdManager.unregister(this);
    	bannerAdManager = null;
    }
	  
	  super.onDestroy();
	}

  @Override
  protected void onItemBought(String productId, boolean consumed) {
    // Views may only be changed on the UI thread, so hiding the banner and dropping the manager
    // are posted there. After this, onResume and onPause no longer touch the placement.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
      
        if(adView != null)
          adView.setVisibility(View.GONE);

        if (bannerAdManager != null) {
          bannerAdManager.detachView();
          bannerAdManager.unregister(BaseActivity.this);
          bannerAdManager = null;
        }
      }
    });
  }

  public void onAdsStateChanged() {
		
	}
	
  @Override
  protected void onPause()
  {
  	super.onPause();
  	
    // The placement view is detached on pause and attached again in onResume.
    if (bannerAdManager != null) {
    	bannerAdManager.detachView();
    }
  }
  
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// The loop is bounded by the shorter array so that mismatched lengths cannot overrun. The
		// move task starts for each granted write-storage entry.
		for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
			if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				runGalleryMoveTask();
			}
		}
	}
	
  @Override
  protected void onResume() {
  	super.onResume();
  	
  	applyBackground();
    if (bannerAdManager != null) {
      // Attaches again the placement view that onPause detached and restarts its auto reload; with
      // a null container only the reload is restarted.
      View view = AATKit.getPlacementView(bannerAdManager.placementId);
      ViewGroup container = bannerAdManager.container;
      if(container != null) container.addView(view);
      AATKit.startPlacementAutoReload(bannerAdManager.placementId);
    }
  }
  
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState.isEmpty()) {
			// Keep the saved state non-empty to work around an Android bug
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
	}
	
	protected boolean showBannerAd(final String placementId, final ViewGroup container, final boolean hideWhenNoAds) {
		return loadBannerAd(placementId, container, hideWhenNoAds);
	}
	
	/**
	 * Builds a dialog with a Continue button and an optional Cancel button that only dismisses.
	 * Ticking its checkbox stores false under the id's decimal string, so shouldShowDialog(id)
	 * returns false; unticking stores true again. For example, ticking with id 7 saves key "7" as
	 * false. The dialog is created here but not shown.
	 */
	protected Dialog createHideableDialog(final int id, final String title, final String message,
			final android.content.DialogInterface.OnClickListener onContinueListener,
			final boolean showCancel) {
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.hideable_dialog, null);
		
		((CheckBox) view.findViewById(R.id.hideabledialog_dont_show_checkbox))
			.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {				
					dialogPreferences().edit().putBoolean(String.valueOf(id), !isChecked).commit();
				}
			});
		
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setView(view)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.hideabledialog_continue, onContinueListener);
		
		if (showCancel) {
			dialogBuilder.setNegativeButton(R.string.hideabledialog_cancel, null);
		}
		
		return dialogBuilder.create();
	}
	
	/**
	 * Unlike loadBannerAd, this checks only for the full version. Creating the manager counts as
	 * success, and the manager is kept so the lifecycle methods can attach, detach and free it.
	 */
	protected boolean showPlacementAd(final String placementId, final ViewGroup container, final boolean hideWhenNoAds) {
		if (!FFmpegManager.isFullVersion(this)) {
			bannerAdManager = new BannerAdManager(this, placementId, container, hideWhenNoAds);
			return true;
		}
		return false;
	}
	
	/**
	 * Delegates with hideWhenNoAds false, so the container stays visible even if no ad loads.
	 */
	protected boolean showDefaultBannerAd(final String placementId, final ViewGroup container) {
		return showBannerAd(placementId, container, false);
	}

	/**
	 * Called after super.onCreate and on each resume; implementations draw into views found before
	 * super.onCreate.
	 */
	protected abstract void applyBackground();
}
