// Stand-in for the AATKit ad SDK's banner layout (not available here): a plain FrameLayout.
package com.intentsoftware.addapptr;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerPlacementLayout extends FrameLayout {
    public BannerPlacementLayout(Context context) {
        super(context);
    }
}
