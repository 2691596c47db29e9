/*
 * Stores the user's age and personalized-ads choice in a private preferences file, decides from
 * the device's country whether the consent question applies, runs code behind the write-storage
 * permission and routes the retained-instance calls to custom names. The static consent helpers
 * need only a Context, so other classes can call them without an activity. A permission request
 * parks its two callbacks in fields until onRequestPermissionsResult picks one, clears both and
 * runs it, so only the latest request's callbacks survive.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Base activity of the library: age and ads consent settings, the storage permission request and
 * the retained instance.
 */
public class AppLibraryActivity extends Activity {

    private static final String LOG_TAG = "AppLibraryActivity";
    private static final String PREFERENCES_NAME = "appLibraryPreferences";
    private static final String KEY_USER_AGE = "userAge";
    private static final String KEY_PERSONALIZED_ADS = "personalizedAdsAccepted";
    private static final int ADULT_AGE = 18;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * results of other requests are ignored.
     */
    private static final int REQUEST_WRITE_EXTERNAL = 7001;

    /** EEA countries and the United Kingdom. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB"));

    /**
     * Callbacks waiting for the permission answer; both are cleared once it arrives.
     */
    private Runnable onPermissionGranted;
    private Runnable onPermissionDenied;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False when no age has been stored.
     */
    public static boolean isUserAdult(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // contains is checked first so a missing age is not read as the default 0; with ADULT_AGE
        // 18, a stored 17 gives false and 18 gives true.
        return prefs.contains(KEY_USER_AGE) && prefs.getInt(KEY_USER_AGE, 0) >= ADULT_AGE;
    }

    /**
     * Country from the SIM, then the network, then the default locale.
     */
    public static boolean isGDPRRequired(Context context) {
        String country = null;
        try {
            // A failing telephony lookup is only logged; the locale fallback below still runs.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                // An empty SIM country falls through to the network country.
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            Log.w(LOG_TAG, "Cannot read the country: " + e);
        }
        if (TextUtils.isEmpty(country)) {
            // The locale's country can be empty, which matches no entry and yields false.
            country = Locale.getDefault().getCountry();
        }
        // Upper-casing with Locale.US turns a lowercase code such as "de" into the set's "DE"
        // whatever the device language.
        return country != null && GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }

    /**
     * True once a personalized ads choice has been stored.
     */
    public static boolean isGDPRAccepted(Context context) {
        // Any call to setPersonalizedAdsAccepted, with true or false, makes this return true,
        // because only the key's presence is checked.
        return getPreferences(context).contains(KEY_PERSONALIZED_ADS);
    }

    public static boolean isPersonalizedAdsAccepted(Context context) {
        // Defaults to false, so personalized ads stay off until a choice is stored.
        return getPreferences(context).getBoolean(KEY_PERSONALIZED_ADS, false);
    }

    public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
        // commit writes synchronously, so an immediate isGDPRAccepted or isPersonalizedAdsAccepted
        // sees the new value.
        getPreferences(context).edit().putBoolean(KEY_PERSONALIZED_ADS, accepted).commit();
    }

    /**
     * Purchase hook for subclasses; empty here.
     */
    protected void onItemBought(String productId, boolean consumed) {
    }

    /**
     * Runs granted at once when the permission is held, else asks for it and runs granted or
     * denied from onRequestPermissionsResult.
     */
    public void requestWriteExternalPermissionOrRun(Runnable granted, Runnable denied) {
        // Before API 23 the permission is granted at install, so the action runs without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (granted != null) {
                granted.run();
            }
            return;
        }
        // Stored before requestPermissions because the answer arrives later in
        // onRequestPermissionsResult; a second request before that answer overwrites the first
        // pair.
        onPermissionGranted = granted;
        onPermissionDenied = denied;
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_WRITE_EXTERNAL) {
            return;
        }
        boolean granted = false;
        // Loops only to the shorter array's length; an empty result leaves granted false, so the
        // denied callback runs.
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        Runnable action = granted ? onPermissionGranted : onPermissionDenied;
        // Fields are cleared before the action runs, so a callback that requests again keeps the
        // fresh callbacks it stores.
        onPermissionGranted = null;
        onPermissionDenied = null;
        if (action != null) {
            action.run();
        }
    }

    protected void showAdsWindow() {
        // The house-ads window is part of the library's promotion code, which this build lacks.
        Log.i(LOG_TAG, "showAdsWindow: no ads window in this build");
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Forwards the platform hook to the custom name, so subclasses override
        // onRetainCustomNonConfigurationInstance and read the value back with
        // getLastCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Object kept across a configuration change; see getLastCustomNonConfigurationInstance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        // Null by default, so nothing is retained.
        return null;
    }

    public Object getLastCustomNonConfigurationInstance() {
        return getLastNonConfigurationInstance();
    }
}
