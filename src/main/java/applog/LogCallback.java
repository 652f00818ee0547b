/*
 * Receives a log message with an optional throwable attached.
 */
package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LogCallback {
    void log(@NonNull String message, @Nullable Throwable throwable);
}
