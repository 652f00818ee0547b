// Stand-in for the vendor SDK's native audio entry points (libpgJNI, not to be had): keeps, per input
// id, whether it is open and how many recorded bytes were handed over.
package com.briletor.plugin.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class pgSysJNI {
    public static final Map<Integer, Boolean> inputOpen = new ConcurrentHashMap<>();
    public static final Map<Integer, Long> inputBytes = new ConcurrentHashMap<>();

    public static void AudioInOnOpen(int id) {
        inputOpen.put(id, true);
    }

    public static void AudioInOnRecord(int id, byte[] data, int len) {
        inputBytes.merge(id, (long) len, Long::sum);
    }

    public static void AudioInOnClose(int id) {
        inputOpen.put(id, false);
    }
}
