// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

public abstract class PlatformViewFactory {

  /** The creation params reach create() as they are: the codec decodes nothing here. */
  public PlatformViewFactory(StandardMessageCodec createArgsCodec) {
  }

  public abstract PlatformView create(Context context, int viewId, Object args);
}
