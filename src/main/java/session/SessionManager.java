package session;

import java.util.UUID;

/** The current session: its id, how many sessions there have been, and when it was last active. */
public class SessionManager {
    private String sessionId;
    private String lastSessionId;
    private int count;
    private long startTime;
    private long lastActiveTime;

    /** Starts a new session at now; answers its id. */
    public synchronized String start(long now) {
        lastSessionId = sessionId;
        sessionId = UUID.randomUUID().toString();
        count++;
        startTime = now;
        lastActiveTime = now;
        return sessionId;
    }

    /** True when the session has been idle longer than timeout ms (a timeout of 0 or less never ends it). */
    public synchronized boolean isIdle(long now, long timeout) {
        return sessionId != null && timeout > 0 && now - lastActiveTime > timeout;
    }

    public synchronized void touch(long now) {
        lastActiveTime = now;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    public synchronized String getLastSessionId() {
        return lastSessionId;
    }

    public synchronized int getCount() {
        return count;
    }

    public synchronized long getStartTime() {
        return startTime;
    }

    public synchronized long getLastActiveTime() {
        return lastActiveTime;
    }
}
