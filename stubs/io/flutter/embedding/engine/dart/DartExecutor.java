// Stand-in for the Flutter engine's DartExecutor (the engine is not served). It is the engine's one
// BinaryMessenger, keeping a handler per channel name, and it lets a caller play the Dart side: call a
// method and read its reply, listen to or cancel an event channel, and take, in order, everything that
// Java sent to the Dart side. No codec: Java objects pass as they are.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DartExecutor implements BinaryMessenger {

    /** One thing that Java sent to the Dart side. */
    public static final class Message {
        public final String channel;
        public final String kind;
        public final Object value;

        Message(String channel, String kind, Object value) {
            this.channel = channel;
            this.kind = kind;
            this.value = value;
        }

        @Override
        public String toString() {
            return channel + " " + kind + " " + value;
        }
    }

    /** The reply to one call from the Dart side; outcome stays null until Java answers. */
    public final class Reply implements MethodChannel.Result {
        private final String channel;
        private final String method;
        public volatile String outcome;
        public volatile Object value;

        public Reply(String channel, String method) {
            this.channel = channel;
            this.method = method;
        }

        private synchronized void answer(String outcome, Object value) {
            if (this.outcome != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.outcome = outcome;
            send(channel, "reply " + method + " " + outcome, value);
        }

        @Override
        public void success(Object result) {
            answer("success", result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer("error", errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null);
        }
    }

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private final Queue<Message> toDart = new ConcurrentLinkedQueue<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, String kind, Object value) {
        toDart.add(new Message(channel, kind, value));
    }

    /**
     * Calls a method as the Dart side does; a channel without a handler answers "missingPlugin", and
     * a handler that throws is logged and answered with error code "error" and the exception's message.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel, method);
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            try {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
                reply.error("error", e.getMessage(), null);
            }
        } else {
            reply.answer("missingPlugin", null);
        }
        return reply;
    }

    /** Starts listening to an event channel; answers false when it has no handler. */
    public boolean listen(final String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        ((EventChannel.StreamHandler) handler).onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                send(channel, "event", event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(channel, "eventError", errorCode + ": " + errorMessage);
            }

            @Override
            public void endOfStream() {
                send(channel, "endOfStream", null);
            }
        });
        return true;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) {
            ((EventChannel.StreamHandler) handler).onCancel(arguments);
        }
    }

    /** The oldest thing Java sent to the Dart side that was not taken yet, or null. */
    public Message take() {
        return toDart.poll();
    }
}
