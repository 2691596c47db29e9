/*
 * Holds NotificationData, an immutable bundle of the intent a promotion notification opens, its
 * icon and title resource ids and its delay in hours.
 */
package com.mobile.bizo.promotion;

import android.content.Intent;

public class PromotionContentHelper {

    /**
     * What a promotion notification opens and shows.
     */
    public static class NotificationData {
        public final Intent intent;
        public final int iconResId;
        public final int smallIconResId;
        public final int titleResId;
        /**
         * Stored as given; this class checks no range.
         */
        public final int delayHours;

        public NotificationData(Intent intent, int iconResId, int smallIconResId, int titleResId, int delayHours) {
            this.intent = intent;
            this.iconResId = iconResId;
            this.smallIconResId = smallIconResId;
            this.titleResId = titleResId;
            this.delayHours = delayHours;
        }
    }
}
