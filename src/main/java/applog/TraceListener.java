/*
 * Notified when a trace starts, updates and ends, each keyed by a long session id and a scene
 * name; only start and update carry nullable extras.
 */
package applog;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface TraceListener {
    void onTraceStart(long sessionId, @NonNull String scene, @Nullable JSONObject extras);

    void onTraceEnd(long sessionId, @NonNull String scene);

    void onTraceUpdate(long sessionId, @NonNull String scene, @Nullable JSONObject extras);
}
