// Stand-in for the Unity Ads monetization SDK (not available here): showable content; no ads here, so showing reports an error finish.
package com.unity3d.services.monetization.placementcontent.ads;

import android.app.Activity;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public class ShowAdPlacementContent extends PlacementContent {
    private final String placementId;

    public ShowAdPlacementContent(String placementId) {
        this.placementId = placementId;
    }

    public void show(Activity activity, IShowAdListener listener) {
        if (listener != null) {
            listener.onAdFinished(placementId, UnityAds.FinishState.ERROR);
        }
    }
}
