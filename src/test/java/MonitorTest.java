/*
 * Tests the monitor sketch through one shared instance that is started once and then driven in
 * bursts of frames. Frames hooks into the sketch's pre and post calls, so each test gives one step
 * that runs before a frame's draw(), usually setting sketch.data, and one that runs after it to
 * read level, values, errors or pixels. Frames.run blocks until n frames are drawn, then the
 * sketch is paused with noLoop. Sketch state carries over between tests, so the error tests first
 * run quiet frames to expire old messages. The OSC test listens on UDP port 57120 for what the
 * sketch sends.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.messageselector.OSCPatternAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;

/**
 * Starts the monitor sketch once, as its main does (with a display: under Xvfb here), and drives it
 * frame by frame through its own draw(), setting its data before a frame and reading it after.
 */
public class MonitorTest {

  /**
   * These must match the sketch's error strings exactly, since the tests compare them with the
   * entries of sketch.errors.
   */
  static final String UNSTABLE = "Unstable output";
  static final String OVERHEAT = "Risk for overheating";
  static final String ZERO = "Zero target null";
  static final String BIPOLAR = "Bipolar capacity low";

  /**
   * One sketch serves all tests, so data, level and shown messages persist from one test into the
   * next.
   */
  static final monitor sketch = new monitor();
  static final Frames frames = new Frames();

  /** Steps of one run, called on the sketch's own thread before and after each frame's draw(). */
  public static class Frames {
    private IntConsumer before;
    private IntConsumer after;
    private int frame;
    private int count;
    /**
     * A latch with count 0 makes pre and post do nothing until the first run, so frames drawn
     * outside a run are ignored.
     */
    private CountDownLatch done = new CountDownLatch(0);

    /** Lets the sketch draw n frames with these steps, then stops it until the next run. */
    void run(int n, IntConsumer before, IntConsumer after) throws InterruptedException {
      // The fields are set under the same lock that pre and post take, before loop() restarts
      // drawing, so the sketch thread never sees new steps paired with an old latch or count.
      synchronized (this) {
        this.before = before;
        this.after = after;
        frame = 0;
        count = n;
        done = new CountDownLatch(1);
      }
      sketch.loop();
      // The test fails if n frames are not drawn within 60 seconds, instead of hanging.
      assertTrue("the sketch drew " + n + " frames", done.await(60, SECONDS));
    }

    public synchronized void pre() {
      // A count above 0 means a run is active; frames drawn after countDown but before noLoop
      // takes effect are skipped.
      if (done.getCount() > 0) {
        before.accept(frame);
      }
    }

    public synchronized void post() {
      if (done.getCount() > 0) {
        after.accept(frame);
        // Frames are numbered from 0, so the after step of frame n-1 ends the run; with n = 1 it
        // ends right after frame 0.
        if (++frame == count) {
          sketch.noLoop();
          done.countDown();
        }
      }
    }
  }

  @BeforeClass
  public static void start() throws InterruptedException {
    // Registering "pre" and "post" makes Processing call frames.pre() before and frames.post()
    // after each draw().
    sketch.registerMethod("pre", frames);
    sketch.registerMethod("post", frames);
    PApplet.runSketch(new String[] {"monitor"}, sketch);
    // A one-frame run with empty steps blocks until the sketch is actually drawing, so no test
    // starts early.
    frames.run(1, f -> {}, f -> {});
  }

  static void fill(float value) {
    Arrays.fill(sketch.data, value);
  }

  /** Runs 155 quiet frames, enough for every message shown to expire. */
  static void clearErrors() throws InterruptedException {
    // 155 frames is more than the 150 frames a message stays shown in the tests below, where a
    // message raised at frame 0 is gone at frame 150.
    frames.run(155, f -> fill(150), f -> {});
    assertEquals(0, sketch.errors.length);
  }

  /** Counts the pixels of the frame just drawn in a box; called on the sketch's thread. */
  static int count(int x0, int y0, int x1, int y1, IntPredicate test) {
    int n = 0;
    for (int y = y0; y < y1; y++) {
      for (int x = x0; x < x1; x++) {
        // get reads the pixels just drawn, so this must run in a post step after draw().
        n += test.test(sketch.get(x, y)) ? 1 : 0;
      }
    }
    return n;
  }

  static boolean dark(int c) {
    // Each RGB channel must be below 80; for example 0x323232, with 50 per channel, counts as
    // dark.
    return (c >> 16 & 255) < 80 && (c >> 8 & 255) < 80 && (c & 255) < 80;
  }

  @Test
  public void windowDrawsPanelsScaleMarksAndWaveform() throws InterruptedException {
    int[] seen = new int[7];
    float[] mark = new float[2];
    frames.run(100, f -> {}, f -> {
      if (f == 0) {
        mark[0] = sketch.xpos1;
      }
      if (f == 99) {
        mark[1] = sketch.xpos1;
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB colour is compared.
        seen[0] = sketch.get(200, 425) & 0xFFFFFF;
        seen[1] = sketch.get(985, 600) & 0xFFFFFF;
        seen[2] = count(55, 65, 190, 100, MonitorTest::dark);
        seen[3] = count(780, 65, 930, 100, MonitorTest::dark);
        seen[4] = count(360, 235, 500, 270, MonitorTest::dark);
        seen[5] = count(760, 235, 960, 270, MonitorTest::dark);
        // Greenish means a green channel above 150 and a red channel below 150.
        seen[6] = count(874, 459, 974, 750, c -> (c >> 8 & 255) > 150 && (c >> 16 & 255) < 150);
      }
    });
    assertEquals(1024, sketch.width);
    assertEquals(768, sketch.height);
    assertEquals("upper panel", 0xE1E1E1, seen[0]);
    assertEquals("waveform panel", 0x323232, seen[1]);
    for (int i = 2; i < 6; i++) {
      assertTrue("title " + i, seen[i] > 50);
    }
    assertTrue("newest samples drawn green", seen[6] > 50);
    // With a tolerance of 0, any movement of xpos1 between frame 0 and frame 99 passes.
    assertNotEquals(mark[0], mark[1], 0);
  }

