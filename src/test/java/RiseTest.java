/*
 * Drives the rise sketch frame by frame from JUnit. start launches it once and stops its own loop.
 * step then forces one redraw and waits for frameCount to move, so each check sees the state after
 * a known number of frames. tone loops a sine clip on the default audio output, and mouse posts
 * synthetic mouse events that the next frame handles. All tests share the one sketch and clip, so
 * flags, sliders and sound left by one test are still there for the next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static processing.event.MouseEvent.DRAG;
import static processing.event.MouseEvent.MOVE;
import static processing.event.MouseEvent.PRESS;
import static processing.event.MouseEvent.RELEASE;
import static processing.event.MouseEvent.WHEEL;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

// Runs the real sketch under Xvfb with the line-in stand-in (stubs/linein.sh) running. Frames are
// drawn one at a time, and tones played to the default output reach the stand-in's sink.
class RiseTest {
  /**
   * Static so every test works on the same running sketch rather than launching a new window each
   * time.
   */
  static rise sketch = new rise();
  static Clip clip;

  @BeforeAll
  static void start() throws Exception {
    // runSketch starts drawing on its own thread; waiting for two frames lets setup finish and
    // draw run before noLoop hands frame timing to step.
    PApplet.runSketch(new String[] {"rise"}, sketch);
    while (sketch.frameCount < 2) Thread.sleep(50);
    sketch.noLoop();
    // Obtained once; tone closes and reopens this same clip for every new sound.
    clip = AudioSystem.getClip();
  }

  /**
   * Remembers frameCount, asks for a single frame, then polls every millisecond (1,000,000 ns)
   * until the count changes, so the caller resumes only after that frame is fully drawn.
   */
  static void step() {
    int f = sketch.frameCount;
    sketch.redraw();
    while (sketch.frameCount == f) LockSupport.parkNanos(1000000);
  }

  // Draws frames until the condition holds after one, at most 600.
  static boolean until(BooleanSupplier c) {
    // After 600 frames without the condition it gives false, which the callers' assertTrue turns
    // into a failure.
    for (int i = 0; i < 600; i++) {
      step();
      if (c.getAsBoolean()) return true;
    }
    return false;
  }

  // Plays a 441 Hz sine of the given peak over and over; 0 is silence.
  static void tone(float peak) throws Exception {
    // Closing first stops whatever tone was looping, so tone(0) leaves only silence.
    clip.close();
    if (peak == 0) return;
    // One second of 16-bit mono at 44100 Hz is 44100 samples of two bytes each.
    byte[] b = new byte[88200];
    for (int i = 0; i < 44100; i++) {
      // sin(PI*i/50) repeats every 100 samples, giving 44100/100 = 441 Hz, and 44100 samples hold
      // exactly 441 periods, so the loop joins without a jump; a peak of 0.5 gives round(16383.5)
      // = 16384 at the crest.
      int s = Math.round(peak * 32767 * (float) Math.sin(Math.PI * i / 50));
      // Low byte first, to match the little-endian format opened below.
      b[2 * i] = (byte) s;
      b[2 * i + 1] = (byte) (s >> 8);
    }
    // 44100 Hz, 16 bits, one channel, signed, little-endian (bigEndian false).
    clip.open(new AudioFormat(44100, 16, 1, true, false), b, 0, b.length);
    clip.loop(Clip.LOOP_CONTINUOUSLY);
  }

  static void mouse(int action, int x, int y, int count) {
    // Arguments are native event null, time 0, action, modifiers 0, x, y, left button, and count,
    // which for WHEEL is the wheel step; step then draws a frame so the sketch processes the
    // posted event.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, count));
    step();
  }

  static void click(int x, int y) {
    mouse(PRESS, x, y, 1);
    mouse(RELEASE, x, y, 1);
  }

  // The quads that this frame set to brightness 255.
  static int lit() {
    int n = 0;
    // lts is read four entries per quad, so only the first entry of each quad is checked; 132
    // entries make 33 quads.
    for (int i = 0; i < sketch.lts.size(); i += 4) if (sketch.lts.get(i) == 255) n++;
    return n;
  }

  // Asserts that this frame lit exactly the quads that the rule picks; returns how many.
  static int assertLit(Predicate<PVector> rule) {
    for (int i = 0; i < sketch.lights.size(); i += 4) {
      // Each quad is judged by its first corner in lights: the rule must hold exactly when that
      // quad's brightness is 255.
      assertEquals(rule.test(sketch.lights.get(i)), sketch.lts.get(i) == 255, "quad " + i / 4);
    }
    return lit();
  }

  /**
   * Ten frames in a row, each with no quad at full brightness.
   */
  static void noneLit() {
    for (int f = 0; f < 10; f++) {
      step();
      assertLit(p -> false);
    }
  }

  /**
   * Sets all three effect flags at once so only the chosen effect can light quads.
   */
  static void only(boolean pulse, boolean wave, boolean random) {
    sketch.pulse = pulse;
    sketch.wave_on = wave;
    sketch.random_on = random;
  }

  @Test
  void setupLoadsDataAndPanel() {
    assertEquals(32, sketch.frame.size());
    assertEquals(10, sketch.panels.size());
    assertEquals(132, sketch.lights.size());
    assertEquals(132, sketch.lts.size());
    assertEquals(new PVector(-10.4f, 3, 0), sketch.lights.get(0));
    assertEquals(200, sketch.amplitude);
    assertEquals(0.8f, sketch.pulse_speed);
    assertEquals(0.9f, sketch.decay);
    assertTrue(sketch.panels_on && sketch.structure_on);
    assertEquals(760, sketch.zcam);
  }

  @Test
  void levelMeter() throws Exception {
    tone(0.5f);
    // With amplitude at 200, a half-scale tone must settle at a level of about 100.
    assertTrue(until(() -> Math.abs(sketch.hvalue - 100) < 2), "level " + sketch.hvalue);
    tone(0);
    assertTrue(until(() -> sketch.hvalue < 1), "level " + sketch.hvalue);
  }

  @Test
  void pulse() throws Exception {
    only(true, false, false);
    tone(0.7f);
    assertTrue(until(() -> sketch.hvalue > sketch.threshold_pulse));
    // The frame where the level first crosses the threshold restarts the pulse, so dist has
    // advanced by exactly one step.
    assertEquals(sketch.pulse_speed, sketch.dist);
    tone(0);
    assertTrue(until(() -> sketch.hvalue < sketch.threshold_pulse));
    int lit = 0;
    for (int f = 0; f < 20; f++) {
      float d = sketch.dist;
      step();
      // Once the sound drops below the threshold, the pulse keeps spreading by pulse_speed each
      // frame.
      assertEquals(d + sketch.pulse_speed, sketch.dist);
      // A lit quad lies within pulse_width of the sphere of radius d, the pre-step dist, around
      // the pulse centre.
      lit += assertLit(p -> Math.abs(d - PApplet.dist(sketch.pulsex, sketch.pulsey, sketch.pulsez, p.x, p.y, p.z)) < sketch.pulse_width);
    }
    assertTrue(lit > 0);
    only(false, false, false);
    tone(0.7f);
    assertTrue(until(() -> sketch.hvalue > sketch.threshold_pulse));
    // With pulse off, even a tone above the threshold lights nothing.
    noneLit();
  }

  @Test
  void decay() {
    only(false, false, false);
    sketch.lts.set(0, 255);
    float a = 255;
    while (a > 0) {
      step();
      // Brightness is multiplied by decay each frame until it is 1 or less, then becomes 0; with
      // decay 0.9: 255, 229.5, 206.55 and so on.
      a = a > 1 ? a * sketch.decay : 0;
      assertEquals(a, sketch.lts.get(0));
    }
  }

  @Test
  void wave() {
    only(false, true, false);
    // Starting at 10 puts the wave near its wrap point, where a count above 11 resets to -11.
    sketch.wave_count = 10;
    int lit = 0;
    for (int f = 0; f < 5; f++) {
      float w = sketch.wave_count + sketch.wave_speed;
      step();
      assertEquals(w > 11 ? -11 : w, sketch.wave_count);
      // Only quads whose x lies within wave_amplitude of wave_count are lit.
      lit += assertLit(p -> PApplet.dist(sketch.wave_count, 0, 0, p.x, 0, 0) < sketch.wave_amplitude);
    }
    assertTrue(lit > 0);
    sketch.wave_on = false;
    noneLit();
  }

  @Test
  void randomSparkle() throws Exception {
    only(false, false, true);
    tone(0.7f);
    assertTrue(until(() -> sketch.hvalue > sketch.threshold_random));
    // Sparkles are random, so the test only waits for some frame to light at least one quad.
    assertTrue(until(() -> lit() > 0));
    sketch.random_on = false;
    noneLit();
    sketch.random_on = true;
    tone(0);
    assertTrue(until(() -> sketch.hvalue < sketch.threshold_random));
    noneLit();
  }

  @Test
  void controlPanel() {
    // This point lies on the toggle bound to structure_on, so each click flips it.
    click(1490, 90);
    assertFalse(sketch.structure_on);
    click(1490, 90);
    assertTrue(sketch.structure_on);
    mouse(PRESS, 40, 50, 1);
    mouse(DRAG, 140, 50, 1);
    assertEquals(100, sketch.amplitude, 0.01f);
    // 300 is past the slider's right end, so the value is clamped to its maximum, 200.
    mouse(DRAG, 300, 50, 1);
    mouse(RELEASE, 300, 50, 1);
    assertEquals(200, sketch.amplitude);
    sketch.rotx = sketch.roty = sketch.rotz = 1;
    sketch.zcam = 100;
    // The button here restores the default view: no tilt, rotz at -PI/2 and zcam at 760.
    click(200, 170);
    assertEquals(0, sketch.rotx);
    assertEquals(0, sketch.roty);
    assertEquals(-PApplet.PI / 2, sketch.rotz);
    assertEquals(760, sketch.zcam);
  }

  @Test
  void camera() {
    // MOVE first puts the previous mouse position at the press point, so the drag is measured from
    // there.
    mouse(MOVE, 600, 500, 1);
    mouse(PRESS, 600, 500, 1);
    float x = sketch.rotx, y = sketch.roty;
    mouse(DRAG, 650, 520, 1);
    // Moving 50 px right and 20 px down turns rotx by -1 and roty by -0.4, which is 0.02 per
    // pixel.
    assertEquals(x - 1, sketch.rotx, 1e-4f);
    assertEquals(y - 0.4f, sketch.roty, 1e-4f);
    mouse(RELEASE, 650, 520, 1);
    mouse(MOVE, 600, 150, 1);
    mouse(PRESS, 600, 150, 1);
    x = sketch.rotx;
    y = sketch.roty;
    mouse(DRAG, 650, 170, 1);
    mouse(RELEASE, 650, 170, 1);
    // A drag that starts at y 150 leaves the rotation unchanged.
    assertEquals(x, sketch.rotx);
    assertEquals(y, sketch.roty);
    float z = sketch.zcam;
    mouse(WHEEL, 600, 500, 1);
    // A wheel count of 1 brings the camera 5 closer, and -1 moves it back.
    assertEquals(z - 5, sketch.zcam);
    mouse(WHEEL, 600, 500, -1);
    assertEquals(z, sketch.zcam);
  }
}
