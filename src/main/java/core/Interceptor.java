package core;

import org.json.JSONObject;

/** Sees each event before it is queued; answering false drops it. */
public interface Interceptor {
    boolean accept(String eventName, JSONObject event);
}
