// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served). No codec: Java objects
// pass to and from the Dart side as they are.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Keeps the Java handler of a channel (a MethodCallHandler or a StreamHandler); null removes it. */
    void setMessageHandler(String channel, Object handler);

    /** Sends something to the Dart side: kind is e.g. "invoke name" or "event". */
    void send(String channel, String kind, Object value);
}
