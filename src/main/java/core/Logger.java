/*
 * Writes debug-level messages under the AppLog tag, unless this instance's log has been switched
 * off.
 */
package core;

import android.util.Log;

/** An instance's log, which can be switched off. */
public class Logger {
    public static final String TAG = "AppLog";
    /**
     * Volatile, so a switch made on one thread is seen by logging on others.
     */
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void log(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }
}
