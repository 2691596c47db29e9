// Stand-in for the AATKit ad SDK (not available here): placements kept in memory, placeholder views, no network.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.intentsoftware.addapptr.ad.VASTAdData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AATKit {
    public enum Consent { OBTAINED, WITHHELD, UNKNOWN }

    public interface Delegate {
        void aatkitHaveAd(int placementId);
        void aatkitNoAd(int placementId);
        void aatkitShowingEmpty(int placementId);
        void aatkitHaveVASTAd(int placementId, VASTAdData vastAdData);
        void aatkitPauseForAd(int placementId);
        void aatkitResumeAfterAd(int placementId);
        void aatkitObtainedAdRules(boolean successful);
        void aatkitHaveAdForPlacementWithBannerView(int placementId, BannerPlacementLayout placementLayout);
        void aatkitUserEarnedIncentive(int placementId);
        void aatkitUnknownBundleId();
    }

    private static AATKitConfiguration configuration;
    private static final Map<String, Integer> idsByName = new HashMap<>();
    private static final Map<Integer, View> views = new HashMap<>();
    private static final Set<Integer> autoReload = new HashSet<>();
    private static final Set<Integer> haveAd = new HashSet<>();
    private static int nextId = 0;

    private AATKit() {
    }

    public static synchronized void init(AATKitConfiguration config) {
        configuration = config;
        // Placement views are made from the configuration's application, so a new one gets new views.
        views.clear();
    }

    public static synchronized AATKitConfiguration getConfiguration() {
        return configuration;
    }

    public static synchronized int getPlacmentIdForName(String name) {
        Integer id = idsByName.get(name);
        return id == null ? -1 : id;
    }

    public static synchronized int createPlacement(String name, PlacementSize size) {
        int id = nextId++;
        idsByName.put(name, id);
        return id;
    }

    public static synchronized View getPlacementView(int placementId) {
        View view = views.get(placementId);
        if (view == null) {
            if (configuration == null) {
                throw new IllegalStateException("AATKit.init was not called");
            }
            BannerPlacementLayout layout = new BannerPlacementLayout(configuration.getApplication());
            android.widget.TextView label = new android.widget.TextView(configuration.getApplication());
            label.setText("Ad");
            layout.addView(label);
            layout.setContentDescription("ad");
            view = layout;
            views.put(placementId, view);
        }
        return view;
    }

    public static void startPlacementAutoReload(int placementId) {
        synchronized (AATKit.class) {
            autoReload.add(placementId);
            haveAd.add(placementId);
        }
        // Reports the ad at once on the caller's thread; AATKit itself would load one over the
        // network and call back later.
        Delegate d = delegate();
        if (d != null) {
            d.aatkitHaveAd(placementId);
        }
    }

    public static synchronized void stopPlacementAutoReload(int placementId) {
        autoReload.remove(placementId);
    }

    public static synchronized boolean hasAdForPlacement(int placementId) {
        return haveAd.contains(placementId);
    }

    public static boolean showPlacement(final int placementId) {
        synchronized (AATKit.class) {
            if (!haveAd.remove(placementId)) {
                return false;
            }
        }
        final Delegate d = delegate();
        if (d != null) {
            d.aatkitPauseForAd(placementId);
        }
        // Shows nothing: resume follows pause on the next main-looper turn, and an auto-reloading
        // placement gets a new ad straight away, unlike AATKit, which resumes only after the user
        // closes a real ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (d != null) {
                    d.aatkitResumeAfterAd(placementId);
                }
                boolean reload;
                synchronized (AATKit.class) {
                    reload = autoReload.contains(placementId);
                    if (reload) {
                        haveAd.add(placementId);
                    }
                }
                if (reload && d != null) {
                    d.aatkitHaveAd(placementId);
                }
            }
        });
        return true;
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityResume(Activity activity) {
    }

    private static synchronized Delegate delegate() {
        return configuration == null ? null : configuration.getDelegate();
    }
}
