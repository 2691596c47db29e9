/*
 * Application class that sets up ads and crash reporting and supplies app-wide settings.
 * attachBaseContext installs SplitCompat and, below Android 5, disables two Audience Network IPC
 * services. onCreate builds the ads helper only in the main process. In other processes on Android
 * P and newer it gives WebView a per-process data directory suffix. On Android 5 and newer it then
 * initializes Audience Network Ads. Simple getters supply ACRA settings, privacy policy and
 * promotion config URLs, promotion notification data, and ad placement names and ids.
 * setRecycledBackground keeps bitmap backgrounds on at most three views and recycles the bitmap of
 * the view it evicts.
 */
package dalvitor.actionmovie.free;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.ipc.AdsMessengerService;
import com.facebook.ads.internal.ipc.AdsProcessPriorityService;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.promotion.PromotionContentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.acra.config.CoreConfigurationBuilder;

public class MovieBoothApp extends AppLibraryApp {
    
    /**
     * Stays null outside the main process or when shouldCreateAdsHelper returns false, so callers
     * of getAdsHelper can get null.
     */
    private AATKitSetup adsHelper;
    
    /**
     * Ordered from least to most recently set; setRecycledBackground keeps it at no more than
     * three views.
     */
    private LinkedList<View> recentViews = new LinkedList<View>();
    
    protected boolean disableAdServices() {
		try {
			// DONT_KILL_APP changes the component state without stopping the process; any
			// Throwable makes the method return false.
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, AdsMessengerService.class),
			    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			getPackageManager().setComponentEnabledSetting(new ComponentName(this, AdsProcessPriorityService.class),
			    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super so the base context is already attached.
        SplitCompat.install(this);
        
        // isAndroid5OrNewer also gates Audience Network initialization in onCreate, so older
        // devices neither run the services nor initialize the SDK.
        if (!isAndroid5OrNewer()) {
        	disableAdServices();
        }
    }
    
    @Override
    protected CoreConfigurationBuilder configureACRA() {
        // Builds the ACRA configuration from the form URI and login values through the parent
        // class helper.
        return configureACRAlyzer(getACRAlyzerFormUri("<ACRALYZER_FORM_ID>"), "<ACRA_LOGIN>", "<ACRA_PASSWORD>");
    }
    
    public AATKitSetup getAdsHelper() {
        return adsHelper;
    }
    
	@Override
    public String getPrivacyPolicyUrl() {
        return "https://" + HOMECLOUD_IP + "/public/privacy-policy_movie_booth.html";
    }
    
    @Override
    protected String[] getPromotionConfigAddresses() {
        return new String[] { "https://" + HOMECLOUD_IP + "/moviebooth/promotionConfig.txt" };
    }
    
	@Override
	public PromotionContentHelper.NotificationData getPromotionNotificationData() {
        // Tapping the notification opens VideoEditor with autoloadProBuyIfNecessary set to true.
        Intent intent = new Intent(this, VideoEditor.class); 
        intent.putExtra("autoloadProBuyIfNecessary", true);
        return new PromotionContentHelper.NotificationData(intent, R.drawable.ikona, 
                R.drawable.notification_icon, R.string.app_name, 10);
	}
    
	public boolean isAndroid5OrNewer() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate() {
        super.onCreate();

        if (Util.isMainProcess(getApplicationContext())) {
            if (shouldCreateAdsHelper()) {
                adsHelper = new AATKitSetup(this);
            }
        } else {
            // Android P and newer do not let processes share one WebView data directory, so each
            // non-main process uses its own name as suffix. An empty name falls back to
            // "unknown_process".
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = Util.getProcessName(this);
                WebView.setDataDirectorySuffix(TextUtils.isEmpty(processName) ? "unknown_process" : processName);
            }
        }
        
		if (isAndroid5OrNewer()) {
			try {
				// Any Throwable is only logged, so a failed SDK start does not stop the app from
				// starting.
				AudienceNetworkAds.initialize(getApplicationContext());
			} catch (Throwable e) {
				Log.e("MovieBoothApp", "Failed to initialize Audience Network Ads", e);
			}
		}
    }
    
	@SuppressWarnings("deprecation")
	public void setRecycledBackground(View view, int resourceId) {
        
        // A view already tracked just moves to the newest position; its background is not
        // reloaded, even when resourceId differs.
        int index = recentViews.indexOf(view);
        
        if (index > -1) {
            recentViews.remove(index);
            recentViews.addLast(view);
        } else {
            View oldestView;
            Drawable drawable;
            // Evicts until fewer than three remain, then adds the new view. With views A, B, C
            // tracked, a new view D evicts A and the list becomes B, C, D.
            while (recentViews.size() >= 3) {
                oldestView = recentViews.pollFirst();
                drawable = null;
                if (oldestView != null) {
                    drawable = oldestView.getBackground();
                    // The background is detached before its bitmap is recycled, so the evicted
                    // view never draws a recycled bitmap.
                    oldestView.setBackgroundDrawable(null);
                }
                
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
                        bitmapDrawable.getBitmap().recycle();
                    }
                }
            }
            recentViews.addLast(view);
            // The raw resource is decoded once; failures to close the stream are ignored.
            InputStream stream = getResources().openRawResource(resourceId);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }
	
	/**
	 * Placement names for banners and interstitials; the Ad Id getters below give the matching
	 * ids.
	 */
	public String getMenuBannerPlacement() {
		return "MenuBanner";
	}

	public String getExamplesBannerPlacement() {
		return "ExamplesBanner";
	}

	@Override
	public boolean canShowPromotionNotification() {
		return true;
	}

	public String getMenuInterstitialPlacement() {
		return "MenuInterstitial";
	}

	public String getVideoPlayerInterstitialPlacement() {
		return "VideoPlayerInterstitial";
	}

	public String getMenuBannerAdId() { return "<FB_BANNER_PLACEMENT_ID>"; }
	public String getExamplesBannerAdId() { return "<FB_BANNER_PLACEMENT_ID>"; }
	public String getMenuInterstitialAdId() { return "<FB_INTERSTITIAL_PLACEMENT_ID>"; }
	public String getVideoPlayerInterstitialAdId() { return "<FB_INTERSTITIAL_PLACEMENT_ID>"; }
	public String getAppId() { return "<APP_ID>"; }

	/**
	 * Subclasses can return false to skip creating the ads helper in the main process.
	 */
	public boolean shouldCreateAdsHelper() {
		return true;
	}


}
