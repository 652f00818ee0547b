/*
 * Holds the events waiting to be sent, with every access under the object's lock. A caller can
 * send a snapshot copy and then pass that same list to removeAll, so events added while it was
 * sending stay queued.
 */
package core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The events waiting to be sent, oldest first. */
public class Cache {
    private final List<JSONObject> events = new ArrayList<>();

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    /**
     * The copy lets a caller iterate or send without holding the lock.
     */
    public synchronized List<JSONObject> snapshot() {
        return new ArrayList<>(events);
    }

    public synchronized void removeAll(List<JSONObject> sent) {
        events.removeAll(sent);
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized void clear() {
        events.clear();
    }
}
