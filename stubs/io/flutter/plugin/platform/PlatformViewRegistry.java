// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.plugin.platform;

/** Implemented by the engine, which creates a view through the factory registered for its type. */
public interface PlatformViewRegistry {
  boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
