// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
// It encodes nothing: calls cross the stand-in messenger as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
