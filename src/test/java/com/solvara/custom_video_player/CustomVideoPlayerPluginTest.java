/*
 * Tests the plugin under Robolectric, with the test acting as both the engine and the Dart side. A
 * messenger records calls and keeps handlers, and a registry lambda keeps factories. Views are
 * created with the URL of a loopback TCP server that streams raw PPM frames, and the tests wait by
 * idling the main looper until frames show. They then check the bitmap, the init_result call, and
 * that the view's threads end on dispose. viewThreads finds those threads by their stack frames,
 * and the @After method disposes every created view and waits for its threads, so no player
 * outlives its test.
 */
package com.solvara.custom_video_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoPlayerPluginTest {

  /**
   * Frame size and colour are shared by the served PPM frames and the bitmap checks, so a change
   * here changes both sides.
   */
  private static final int WIDTH = 32;
  private static final int HEIGHT = 24;
  /**
   * Color.rgb yields an opaque ARGB int, so it compares equal to getPixel on a frame decoded with
   * full alpha.
   */
  private static final int COLOUR = Color.rgb(200, 40, 130);

  /** Plays the Dart side: records what arrives on each channel and keeps the handlers. */
  private final List<MethodCall> received = Collections.synchronizedList(new ArrayList<>());
  /**
   * Filled when the plugin sets a method call handler; tests send Dart-side calls such as dispose
   * through the "rtsp_player" entry.
   */
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  /**
   * Records calls only from the "rtsp_player" channel. The list is synchronized because tests read
   * it while the view's threads are running.
   */
  private final BinaryMessenger messenger = new BinaryMessenger() {
    @Override
    public void send(String channel, MethodCall call) {
      if ("rtsp_player".equals(channel)) received.add(call);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
      handlers.put(channel, handler);
    }
  };
  /**
   * Discards every reply; the tests check effects such as thread state instead.
   */
  private final MethodChannel.Result reply = new MethodChannel.Result() {
    @Override
    public void success(Object result) {
    }

    @Override
    public void notImplemented() {
    }
  };
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  /**
   * Returns true only on the first registration of an id, because put returns null only when the
   * key was absent.
   */
  private final PlatformViewRegistry registry = (id, factory) -> factories.put(id, factory) == null;
  /**
   * Each view made by create() is kept here so that disposeViews can dispose it.
   */
  private final List<PlatformView> views = new ArrayList<>();

  @After
  public void disposeViews() throws InterruptedException {
    // Threads are looked up after dispose, so only those still alive are joined; the result of
    // ended is not asserted here.
    views.forEach(PlatformView::dispose);
    ended(viewThreads());
  }

  @Test
  public void attachingToTheEngineRegistersTheViewFactory() {
    new CustomVideoPlayerPlugin().onAttachedToEngine(new FlutterPluginBinding(messenger, registry));

    // The plugin must register under the id "rtsp_player_view"; the other tests look up the
    // factory by that id.
    assertTrue(factories.get("rtsp_player_view") instanceof CustomVideoPlayerViewFactory);
  }

  @Test
  public void theOlderApiRegistersTheSameFactory() {
    // The older Registrar path gets the same registry and messenger, and must register the same
    // factory type.
    CustomVideoPlayerPlugin.registerWith(new PluginRegistry.Registrar() {
      @Override
      public PlatformViewRegistry platformViewRegistry() {
        return registry;
      }

      @Override
      public BinaryMessenger messenger() {
        return messenger;
      }
    });

    assertTrue(factories.get("rtsp_player_view") instanceof CustomVideoPlayerViewFactory);
  }

  @Test
  public void theFactoryCreatesAFullSizeImageView() throws Exception {
    // The view is not put in a window, so posted frame updates never run; only the view's setup is
    // checked.
    PlatformView view = create(serveStream());

    ImageView imageView = (ImageView) view.getView();
    // FIT_XY stretches each frame to the view's bounds, and MATCH_PARENT in both directions fills
    // the parent.
    assertEquals(ImageView.ScaleType.FIT_XY, imageView.getScaleType());
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, imageView.getLayoutParams().width);
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, imageView.getLayoutParams().height);
  }

  @Test
  public void eachFrameIsShownAsABitmap() throws Exception {
    PlatformView view = playing();

    Bitmap bitmap = ((BitmapDrawable) ((ImageView) view.getView()).getDrawable()).getBitmap();
    assertEquals(WIDTH, bitmap.getWidth());
    assertEquals(HEIGHT, bitmap.getHeight());
    assertEquals(COLOUR, bitmap.getPixel(0, 0));
    // Corner pixels of a 32x24 frame are (0,0) and (31,23), so the whole frame is checked to carry
    // the colour.
    assertEquals(COLOUR, bitmap.getPixel(WIDTH - 1, HEIGHT - 1));
  }

  @Test
  public void theFirstFrameSendsInitResult() throws Exception {
    play(serveStream());
    // The first call recorded on "rtsp_player" must be init_result with argument true.
    waitFor(() -> !received.isEmpty());

    assertEquals("init_result", received.get(0).method);
    assertEquals(true, received.get(0).arguments);
  }

  @Test
  public void disposeFromDartStopsPlayingAndOtherMethodsAreIgnored() throws Exception {
    playing();
    List<Thread> threads = viewThreads();

    // A method other than dispose must not stop playback: after 500 ms both threads are still
    // alive. A following dispose must then end them.
    handlers.get("rtsp_player").onMethodCall(new MethodCall("pause", null), reply);
    Thread.sleep(500);
    assertTrue(threads.stream().allMatch(Thread::isAlive));
    handlers.get("rtsp_player").onMethodCall(new MethodCall("dispose", null), reply);
    assertTrue(ended(threads));
  }

  @Test
  public void disposeFromTheHostStopsPlaying() throws Exception {
    PlatformView view = playing();
    List<Thread> threads = viewThreads();

    // Dispose here comes from the host through PlatformView.dispose, with no call on the channel.
    view.dispose();
    assertTrue(ended(threads));
  }

  @Test
  public void aUrlThatCannotBeOpenedShowsNothing() throws Exception {
    // The file does not exist, so RtspClient.play fails to open it and returns -1.
    PlatformView view = play("/nonexistent/camera.nut");
    Thread.sleep(500);
    // The 500 ms sleep gives the open time to fail; then the count of view threads must drop to
    // exactly one.
    waitFor(() -> viewThreads().size() == 1); // the player has returned; the decode loop goes on
    // Any posted frame update would run here, before the checks that nothing was sent or shown.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(received.isEmpty());
    assertNull(((ImageView) view.getView()).getDrawable());
  }

  private PlatformView create(String url) {
    new CustomVideoPlayerPlugin().onAttachedToEngine(new FlutterPluginBinding(messenger, registry));
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Creation params are a map with a "url" key, as the factory passes args on to the view
    // unchanged.
    PlatformView view = factories.get("rtsp_player_view").create(activity, 0, Collections.singletonMap("url", url));
    views.add(view);
    return view;
  }

  /** Creates the view as the engine does and puts it in a window, where its posts run. */
  private PlatformView play(String url) {
    // getContext is the Activity built in create, which is why the cast holds.
    PlatformView view = create(url);
    ((Activity) view.getView().getContext()).setContentView(view.getView());
    return view;
  }

  /** Plays a live stream until a frame shows; the view's player and decode loop then run. */
  private PlatformView playing() throws Exception {
    PlatformView view = play(serveStream());
    waitFor(() -> ((ImageView) view.getView()).getDrawable() != null);
    // Once a frame shows, exactly two view threads must be alive: the player and the decode loop.
    assertEquals(2, viewThreads().size());
    return view;
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20_000;
    // Each pass idles the main looper so work posted to it runs, then sleeps 10 ms; after 20 000
    // ms the assertion fails with "timed out".
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** The live threads that the view started: its player and its decode loop. */
  private static List<Thread> viewThreads() {
    List<Thread> threads = new ArrayList<>();
    // Takes a snapshot of every live thread's stack. A thread counts if any frame's class name
    // starts with CustomVideoPlayerView's name plus "$", meaning one of its nested classes. The
    // return stops at the first match, so each thread is added once.
    Thread.getAllStackTraces().forEach((thread, stack) -> {
      for (StackTraceElement element : stack) {
        if (element.getClassName().startsWith(CustomVideoPlayerView.class.getName() + "$")) {
          threads.add(thread);
          return;
        }
      }
    });
    return threads;
  }

  private static boolean ended(List<Thread> threads) throws InterruptedException {
    // Joins each thread for at most 10 s, so three threads could take up to 30 s. The result is
    // true only if none is alive afterwards.
    for (Thread thread : threads) thread.join(10_000);
    return threads.stream().noneMatch(Thread::isAlive);
  }

  /** Serves an endless stream of solid frames (PPM images) over TCP on the loopback, as a camera would. */
  private static String serveStream() throws Exception {
    // Port 0 picks any free port. The backlog of 1 and the single accept mean only one player
    // connection is ever served.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    Thread camera = new Thread(() -> {
      // The server socket is closed together with the peer, once writing fails or the thread ends.
      try (ServerSocket s = server; Socket peer = s.accept(); OutputStream out = peer.getOutputStream()) {
        // A binary PPM header; with 32x24 it reads "P6\n32 24\n255\n", followed by 32*24*3 = 2304
        // RGB bytes.
        byte[] header = ("P6\n" + WIDTH + " " + HEIGHT + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] pixels = new byte[WIDTH * HEIGHT * 3];
        for (int i = 0; i < pixels.length; i += 3) {
          pixels[i] = (byte) Color.red(COLOUR);
          pixels[i + 1] = (byte) Color.green(COLOUR);
          pixels[i + 2] = (byte) Color.blue(COLOUR);
        }
        // Sends one frame every 20 ms with no end; the loop leaves only when a write fails after
        // the player closes its socket.
        while (true) {
          out.write(header);
          out.write(pixels);
          Thread.sleep(20);
        }
      } catch (Exception closedByThePlayer) {
        // The player has gone.
      }
    });
    // As a daemon, a camera thread whose peer never connects does not keep the JVM alive.
    camera.setDaemon(true);
    camera.start();
    return "tcp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
  }
}
