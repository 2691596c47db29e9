/*
 * Sends a report to Firebase Crashlytics in three steps: it logs recent logcat lines, copies each
 * custom log entry into a prefixed custom key, and then records the exception.
 */
package com.mobile.bizo.common;

import java.util.Map;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger extends AcraLogger {

	public CrashlyticsLogger(String tag) {
		super(tag);
	}
	
	@Override
	public void sendReport(Throwable exception) {
		// Include last logcat logs
		LogcatCrashlytics.logLogcat();

		// Include custom log data
		synchronized (customLogs) {
			for (Map.Entry<String, String> entry : customLogs.entrySet()) {
				String customLog = entry.getValue();

				// Trim log if it is too long
				if (maxCustomDataStartLength > 0 && maxCustomDataEndLength > 0 && customLog.length() > maxCustomDataStartLength + maxCustomDataEndLength) {
					String logStart = customLog.substring(0, maxCustomDataStartLength);
					String logEnd = customLog.substring(customLog.length() - maxCustomDataEndLength);
					customLog = logStart + " ...... " + logEnd;
				}

				FirebaseCrashlytics.getInstance().setCustomKey(customDataPrefix + entry.getKey(), customLog);
			}
		}

		if (exception != null) {
			FirebaseCrashlytics.getInstance().recordException(exception);
		} else {
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Unknown exception"));
		}
	}
}
