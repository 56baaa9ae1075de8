/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: where channels register
 * their handlers by name.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);
}
