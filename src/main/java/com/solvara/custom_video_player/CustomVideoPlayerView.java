/*
 * Shows an RTSP stream as a Flutter platform view backed by an ImageView. The constructor reads
 * the "url" argument, listens on the "rtsp_player" channel and starts two threads. One runs the
 * client's play call, whose frame callbacks fill a small synchronized buffer. The other drains
 * that buffer at most once every 33 ms and turns each RGB frame into a bitmap on the view's
 * thread. Cleanup, reached from dispose or a "dispose" channel call, stops the client and sets the
 * flags that end the drain loop.
 */
package com.solvara.custom_video_player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.potterhsu.rtsplibrary.NativeCallback;
import com.potterhsu.rtsplibrary.RtspClient;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CustomVideoPlayerView implements PlatformView, MethodChannel.MethodCallHandler, NativeCallback {

  /**
   * onFrame posts through this main-looper handler so the init_result call to Dart runs on the UI
   * thread.
   */
  private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
  private boolean isInitialized = false;

  private String rtspUrl;
  private RtspClient rtspClient;
  private final MethodChannel methodChannel;

  private int rtspWidth;
  private int rtspHeight;

  private ImageView imageView;

  long lastFrameTime = 0;
  /**
   * Volatile so the decode thread sees cleanup's write without locking.
   */
  volatile boolean stopDecodeThread = false;
  /**
   * The frame callback adds to this list and the decode loop removes from it; the synchronized
   * wrapper makes each add, size and remove call atomic on its own.
   */
  private final List<byte[]> frameBuff = Collections.synchronizedList(new ArrayList<>());

  private volatile boolean isDisposed = false;

  /**
   * args must be a Map with a String under "url", or the casts throw.
   */
  public CustomVideoPlayerView(Context context, BinaryMessenger messenger, Object args) {
    rtspUrl = (String) ((Map) args).get("url");

    methodChannel = new MethodChannel(messenger, "rtsp_player");
    methodChannel.setMethodCallHandler(this);

    rtspClient = new RtspClient(this);

    imageView = new ImageView(context);
    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


    playRtsp();
  }

  @Override
  public void onFrame(byte[] bytes, int length, int width, int height) {
    if (!isInitialized) {
      isInitialized = true;
      uiThreadHandler.post(new Runnable() {
        @Override
        public void run() {
          methodChannel.invokeMethod("init_result", isInitialized);
        }
      });
    }
    // Drop frames while the buffer already holds more than one
    if (frameBuff.size() > 1) return;
    // Every buffered frame shares these two fields, so writeFrame renders with the size from the
    // latest callback.
    rtspWidth = width;
    rtspHeight = height;
    frameBuff.add(bytes);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Dart can stop playback through the channel before the view itself is disposed; both paths
    // end in cleanup.
    if ("dispose".equals(call.method)) {
      cleanup();
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onFlutterViewAttached(View flutterView) {

  }

  @Override
  public void onFlutterViewDetached() {

  }

  @Override
  public View getView() {
    return imageView;
  }

  @Override
  public void dispose() {
    cleanup();
  }

  private void writeFrame(byte[] frame) {
    if (frame == null) return;
    imageView.post(new Runnable() {
      @Override
      public void run() {
        int width = rtspWidth;
        int height = rtspHeight;
        // The long multiply avoids int overflow, for example 40000 x 40000 x 3 = 4.8 billion, and
        // frames shorter than that product are skipped.
        if (width <= 0 || height <= 0 || (long) width * height * 3 > frame.length) return;
        // Frame is packed RGB, three bytes per pixel
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
          int r = frame[i * 3];
          int g = frame[i * 3 + 1];
          int b = frame[i * 3 + 2];
          // Java bytes are signed, so adding 256 maps -1 back to 255 before the color is built.
          if (r < 0) r += 256;
          if (g < 0) g += 256;
          if (b < 0) b += 256;
          colors[i] = Color.rgb(r, g, b);
        }
        Bitmap bmp = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        imageView.setImageBitmap(bmp);
      }
    });
  }

  void playRtsp() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs on its own thread so the constructor does not wait for play to return.
        rtspClient.play(rtspUrl);
        isInitialized = true;
      }
    }).start();
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (!stopDecodeThread) {
          if (isDisposed) return;
          if (frameBuff.size() == 0) continue;
          // Show at most one frame every 33 ms
          if ((System.nanoTime() - lastFrameTime) < 33000000) continue;
          lastFrameTime = System.nanoTime();
          // remove(0) takes the oldest frame, and writeFrame posts its conversion to the view's
          // thread.
          writeFrame(frameBuff.remove(0));
        }
      }
    }).start();
  }

  private void cleanup() {
    if (rtspClient != null) {
      rtspClient.stop();
    }
    // The two flags end the decode loop on its next pass, and resetting isInitialized lets a later
    // first frame send init_result again.
    stopDecodeThread = true;
    isDisposed = true;
    isInitialized = false;
  }
}
