/*
 * Rates the device as low, mid or high for beauty effects by reading Linux sysfs and procfs files.
 * judgeDeviceLevel scores the core count, then the highest per-core max frequency, then optionally
 * the total memory, each against a high and a mid threshold, and keeps the lowest score. Each
 * reader parses its own file through read. The core count also bounds which per-core frequency
 * files are tried.
 */
package beauty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Judges the device level for beauty effects from the CPU and, when asked, the total memory. The
 * lowest of the levels wins.
 */
public class FuDeviceUtils {
    public static final int DEVICE_LEVEL_LOW = 0;
    public static final int DEVICE_LEVEL_MID = 1;
    public static final int DEVICE_LEVEL_HIGH = 2;

    public static final int HIGH_CPU_CORES = 8;
    public static final int MID_CPU_CORES = 6;
    public static final long HIGH_CPU_FREQ_KHZ = 2_400_000;
    public static final long MID_CPU_FREQ_KHZ = 1_800_000;
    public static final long HIGH_MEMORY_KB = 6L * 1024 * 1024;
    public static final long MID_MEMORY_KB = 4L * 1024 * 1024;

    private static final String CPU_DIR = "/sys/devices/system/cpu";
    private static final String MEMINFO = "/proc/meminfo";

    public static int judgeDeviceLevel(boolean withMemory) throws IOException {
        int cores = getCpuCores();
        // For example, 8 cores scores HIGH, but a top frequency of 2,200,000 kHz then scores MID,
        // so the result becomes MID.
        int level = levelOf(cores, HIGH_CPU_CORES, MID_CPU_CORES);
        long maxFreq = getCpuMaxFreqKHz(cores);
        // A max frequency of 0 means no core showed one, and the frequency then does not lower the
        // level.
        if (maxFreq > 0) {
            level = Math.min(level, levelOf(maxFreq, HIGH_CPU_FREQ_KHZ, MID_CPU_FREQ_KHZ));
        }
        if (withMemory) {
            level = Math.min(level, levelOf(getTotalMemoryKB(), HIGH_MEMORY_KB, MID_MEMORY_KB));
        }
        return level;
    }

    private static int levelOf(long value, long high, long mid) {
        // Thresholds are inclusive: a value equal to high scores HIGH, and one equal to mid scores
        // MID.
        return value >= high ? DEVICE_LEVEL_HIGH : value >= mid ? DEVICE_LEVEL_MID : DEVICE_LEVEL_LOW;
    }

    /** Cores from the possible-CPU range, e.g. "0-7" gives 8. */
    public static int getCpuCores() throws IOException {
        int cores = 0;
        for (String range : read(CPU_DIR + "/possible").trim().split(",")) {
            String[] ends = range.split("-");
            // A single number such as "5" counts as one core, so "0-3,5" gives 5.
            cores += ends.length == 2 ? Integer.parseInt(ends[1]) - Integer.parseInt(ends[0]) + 1 : 1;
        }
        return cores;
    }

    /** The highest max frequency among the cores that show one, or 0 where none does. */
    public static long getCpuMaxFreqKHz(int cores) {
        long max = 0;
        for (int i = 0; i < cores; i++) {
            File file = new File(CPU_DIR + "/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try {
                max = Math.max(max, Long.parseLong(read(file.getPath()).trim()));
            } catch (IOException | NumberFormatException ignored) {
                // this core shows no frequency
            }
        }
        return max;
    }

    public static long getTotalMemoryKB() throws IOException {
        for (String line : read(MEMINFO).split("\n")) {
            if (line.startsWith("MemTotal:")) {
                // Strips every non-digit, so "MemTotal: 3891234 kB" gives 3891234, which is below
                // MID_MEMORY_KB (4194304) and scores LOW.
                return Long.parseLong(line.replaceAll("\\D+", ""));
            }
        }
        throw new IOException("MemTotal not found in " + MEMINFO);
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
