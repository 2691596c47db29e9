/*
 * FileFilter that accepts files whose whole name is "cpu" followed by digits.
 */
package dalvitor.actionmovie.free;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu/: "cpu0", "cpu1" and so on, but not
 * "cpufreq" or "cpuidle".
 */
class CpuCoreFilter implements FileFilter {
    private static final Pattern CORE_PATTERN = Pattern.compile("cpu[0-9]+");

    @Override
    public boolean accept(File file) {
        // matches requires the entire name to fit, so "cpu0" passes but "cpu0x" does not.
        return CORE_PATTERN.matcher(file.getName()).matches();
    }
}
