// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.plugin.common;

/**
 * Carries method calls between the channels on this side and whoever plays the Dart side, which
 * implements it; calls are passed as they are, with no message encoding.
 */
public interface BinaryMessenger {

  /** Sends a call from this side to the Dart side on the named channel. */
  void send(String channel, MethodCall call);

  /** Sets the handler for the calls that the Dart side sends on the named channel. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
