/*
 * Registers a platform view factory under the view type "rtsp_player_view" so Flutter can embed
 * the native player. The legacy registrar and the embedding's attach callback both call the same
 * helper. That helper hands the factory the messenger its views use for their method channels.
 */
package com.solvara.custom_video_player;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class CustomVideoPlayerPlugin implements FlutterPlugin {

  public static void registerWith(PluginRegistry.Registrar registrar) {
    createViewFactory(registrar.platformViewRegistry(), registrar.messenger());
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    createViewFactory(flutterPluginBinding.getPlatformViewRegistry(), flutterPluginBinding.getBinaryMessenger());
  }

  private static void createViewFactory(PlatformViewRegistry platformViewRegistry, BinaryMessenger messenger) {
    platformViewRegistry.registerViewFactory("rtsp_player_view", new CustomVideoPlayerViewFactory(messenger));
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }
}
