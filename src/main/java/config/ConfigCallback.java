package config;

import org.json.JSONObject;

/** Told when a configuration from the collector was applied. */
public interface ConfigCallback {
    void onConfig(JSONObject config);
}
