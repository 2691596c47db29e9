/*
 * Each getter returns the remote value only when the AppLibraryApp application enables remote
 * config and the key's value, read as a string, is non-empty; an empty string counts as unset and
 * yields the caller's default. The application context must be an AppLibraryApp or the cast
 * throws.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Reads Firebase Remote Config values when remote config is enabled, falling back to the given defaults.
 */
public class FirebaseHelper {

    /**
     * The value is not parsed here; any non-empty string is handed to getBoolean for conversion.
     */
    public static Boolean getFCMBoolean(Context context, String key, Boolean defaultValue) {
        if (((AppLibraryApp)context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
            if (!TextUtils.isEmpty(FirebaseRemoteConfig.getInstance().getString(key))) {
                return FirebaseRemoteConfig.getInstance().getBoolean(key);
            }
        }

        return defaultValue;

    }

    public static Long getFCMLong(Context context, String key, Long defaultValue) {
        if (((AppLibraryApp)context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
            String value = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    // A value that is not a whole number, such as "1.5" or "abc", throws
                    // NumberFormatException and yields the default, while "42" yields 42.
                    return Long.parseLong(value);
                } catch (RuntimeException e) {
                    return defaultValue;
                }
            }
        }

        return defaultValue;
    }

    public static String getFCMString(Context context, String key, String defaultValue) {
        if (((AppLibraryApp)context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
            String string = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(string)) {
                return string;
            }
        }

        return defaultValue;
    }

    public static Double getFCMDouble(Context context, String key, Double defaultValue) {
        if (((AppLibraryApp)context.getApplicationContext()).isFirebaseRemoteConfigEnabled()) {
            String value = FirebaseRemoteConfig.getInstance().getString(key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    // Parsing accepts forms like "0.25" or "1e3"; anything unparseable returns the
                    // default.
                    return Double.parseDouble(value);
                } catch (RuntimeException e) {
                    return defaultValue;
                }
            }

        }

        return defaultValue;
    }

}
