/*
 * Stand-in for Flutter's embedding (io.flutter.embedding.engine.dart.DartExecutor). It is the
 * messenger: it keeps the handlers the app registers, by channel name, and lets the Dart side
 * (the start, the tests) call a method on a channel and listen to an event channel. Values pass
 * as Java objects; no message codec is involved.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    public Map<String, MethodChannel.MethodCallHandler> getMethodHandlers() {
        return methodHandlers;
    }

    public Map<String, EventChannel.StreamHandler> getStreamHandlers() {
        return streamHandlers;
    }

    /** Dart's invokeMethod: the answer comes back through result; an unknown channel is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart's receiveBroadcastStream().listen: events arrive on sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("no stream handler on " + channel);
        }
        handler.onListen(arguments, sink);
    }
}
