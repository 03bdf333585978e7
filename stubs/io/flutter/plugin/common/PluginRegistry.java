// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.plugin.common;

import io.flutter.plugin.platform.PlatformViewRegistry;

public interface PluginRegistry {

  /** The older plugin API's view of the engine. */
  interface Registrar {
    PlatformViewRegistry platformViewRegistry();

    BinaryMessenger messenger();
  }
}
