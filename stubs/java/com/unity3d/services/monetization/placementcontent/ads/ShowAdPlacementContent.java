// Stand-in for the Unity Ads monetization SDK (not available here): showable content; there are no ads here.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    /**
     * Never calls the listener, unlike Unity Ads.
     */
    public void show(Activity activity, IShowAdListener listener) {
    }
}
