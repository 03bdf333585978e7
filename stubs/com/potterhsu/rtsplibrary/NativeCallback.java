// Replacement for the native RTSP client library's callback: receives each decoded frame.
package com.potterhsu.rtsplibrary;

public interface NativeCallback {
  /** A frame as packed RGB, 3 bytes a pixel, rows without padding. */
  void onFrame(byte[] bytes, int length, int width, int height);
}
