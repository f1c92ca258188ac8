// Stand-in for the Flutter embedding's BinaryMessenger: where a method channel registers its
// handler under the channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
