// Stand-in for Play Core's SplitCompat (not available here): nothing to install, reports success.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public final class SplitCompat {
    private SplitCompat() {
    }

    /**
     * Installs nothing, yet always returns true.
     */
    public static boolean install(Context context) {
        return true;
    }
}
