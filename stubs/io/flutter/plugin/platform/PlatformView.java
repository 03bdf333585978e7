// Stand-in for the Flutter embedding (the engine that hosts this plugin): only what the plugin calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  default void onFlutterViewAttached(View flutterView) {
  }

  default void onFlutterViewDetached() {
  }

  void dispose();
}