  @Test
  public void statusValuesFollowTheDataWindow() throws InterruptedException {
    // Data spanning -80..40 around 0; heat is refreshed every 26 frames.
    frames.run(27, f -> {
      fill(0);
      sketch.data[5] = -80;
      sketch.data[6] = 40;
    }, f -> {});
    assertArrayEquals(new int[] {80, 110, 75, 8, 44, 60}, sketch.values);
  }

  @Test
  public void alertLevelLightsTheLedUntil100QuietFrames() throws InterruptedException {
    int[] level = new int[104];
    int[] led = new int[104];
    frames.run(104, f -> {
      fill(150);
      float[] newest = {-90.5f, -90, -65.5f, -75.5f, -75, -65};
      // Frames 0 and 1 take newest[0] and newest[1], frames 2 to 99 get 0, and frames 100 to 103
      // take newest[f - 98], so frame 100 reads newest[2].
      sketch.data[0] = f < 2 ? newest[f] : f < 100 ? 0 : newest[f - 98];
    }, f -> {
      level[f] = sketch.level;
      led[f] = sketch.get(850, 150) & 0xFFFFFF;
    });
    int red = 0xFF6464;
    int orange = 0xFF9B00;
    int yellow = 0xFFFF00;
    int green = 0x00FF00;
    int[] at = {0, 1, 98, 99, 100, 101, 102, 103};
    assertArrayEquals(new int[] {3, 2, 0, 0, 1, 2, 1, 0}, Arrays.stream(at).map(f -> level[f]).toArray());
    assertArrayEquals(new int[] {red, red, red, green, yellow, orange, orange, orange},
        Arrays.stream(at).map(f -> led[f]).toArray());
  }

  @Test
  public void errorsRaisedByTheirConditionsAtMostThreeShown() throws InterruptedException {
    clearErrors();
    String[][] shown = new String[170][];
    int[] text = new int[3];
    frames.run(170, f -> {
      fill(f < 3 ? 70 : -10000); // pressure 40, then very high pressure over friction
      if (f == 1) {
        sketch.data[3] = 130; // moving min 20
      }
      sketch.data[0] = f == 2 ? -95 : f < 3 ? 70 : 0;
    }, f -> {
      shown[f] = sketch.errors.clone();
      for (int i = 0; f == 2 && i < 3; i++) {
        text[i] = count(764, 300 + 40 * i, 980, 326 + 40 * i, MonitorTest::dark);
      }
    });
    assertArrayEquals(new String[] {UNSTABLE}, shown[0]);
    assertArrayEquals(new String[] {UNSTABLE, ZERO}, shown[1]);
    assertArrayEquals(new String[] {UNSTABLE, ZERO, OVERHEAT}, shown[2]);
    for (int i = 0; i < 3; i++) {
      assertTrue("message " + i + " drawn", text[i] > 50);
    }
    // While the conditions persist, exactly three messages stay shown from frame 3 to frame 149.
    for (int f = 3; f < 150; f++) {
      assertEquals("frame " + f, 3, shown[f].length);
    }
    assertEquals(UNSTABLE, shown[149][0]);
    assertNotEquals(UNSTABLE, shown[150][0]);
    assertTrue(Arrays.asList(shown[169]).contains(BIPOLAR));
  }

  @Test
  public void expiringMessageLeavesTheNextOneUntilItsOwnTimeIsUp() throws InterruptedException {
    clearErrors();
    String[][] shown = new String[201][];
    frames.run(201, f -> {
      fill(f == 0 ? 70 : 150); // pressure 40 at frame 0
      sketch.data[0] = f == 50 ? -95 : 150; // alert level 3 at frame 50
    }, f -> shown[f] = sketch.errors.clone());
    assertArrayEquals(new String[] {UNSTABLE, OVERHEAT}, shown[149]);
    assertArrayEquals(new String[] {OVERHEAT}, shown[150]);
    assertArrayEquals(new String[] {OVERHEAT}, shown[199]);
    assertArrayEquals(new String[0], shown[200]);
  }

  @Test
  public void sendsDataLevelAndEachNewErrorOnceOverOsc() throws Exception {
    clearErrors();
    List<String> received = new CopyOnWriteArrayList<>();
    // 57120 is the port the sketch's OSC messages are expected at, per the assertions below.
    OSCPortIn in = new OSCPortIn(57120);
    in.getDispatcher().addListener(new OSCPatternAddressMessageSelector("/*"),
        e -> received.add(e.getMessage().getAddress() + " " + e.getMessage().getArguments()));
    in.startListening();
    List<String> expected = new ArrayList<>();
    try {
      frames.run(4, f -> {
        fill(150);
        sketch.data[0] = -95;
      }, f -> {
        // The value is computed as a float, so data[0] = -95 gives "/data [245.0]", matching how
        // the argument list prints.
        expected.add("/data [" + (150.0f - sketch.data[0]) + "]");
        if (f == 0) {
          expected.add("/error [" + OVERHEAT + "]");
        }
        expected.add("/level [3]");
      });
      // Waits at most 500 × 10 ms = 5 seconds for the UDP messages to arrive.
      for (int wait = 0; wait < 500 && received.size() < expected.size(); wait++) {
        Thread.sleep(10);
      }
    } finally {
      // Closing in finally frees the port even when a run or wait fails.
      in.close();
    }
    assertEquals(expected, received);
  }
}
