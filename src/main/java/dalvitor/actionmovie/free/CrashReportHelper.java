/*
 * Collects key/value pairs from any thread and attaches them, with a fixed key prefix, to a silent
 * ACRA report for a caught throwable.
 */
package dalvitor.actionmovie.free;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;

public class CrashReportHelper {
	private final String prefix;
	/**
	 * A synchronized map, so puts from several threads are safe.
	 */
	private final Map<String, String> customData = Collections.synchronizedMap(new HashMap<String, String>());
	
	public CrashReportHelper(String prefix) {
		this.prefix = prefix;
	}
	
	public void putString(String key, String value) {
		customData.put(key, value);
	}
	
	public void putValue(String key, Object value) {
		customData.put(key, String.valueOf(value));
	}
	
	public void report(Throwable throwable) {
		// Iterating a synchronizedMap requires holding its lock.
		synchronized (customData) {
			for (Map.Entry<String, String> entry : customData.entrySet()) {
				// For example, with the prefix "frame_" the key "time" is sent as "frame_time".
				ACRA.getErrorReporter().putCustomData(prefix + entry.getKey(), entry.getValue());
			}
		}
		ACRA.getErrorReporter().handleSilentException(throwable);
	}
}
