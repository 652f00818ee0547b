package core;

import android.util.Log;

public final class Utils {
    /** Logs message and answers true when the flag says it is initialized already. */
    public static boolean isAlreadyInitialized(boolean initialized, String message) {
        if (initialized) {
            Log.w(Logger.TAG, message);
        }
        return initialized;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
