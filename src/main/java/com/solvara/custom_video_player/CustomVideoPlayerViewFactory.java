/*
 * Builds one player view for each view the engine asks for. Every view gets the messenger that
 * this factory was constructed with, and receives the creation params in args exactly as passed.
 */
package com.solvara.custom_video_player;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class CustomVideoPlayerViewFactory extends PlatformViewFactory {

  private final BinaryMessenger messenger;

  public CustomVideoPlayerViewFactory(BinaryMessenger messenger) {
    super(StandardMessageCodec.INSTANCE);
    this.messenger = messenger;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
    return new CustomVideoPlayerView(context, messenger, args);
  }
}
