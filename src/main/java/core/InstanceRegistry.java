/*
 * Keeps one AppLog instance per app id in a static map shared across the process.
 */
package core;

import applog.AppLogApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The initialized AppLog instances by app id. */
public final class InstanceRegistry {
    /**
     * A ConcurrentHashMap rejects null keys, so a null app id throws in both methods; registering
     * an id again replaces the earlier instance.
     */
    private static final Map<String, AppLogApi> instances = new ConcurrentHashMap<>();

    public static void register(String appId, AppLogApi instance) {
        instances.put(appId, instance);
    }

    public static AppLogApi getInstance(String appId) {
        return instances.get(appId);
    }
}
