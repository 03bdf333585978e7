// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {

  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** What the engine hands a plugin: the channel messenger and the platform view registry. */
  class FlutterPluginBinding {
    private final BinaryMessenger binaryMessenger;
    private final PlatformViewRegistry platformViewRegistry;

    /**
     * Unlike Flutter's, this constructor takes only these two.
     */
    public FlutterPluginBinding(BinaryMessenger binaryMessenger, PlatformViewRegistry platformViewRegistry) {
      this.binaryMessenger = binaryMessenger;
      this.platformViewRegistry = platformViewRegistry;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return platformViewRegistry;
    }
  }
}
