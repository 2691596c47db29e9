package com.mobile.bizo.common;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Crashlytics implementation of class that works like {@link LoggerSP},
 * but logs are also sent to Crashlytics. 
 */
public class LoggerSPCrashlytics extends LoggerSP {

	public LoggerSPCrashlytics(Context context, String tag, int maxCharsToAdd) {
		super(context, tag, maxCharsToAdd);
		// Each new instance installs another chained handler.
		LogcatCrashlytics.install();
	}

	@Override
	public synchronized void log(String message) {
		super.log(message);
		// The local log is already written, so a crash-reporter failure only produces a warning.
		try {
			FirebaseCrashlytics.getInstance().log(message);
		} catch (RuntimeException e) {
			Log.w("LoggerSPCrashlytics", "Logging failed", e);
		}
	}

}
