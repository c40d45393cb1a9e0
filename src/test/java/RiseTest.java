import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.core.PVector;

// Runs the real sketch under Xvfb with the line-in stand-in (stubs/linein.sh) running.
class RiseTest {
  static rise sketch = new rise();

  @BeforeAll
  static void start() throws InterruptedException {
    PApplet.runSketch(new String[] {"rise"}, sketch);
    while (sketch.frameCount < 2) Thread.sleep(50);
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
}
