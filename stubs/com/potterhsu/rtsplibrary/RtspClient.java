// Replacement for the native RTSP client library: it hands opening and decoding on to FFmpeg
// through JavaCV, so rtsp:// URLs and local video files both play.
package com.potterhsu.rtsplibrary;

import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

public class RtspClient {

  /** FFmpeg's socket timeout: a dead URL returns instead of blocking, on opening and on reading. */
  private static final int SOCKET_TIMEOUT_MICROS = 5_000_000;

  private final NativeCallback callback;
  private volatile boolean stopped = false;

  public RtspClient(NativeCallback callback) {
    this.callback = callback;
  }

  /**
   * Opens the URL and hands each decoded frame to the callback until the stream ends or stop() is
   * called. Blocks meanwhile; returns 0 then, or -1 when the URL can't be opened or read.
   */
  public int play(String url) {
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(url)) {
      grabber.setOption("rtsp_transport", "tcp");
      grabber.setOption("timeout", String.valueOf(SOCKET_TIMEOUT_MICROS));
      grabber.setPixelFormat(avutil.AV_PIX_FMT_RGB24);
      grabber.start();
      Frame frame;
      while (!stopped && (frame = grabber.grabImage()) != null) {
        byte[] bytes = packedRgb(frame);
        callback.onFrame(bytes, bytes.length, frame.imageWidth, frame.imageHeight);
      }
      return 0;
    } catch (FrameGrabber.Exception e) {
      return -1;
    }
  }

  public void stop() {
    stopped = true;
  }

  /** Copies the frame row by row: FFmpeg may pad each row up to imageStride bytes. */
  private static byte[] packedRgb(Frame frame) {
    ByteBuffer image = (ByteBuffer) frame.image[0];
    int rowBytes = frame.imageWidth * 3;
    byte[] bytes = new byte[rowBytes * frame.imageHeight];
    for (int y = 0; y < frame.imageHeight; y++) {
      image.position(y * frame.imageStride);
      image.get(bytes, y * rowBytes, rowBytes);
    }
    return bytes;
  }
}
