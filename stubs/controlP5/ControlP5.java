// Stands in for the ControlP5 library, which no registry reached here serves: sliders, toggles and
// a button, each bound to the sketch's field or method of the same name, drawn over the sketch and
// worked with the mouse. Only what rise calls.
package controlP5;

import java.lang.reflect.Field;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
  final PApplet p;
  final ArrayList<Controller> controllers = new ArrayList<Controller>();
  Controller pressed;

  public ControlP5(PApplet p) {
    this.p = p;
    p.registerMethod("draw", this);
    p.registerMethod("mouseEvent", this);
  }

  public Controller addSlider(String name) { return add(name, 's'); }
  public Controller addToggle(String name) { return add(name, 't'); }
  public Controller addButton(String name) { return add(name, 'b'); }

  Controller add(String name, char kind) {
    Controller c = new Controller(name, kind);
    controllers.add(c);
    return c;
  }

  public void draw() {
    p.pushStyle();
    p.hint(PApplet.DISABLE_DEPTH_TEST);
    p.noLights();
    p.noStroke();
    p.rectMode(PApplet.CORNER);
    p.textAlign(PApplet.LEFT, PApplet.CENTER);
    for (Controller c : controllers) {
      p.fill(c.background);
      p.rect(c.x, c.y, c.w, c.h);
      boolean down = p.mousePressed && c.over(p.mouseX, p.mouseY);
      p.fill(down ? c.active : c.foreground);
      if (c.kind == 's') p.rect(c.x, c.y, c.w * (c.value - c.min) / (c.max - c.min), c.h);
      else if (down || c.kind == 't' && c.value != 0) p.rect(c.x, c.y, c.w, c.h);
      p.fill(c.label);
      if (c.kind != 's') p.text(c.name, c.x, c.y + c.h + 8);
      else {
        p.text(c.name, c.x + c.w + 4, c.y + c.h / 2);
        p.fill(c.valueColor);
        p.text(PApplet.nf(c.value, 0, 2), c.x + 4, c.y + c.h / 2);
      }
    }
    p.hint(PApplet.ENABLE_DEPTH_TEST);
    p.popStyle();
  }

  public void mouseEvent(MouseEvent e) {
    if (e.getAction() == MouseEvent.PRESS) {
      pressed = null;
      for (Controller c : controllers) if (c.over(e.getX(), e.getY())) pressed = c;
      if (pressed == null) return;
      if (pressed.kind == 't') pressed.setValue(pressed.value == 0);
      // Buttons fire here, on press; ControlP5's own Button fires on release by default.
      if (pressed.kind == 'b') pressed.send();
    }
    if (pressed != null && pressed.kind == 's' && (e.getAction() == MouseEvent.PRESS || e.getAction() == MouseEvent.DRAG)) {
      pressed.setValue(PApplet.map(PApplet.constrain(e.getX(), pressed.x, pressed.x + pressed.w), pressed.x, pressed.x + pressed.w, pressed.min, pressed.max));
    }
  }

  public class Controller {
    final String name;
    final char kind;
    float x, y, w, h, min = 0, max = 1, value;
    int foreground, background, active, label, valueColor;

    Controller(String name, char kind) {
      this.name = name;
      this.kind = kind;
    }

    boolean over(float mx, float my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }

    // Hands the value on to the sketch: a float or boolean field takes it, a method is called.
    void send() {
      try {
        try {
          Field f = p.getClass().getDeclaredField(name);
          f.setAccessible(true);
          if (f.getType() == boolean.class) f.setBoolean(p, value != 0);
          else f.setFloat(p, value);
        } catch (NoSuchFieldException e) {
          p.getClass().getMethod(name).invoke(p);
        }
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }

    public Controller setValue(float v) { value = v; send(); return this; }
    public Controller setValue(boolean v) { return setValue(v ? 1 : 0); }
    public Controller setPosition(float x, float y) { this.x = x; this.y = y; return this; }
    public Controller setSize(int w, int h) { this.w = w; this.h = h; return this; }
    public Controller setRange(float min, float max) { this.min = min; this.max = max; return this; }
    public Controller setColorForeground(int c) { foreground = c; return this; }
    public Controller setColorBackground(int c) { background = c; return this; }
    public Controller setColorActive(int c) { active = c; return this; }
    public Controller setColorLabel(int c) { label = c; return this; }
    public Controller setColorValue(int c) { valueColor = c; return this; }
  }
}
