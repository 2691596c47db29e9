package com.mobile.bizo.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 *  Helper class that can read last logcat entries and send them to Google Crashlytics.
  */
public class LogcatCrashlytics {
	private static final int DEFAULT_MAX_LINES = 200;
	private static final int DEFAULT_MAX_BYTES = 32 * 1024;
	private static final String TAG = "LogcatCrashlytics";
	
	private static final int DEFAULT_WAIT_TIME_IN_MILLIS = 500;
	
	/**
	 * Used to set default uncaught exception handler which include last logcat logs in Crashlytics report.
	 */
	public static void install() {
		install(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
	}
	
	/**
	 * Used to set default uncaught exception handler which include last logcat logs in Crashlytics report.
	 * 
	 * @param maxLines maximum number of last line that can be sent
	 * @param maxBytes maximum number of bytes that can be sent
	 */
	public static void install(final int maxLines, final int maxBytes) {
		// The previous handler is kept and called afterwards, so normal crash handling still runs.
		// Each install wraps the current handler again, so installing twice logs logcat twice.
		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				logLogcat(maxLines, maxBytes);
				try {
					// Waits 500 ms after logging before the previous handler runs; an interrupt
					// just ends the wait.
					Thread.sleep(DEFAULT_WAIT_TIME_IN_MILLIS);
				} catch (Throwable e) {
					// Ignore
				}
				if (defaultUncaughtExceptionHandler != null) {
					defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
				}
			}
		});
	}
	
	public static void logLogcat() {
		logLogcat(DEFAULT_MAX_LINES, DEFAULT_MAX_BYTES);
	}
	
	public static void logLogcat(final int maxLines, final int maxBytes) {
		try {
			// -t keeps only the last maxLines lines; threadtime adds time, pid and tid to each
			// line.
			Process process = Runtime.getRuntime().exec("logcat -t " + maxLines + " -v threadtime");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			List<String> logLines = new LinkedList<String>();
			
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				logLines.add(line);
			}
			bufferedReader.close();
			process.destroy();
			
			int firstLogLine = 0;
			int bytes = 0;
			// Walks from the newest line back, summing bytes (default charset). The line that
			// reaches maxBytes and all older ones are dropped. With 200-byte lines and 32768, 163
			// lines sum to 32600, the 164th reaches 32800, so the newest 163 are kept.
			for(int i = logLines.size() - 1; i >= 0; i--) {
				bytes += logLines.get(i).getBytes().length;
				if (bytes >= maxBytes) {
					firstLogLine = i+1;
					break;
				}
			}
			
			for(int i = firstLogLine; i < logLines.size(); i++) {
				// The "|| " prefix sets logcat lines apart from other log lines.
				FirebaseCrashlytics.getInstance().log("|| " + logLines.get(i));
			}
		} catch (Throwable e) {
			// Any failure is logged locally and leaves one marker line in the report.
			Log.e(TAG, "Failed to save logcat", e);
			FirebaseCrashlytics.getInstance().log("Failed to save logcat");
		}
	}
}
