package applog;

import org.json.JSONObject;

/** The configuration last applied to an instance. */
public class Settings {
    public final JSONObject values;

    public Settings(JSONObject values) {
        this.values = values;
    }
}
