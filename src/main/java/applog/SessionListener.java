/*
 * Receives timer ticks with the current time, plain ticks, and a final nullable settings object.
 */
package applog;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface SessionListener {
    void onTimer(long currentTime);

    void onTick();

    void onFinish(@Nullable JSONObject settings);
}
