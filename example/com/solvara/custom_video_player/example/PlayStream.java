// The example: does the part of Flutter's engine for the plugin, under Robolectric (the Android host),
// and writes the frame that the player view shows to a PNG. Its README command starts it; the test
// run leaves it out.
package com.solvara.custom_video_player.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.solvara.custom_video_player.CustomVideoPlayerPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode gives real Bitmap pixels and real PNG compression, rather than shadowed
 * placeholders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayStream {

  /**
   * Limits the wait loop to 30 000 ms; the failure message divides it down to 30 s.
   */
  private static final long TIME_LIMIT_MILLIS = 30_000;

  /**
   * Volatile so that a write from whichever thread calls send is seen by the wait loop on the test
   * thread.
   */
  private volatile boolean initResult = false;
  /**
   * Filled when the plugin sets its handlers; the "rtsp_player" entry is used at the end to send
   * dispose.
   */
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /** Plays the Dart side: prints what arrives on "rtsp_player". */
  private final BinaryMessenger dart = new BinaryMessenger() {
    @Override
    public void send(String channel, MethodCall call) {
      System.out.println(channel + ": " + call.method + " " + call.arguments);
      // Only init_result on "rtsp_player" marks readiness; every other call is only printed.
      if ("rtsp_player".equals(channel) && "init_result".equals(call.method)) initResult = true;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      handlers.put(channel, handler);
    }
  };

  @Test
  public void play() throws Exception {
    // Both values come from -D system properties; url becomes the view's "url" creation param, and
    // png is the output path.
    String url = System.getProperty("url");
    String png = System.getProperty("png");
    Map<String, PlatformViewFactory> factories = new HashMap<>();
    // The registry lambda keeps each factory by id and returns true only for an id not registered
    // before.
    new CustomVideoPlayerPlugin().onAttachedToEngine(
        new FlutterPluginBinding(dart, (id, factory) -> factories.put(id, factory) == null));

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PlatformView view = factories.get("rtsp_player_view").create(activity, 0, Collections.singletonMap("url", url));
    ImageView imageView = (ImageView) view.getView();
    // In the activity's window, the work the view posts to the main looper runs when the loop
    // idles it.
    activity.setContentView(imageView);

    long deadline = System.currentTimeMillis() + TIME_LIMIT_MILLIS;
    // Leaves the loop once both init_result has arrived and a drawable is shown, or the deadline
    // passes. Each pass idles the main looper so posted frames are applied.
    while (!(initResult && imageView.getDrawable() != null) && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }

    // Only the drawable decides success, so a frame is written even if init_result never arrived;
    // the printed line reports initResult.
    if (imageView.getDrawable() != null) {
      Bitmap frame = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
      try (FileOutputStream out = new FileOutputStream(png)) {
        // PNG is lossless, so the quality value of 100 is ignored by compress.
        frame.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("init_result: " + initResult + "; frame " + frame.getWidth() + "x" + frame.getHeight()
          + " written to " + png);
    } else {
      System.out.println("Nothing came from " + url + " within " + TIME_LIMIT_MILLIS / 1000 + " s.");
    }
    // Dispose is sent as the Dart side would send it, on both paths, so the player stops before
    // the run ends.
    handlers.get("rtsp_player").onMethodCall(new MethodCall("dispose", null), new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        System.out.println("rtsp_player: dispose done");
      }

      @Override
      public void notImplemented() {
        System.out.println("rtsp_player: dispose not implemented");
      }
    });
  }
}
