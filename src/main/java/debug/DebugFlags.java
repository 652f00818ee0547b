package debug;

/** The process-wide debug switch of AppLog. */
public final class DebugFlags {
    private static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }
}
