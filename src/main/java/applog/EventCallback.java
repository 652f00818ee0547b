/*
 * Receives instance notifications: named events with string data, launch ids, A/B and config JSON
 * with a first-time flag, and record data.
 */
package applog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface EventCallback {
    void onEvent(@NonNull String eventName, @NonNull String data, @NonNull String param);

    void onLaunch(@NonNull String clientAutoId, @NonNull String ssId);

    void onAbTest(boolean isFirst, @NonNull JSONObject abConfig);

    /**
     * The only method here allowed to throw JSONException, so code invoking it must handle that;
     * only localId may be null.
     */
    void onRecord(boolean isFirst, @Nullable String localId, @NonNull String webviewJsStr, @NonNull String webviewTag, @NonNull String deviceId, @NonNull String installId, @NonNull String domain) throws JSONException;

    void onConfig(boolean isFirst, @Nullable JSONObject result);
}
