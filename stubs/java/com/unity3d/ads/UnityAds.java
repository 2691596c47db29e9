// Stand-in for the Unity Ads SDK (not available here): only the finish states.
package com.unity3d.ads;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private UnityAds() {
    }
}
