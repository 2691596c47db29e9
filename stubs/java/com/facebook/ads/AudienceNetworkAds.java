// Stand-in for the Facebook Audience Network SDK (not available here): initialisation does nothing.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /**
     * Does nothing, unlike the SDK's initialisation.
     */
    public static void initialize(Context context) {
    }
}
