package com.mobile.bizo.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

/**
 * In-app rating manager using the Google Play in-app review flow.
 * The review info is requested by {@link #prepareAsync(Context)}, its availability can be checked
 * by {@link #isPrepared()} and the review flow is launched by {@link #launchRating(Activity)}.
 * Launching when not prepared does nothing.
 * The time of the last launch is stored in shared preferences.
 */
public class InAppRatingManager {

    protected static final String PREFERENCES_NAME = "inapprating_preferences";

    protected static final String RATING_LAST_SHOWN_TIME_KEY = "inapprating_last_shown_time";

    protected ReviewInfo reviewInfo;

    protected final Object reviewInfoLock = new Object();

    // stores the review info of a successful request, clears it otherwise
    private void onReviewTask(Task task) {
        // Guarded by the same lock as launchRating, so a request result cannot change reviewInfo
        // in the middle of a launch.
        synchronized (reviewInfoLock) {
            if (task.isSuccessful()) {
                reviewInfo = (ReviewInfo) task.getResult();
            } else {
                // A failed request clears any earlier info, so isPrepared turns false until the
                // next successful prepareAsync.
                reviewInfo = null;
            }
        }
    }

    protected SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected long getRateLastShownTime(Context context) {
        // Returns -1 if the rating was never launched.
        return getPreferences(context).getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
    }

    public boolean isPrepared() {
        return reviewInfo != null;
    }

    public void launchRating(Activity activity) {
        synchronized (reviewInfoLock) {
            if (isPrepared()) {
                ReviewManager manager = ReviewManagerFactory.create(activity);
                Task flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task -> {
                    // nothing to do once the flow has finished
                });
                // Each ReviewInfo is used for a single launch. Another prepareAsync is needed
                // before the next one.
                reviewInfo = null;
                // The time is recorded when the flow is launched, not when it completes.
                updateRateLastShownTime(activity);
            }
        }
    }

    public void prepareAsync(Context context) {
        ReviewManager manager = ReviewManagerFactory.create(context);
        Task request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> onReviewTask(task));
    }

    protected void updateRateLastShownTime(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
        editor.commit();
    }

}
