/*
 * Receives tagged stats with optional request context, and session transitions with current and
 * last ids, splash and duration values.
 */
package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface StatsCallback {

    void onStats(@NonNull String tag, @Nullable JSONObject reqContext);

    void onSession(@NonNull String action, @NonNull String sessionId, String lastSessionId, long splash, long duration, String engine);
}
