package com.mobile.bizo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Worker that fetches Firebase Remote Config and shows notifications built from its values.
 * The worker's input data has to contain a notification label under {@link #PARAM_LABEL_KEY},
 * otherwise the work is aborted.
 * <br>
 * Static method {@link #scheduleWork} can be used to schedule the work.
 */
public class FRCNotificationService extends ListenableWorker {

    public static final String TAG = "FRCNotificationService";

    /**
     * "Data" parameter name with notification's label
     */
    public static final String PARAM_LABEL_KEY = "notificationParamLabel";

    /**
     * One preferences file and one key hold the last shown id for every label, so all scheduled
     * series share a single id counter unless getPreferences is overridden.
     */
    protected static final String PREFERENCES_NAME = "FRCNotificationPreferences";

    protected static final String LAST_SHOWED_ID_KEY = "lastShowedId";

    protected Data inputData;

    public FRCNotificationService(Context context, WorkerParameters parameters) {
        super(context, parameters);
        inputData = parameters.getInputData();
    }

    /**
     * Makes a subset of map keys starting with particular prefix, without it.
     * The resulting keys are lowercased.
     */
    private static Map extractPrefixed(String keysPrefix, Map inputMap) {
        // Keys are expected to be lowercased already (parseNotification does this). A key equal to
        // the prefix itself gives an empty key: with prefix "title", the keys "title" and
        // "titlecolor" become "" and "color".
        Map out = new HashMap();
        Set<Map.Entry> entrySet = inputMap.entrySet();
        for (Iterator<Map.Entry> it = entrySet.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((String) entry.getKey()).startsWith(keysPrefix)) {
                // Keys that differ only in case after the prefix collide, and the last one
                // iterated wins. HashMap order decides which one that is.
                out.put(((String) entry.getKey()).substring(keysPrefix.length()).toLowerCase(), (String) entry.getValue());
            }
        }
        return out;
    }

    /**
     * Schedules the {@link FRCNotificationService} to be periodically run.
     * It requires a network connection before running.
     *
     * @param context - {@link Context} (e.g. the one from the application)
     * @param workerClass - worker class to be scheduled, extending {@link FRCNotificationService}.
     * @param intervalDuration - the repeat interval length.
     * @param intervalUnit - unit of the interval length.
     * @param workTag - the tag given to the work request and the unique name of the scheduled work;
     *                an already scheduled work with the same name is replaced.
     * @param notificationLabel - a notification series identifier, passed to the worker
     *                          under {@link #PARAM_LABEL_KEY}.
     * @param inputData - additional data passed to the worker, may be null.
     * @return true if the work was enqueued, false otherwise.
     */
    public static boolean scheduleWork(Context context, Class workerClass,
                                       long intervalDuration, TimeUnit intervalUnit,
                                       String workTag, String notificationLabel,
                                       Data inputData) {

        Data.Builder data = new Data.Builder();
        if (inputData != null) {
            data.putAll(inputData);
        }
        // The label is set after the caller's data is copied, so it takes precedence over any
        // value under PARAM_LABEL_KEY in inputData.
        data.putString(PARAM_LABEL_KEY, notificationLabel);
        Data builtData = data.build();

        Constraints.Builder constraints = new Constraints.Builder();
        constraints.setRequiredNetworkType(NetworkType.CONNECTED);

        Constraints constraintsApplied = constraints.build();

        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(workerClass, intervalDuration, intervalUnit)
                .setInputData(builtData)
                .addTag(workTag)
                .setConstraints(constraintsApplied)
                .build();

        // A failure to enqueue is reported as false rather than thrown to the caller.
        try {
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
            Objects.requireNonNull(workManager);
            // workTag is also the unique work name, so scheduling again with the same tag replaces
            // the earlier schedule instead of adding a second one.
            new WorkContinuationImpl(workManager, workTag, ExistingWorkPolicy.REPLACE, Collections.singletonList(work), null).enqueue();

            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "start failed", e);
            return false;
        }

    }

    protected boolean isNewNotification(Context context, FRCNotification notification) {
        // The comparison is strict, so ids must grow for each new notification. With nothing
        // stored the threshold is 0, so an id of 0 or below is never treated as new.
        return notification.id > getLastShowedId(context);
    }

    public int getLastShowedId(Context context) {
        return getPreferences(context).getInt(LAST_SHOWED_ID_KEY, 0);
    }

    protected String getChannelId() {
        // The channel id follows the notification id, "398" by default, so overriding
        // getNotificationId also moves notifications to another channel.
        return String.valueOf(getNotificationId());
    }

    protected Intent createLaunchIntent(Context context, FRCNotification notification) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // bring the app to the foreground
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // put passed data into launch intent
        if (notification.data != null) {
            Set<Map.Entry> entrySet = notification.data.entrySet();
            for (Iterator<Map.Entry> it = entrySet.iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // Keys come from "data_" entries with the prefix removed and lowercased, so
                // "DATA_Promo" in the JSON arrives here as extra "promo".
                intent.putExtra((String) entry.getKey(), (String) entry.getValue());
            }
        }
        return intent;
    }

    protected SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null on any failure: invalid JSON, a missing or non-numeric "id", or an empty
     * "title" or "body".
     */
    protected FRCNotification parseNotification(String notificationStr) {
        try {
            JSONObject json = new JSONObject(notificationStr);
            HashMap notificationMap = new HashMap();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // Keys are lowercased so "Title" and "TITLE" both match "title". If the JSON
                    // has both, only one survives.
                    notificationMap.put(key.toLowerCase(), json.getString(key));
                } catch (JSONException e) {
                    // values that can't be read are skipped
                }
            }
            // A missing "id" passes null to parseInt, which throws. The catch below turns that
            // into a null result.
            int notificationId = Integer.parseInt((String) notificationMap.get("id"));
            String notificationTitle = (String) notificationMap.get("title");
            String notificationText = (String) notificationMap.get("body");
            // Because "title" and "body" start with their own prefixes, each params map also gets
            // an entry under the empty key holding the full title or body.
            Map notificationTitleParams = extractPrefixed("title", notificationMap);
            Map notificationTextParams = extractPrefixed("body", notificationMap);
            Map notificationDataParams = extractPrefixed("data_", notificationMap);

            if (TextUtils.isEmpty(notificationTitle)) {
                throw new RuntimeException("Empty title");
            }
            if (TextUtils.isEmpty(notificationText)) {
                throw new RuntimeException("Empty body");
            }

            return new FRCNotification(
                    notificationId,
                    notificationTitle,
                    notificationText,
                    notificationTitleParams,
                    notificationTextParams,
                    notificationDataParams
            );
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse notification data", e);
            return null;
        }
    }

    public void setLastShowedId(Context context, int lastShowedId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // commit writes synchronously, so the id is stored before this method returns.
        editor.putInt(LAST_SHOWED_ID_KEY, lastShowedId).commit();
    }

    protected int getNotificationId() {
        return 398;
    }

    /**
     * Small notification icon used on Lollipop and newer. Override it to provide the icon.
     */
    protected int getFallbackIcon() {
        return 0;
    }

    protected String getChannelName() {
        return "Other";
    }

    protected void showNotification(Context context, FRCNotification notification) {

        // create intent and pending intent
        Intent intent = createLaunchIntent(context, notification);
        // Intents that differ only in extras match, so each notification gets its own request code;
        // otherwise FLAG_UPDATE_CURRENT would give notifications still shown the newest extras.
        final PendingIntent launchIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                intent,
                Util.getPendingIntentMutabilityFlag(true) | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // the application icon is used as the small icon only before Lollipop
        int normalIcon = context.getApplicationInfo().icon;
        boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        String channelId = getChannelId();

        // prepare notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        // small icon is here
        notificationBuilder.setSmallIcon(preLollipop ? normalIcon : getFallbackIcon());
        notificationBuilder.setContentTitle(notification.getTitle());
        notificationBuilder.setContentText(notification.getBody());
        notificationBuilder.setContentIntent(launchIntent);
        notificationBuilder.setAutoCancel(true);
        // set default notification sound
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // larger icon is here
        if (!preLollipop) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), normalIcon));
        }

        // show the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so calling
            // this on every notification is harmless. Only the name is updated.
            NotificationChannel channel = new NotificationChannel(channelId, getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // Every notification uses the same id, so this time-based tag is what keeps them from
        // replacing each other. Two notifications posted in the same millisecond would still
        // collide.
        String notificationTag = String.valueOf(System.currentTimeMillis());
        notificationManager.notify(
                notificationTag,
                getNotificationId(),
                notificationBuilder.build()
        );
    }

    @Override
    public ListenableFuture startWork() {

        final Context context = getApplicationContext();
        // The future has to be completed on every path, or the work never finishes.
        final SettableFuture future = SettableFuture.create();

        String label = inputData != null ? inputData.getString(PARAM_LABEL_KEY) : null;

        if (TextUtils.isEmpty(label)) { // the future has to be completed, so it is done early
            Log.e(TAG, "No label in job's extras, aborting");
            future.set(new ListenableWorker.Result.Failure());
            return future;
        }

        com.google.firebase.remoteconfig.a_2 frc = com.google.firebase.remoteconfig.a_2.g();
        // startWork returns before the fetch ends. After this point only the listener holds the
        // future, so completing it is up to the listener.
        frc.e()
                .addOnCompleteListener(new FRCFetchCompleteListener(this, label, future, context));

        return future;
    }

}
