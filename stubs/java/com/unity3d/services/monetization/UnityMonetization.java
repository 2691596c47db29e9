// Stand-in for the Unity Ads monetization SDK (not available here): no placement is ever ready.
package com.unity3d.services.monetization;

import com.unity3d.services.monetization.placementcontent.core.PlacementContent;

public final class UnityMonetization {
    private UnityMonetization() {
    }

    public static boolean isReady(String placementId) {
        return false;
    }

    public static PlacementContent getPlacementContent(String placementId) {
        return null;
    }
}
