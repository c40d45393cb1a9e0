/*
 * Audio-reactive 3D light visualisation: setup loads structure, panel and light point lists from
 * text files and builds a ControlP5 panel whose controllers write straight into the same-named
 * fields. Each draw measures the peak level of the live line-in mix, may restart a pulse from a
 * random origin, then draws a level meter, the line-segment structure, the panels and the light
 * quads under the camera set by cam. Per-light brightness lives in lts and is fed by three
 * triggers: an expanding pulse shell, a wave sweeping along x, and random flashes on loud frames.
 */
import controlP5.ControlP5;

import ddf.minim.AudioInput;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.FloatList;
import processing.event.MouseEvent;

public class rise extends PApplet {


Minim minim;
AudioInput sound;
ControlP5 cp5;
/**
 * Peak absolute sample of the current buffer times amplitude, compared against both thresholds and
 * drawn on the 200-pixel meter.
 */
float hvalue;

ArrayList<PVector> frame = new ArrayList<PVector>();
ArrayList<PVector> panels = new ArrayList<PVector>();
ArrayList<PVector> lights = new ArrayList<PVector>();
/**
 * Brightness per light point, parallel to lights, though only the index of each quad's first point
 * is read or written.
 */
FloatList lts = new FloatList();
//controls
float amplitude;
float threshold_pulse;
float threshold_random;
boolean pulse = true;
float fade = 1.0f;
boolean wave_on = true;
float wave_amplitude = 1;
float wave_speed = 1;
boolean random_on = true;
float random_num;
boolean panels_on;

float panel_alpha = 100;
boolean structure_on;

//wave
float wave_count = -11;

//pulse
float pulsex = 0, pulsey = 0, pulsez = 0;
float pulse_speed = 3;
float pulse_width = 10;
float decay = 0.9f;
/**
 * Radius of the pulse shell; the huge start value keeps every light unlit by the pulse until the
 * first loud frame resets it to 0.
 */
float dist = 99999;

/**
 * Offsets and scale applied to every loaded coordinate; xo is also subtracted again to recover the
 * panel vertex counts.
 */
int xo = -11;
int yo = -5;
int zo = 0;
float scg = 1;

public void setup() {
  
  // 60 degree field of view with near and far planes at 1 and 100000.
  perspective(PI/3.0f, (float)width/height, 1, 100000);
  minim = new Minim(this);
  sound = minim.getLineIn(Minim.STEREO, 1024);
  
  
  cp5 = new ControlP5(this);


  // ControlP5 links each controller to the field or method of the same name, so setValue
  // overwrites the field default, e.g. pulse_speed starts at 0.8, not 3.
  cp5.addSlider("amplitude").setPosition(40,40).setRange(0,200).setSize(200,20).setValue(200).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("threshold_pulse").setPosition(40,80).setRange(0,200).setSize(200,20).setValue(100).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("threshold_random").setPosition(40,120).setRange(0,200).setSize(200,20).setValue(100).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

  //pulse
  cp5.addToggle("pulse").setPosition(320,40).setSize(20,20).setValue(true).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("pulse_speed").setPosition(360,40).setRange(0,1).setSize(200,20).setValue(0.8f).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("pulse_width").setPosition(360,80).setRange(0,5).setSize(200,20).setValue(2).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("decay").setPosition(width-280,80).setRange(0.5f,1).setSize(200,20).setValue(0.9f).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

  //random
  cp5.addToggle("random_on").setPosition(640,40).setSize(20,20).setValue(true).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("random_num").setPosition(680,40).setRange(0.9f,1).setSize(200,20).setValue(0.95f).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

  //wave
  cp5.addToggle("wave_on").setPosition(960,40).setSize(20,20).setValue(true).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("wave_amplitude").setPosition(1000,40).setRange(0,5).setSize(200,20).setValue(1).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addSlider("wave_speed").setPosition(1000,80).setRange(0,0.5f).setSize(200,20).setValue(0.4f).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));


  //panels
  cp5.addToggle("panels_on").setPosition(width-320,40).setSize(20,20).setValue(true).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));
  cp5.addToggle("structure_on").setPosition(width-320,80).setSize(20,20).setValue(true).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

  cp5.addSlider("panel_alpha").setPosition(width-280,40).setRange(0,255).setSize(200,20).setValue(100).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

  cp5.addButton("ResetView").setValue(0).setPosition(160,160).setSize(80,20).setColorForeground(color(20,200,200)).setColorLabel(color(255)).setColorBackground(color(70,70,70)).setColorValue(color( 0,  0,  0)).setColorActive(color( 0,255,255));

    String[] vec;

  // Each file holds one number per line, read in x, y, z triples; integer division drops a
  // trailing partial triple, and y is negated.
  vec = loadStrings("frame.txt");
    for (int i = 0; i< vec.length/3; i++) {
      float xx = (parseFloat(vec[i*3])+xo)*scg;
      float yy = -(parseFloat(vec[i*3+1])+yo)*scg;
      float zz = (parseFloat(vec[i*3+2])+zo)*scg;
      frame.add(new PVector(xx, yy, zz));
    }
  
  vec = loadStrings("panels.txt");
    for (int i = 0; i< vec.length/3; i++) {
      float xx = (parseFloat(vec[i*3])+xo)*scg;
      float yy = -(parseFloat(vec[i*3+1])+yo)*scg;
      float zz = (parseFloat(vec[i*3+2])+zo)*scg;
      panels.add(new PVector(xx, yy, zz));
    }
 
  vec = loadStrings("lights.txt");
    for (int i = 0; i< vec.length/3; i++) {
      float xx = (parseFloat(vec[i*3])+xo)*scg;
      float yy = -(parseFloat(vec[i*3+1])+yo)*scg;
      float zz = (parseFloat(vec[i*3+2])+zo)*scg;
      lights .add(new PVector(xx, yy, zz));
      // Every light point starts dark.
      lts.append(0);
    }
  
}

public void draw() {
  background( 0,  0,  0);
  lights();

  // Reset each frame so the peak reflects only the current buffer.
  hvalue = 0;
  for (int i = 0; i < sound.mix.size(); i++) { 
    if (hvalue < abs(sound.mix.get(i)) ) {
      hvalue = abs(sound.mix.get(i));
    }
  }
  // Example: a peak sample of 0.5 with amplitude 200 gives 100, which equals the default threshold
  // and so, being not strictly greater, triggers nothing.
  hvalue = hvalue*amplitude;

  // On a loud frame the origin is always moved; when pulse is on, the block below replaces it with
  // narrower ranges.
  if (hvalue > threshold_pulse) {
    dist = 0;
    pulsez = random(-4, 4);
    pulsey = random(-4, 4);
    pulsex = random(-50, 50);
  } 

  noStroke();
  rectMode(CORNER);
  // amplitude
  fill( 70,  70,  70);
  rect(40, 160, 50, 200);
  fill( 20, 200, 200);
  // A negative height draws the bar upward from the track's bottom edge at y 360.
  rect(40, 360, 50, hvalue *-1);
  
  stroke(255);
  strokeWeight(1);
  line(100, 360-threshold_pulse, 110, 360-threshold_pulse);
  line(115,360-threshold_random, 125, 360-threshold_random);
  

  if (pulse) {
    if (hvalue > threshold_pulse) {
      pulsex = random(-10, 10);
      pulsey = random(-5, 5);
      pulsez = random(-1, 1);
      dist = 0;
    }
  }
  
  
  //wave
  wave_count +=  wave_speed;
  // The wave sweeps x from -11 to 11 and then wraps.
  if (wave_count > 11)  wave_count = -11;


  pushMatrix();
  cam();
  
  strokeWeight(1);
  //draw structure
  if (structure_on){
  // Points are consecutive start and end pairs, so i advances by two per segment.
  for (int i = 0; i < frame.size ()-1; i++, i++) {
      PVector sp = frame.get(i);
      PVector ep = frame.get(i+1);
      stroke(255);
      strokeWeight(1);
      line(sp.x, sp.y, sp.z, ep.x, ep.y, ep.z);
    }
  }
  //draw panels
  if (panels_on){
  for (int i = 0; i < panels.size (); i++) {
      fill(255, panel_alpha);
        noStroke();
        PVector sp = panels.get(i);
        // A point with z 9999 is a header whose x (after offset) gives how many following points
        // form one polygon; i is advanced past them, and points outside a header group are
        // skipped.
        if (sp.z == 9999) {
          beginShape();
          float limit = sp.x-xo;
          for (int j = 0; j < limit; j++) {
            i++;
            PVector np = panels.get(i);
            vertex(np.x, np.y, np.z);
          }
          endShape();
        }
      }
    }
  
  
  //draw lights (each light is a quad of 4 consecutive points; i advances inside)

  for (int i = 0; i < lights.size (); ) {
    // Each pass consumes four points, so the light count must be a multiple of four.
    float aa =  lts.get(i);
    PVector np = lights.get(i);
    // Example: with decay 0.9, 255 fades to 229.5, then 206.6; once at or below 1 it snaps to 0.
    if (aa > 1) {
      aa *= decay;
    }
    else {
      aa = 0;
    }
    lts.set(i, aa);

    //sequence
    float dd = dist(pulsex, pulsey, pulsez, np.x, np.y, np.z);
    // The light is lit when its distance from the origin lies within pulse_width of the shell
    // radius, e.g. radius 4 and width 2 light points between 2 and 6 away.
    if (abs(dist -dd) < pulse_width) {
      if (pulse){
         lts.set(i, 255);
       }
    }

    //wave vert
    dd = (dist(wave_count, 0, 0, np.x, 0, 0));
    // Only x is compared, so the wave lights a vertical slab of lights.
    if (dd < wave_amplitude) {
      if (wave_on){
        lts.set(i, 255);
      }
    }

    //random
    float rr = random(0, 8);
    // random(0, 8) below random_num (0.9 to 1) gives roughly a one-in-eight chance per light on
    // each loud frame.
    if (hvalue > threshold_random) {
      if (random_on){
        if (rr < random_num) {
          lts.set(i, 255);
        }
      }
    }


    // aa was taken before this frame's triggers, so a newly set 255 first shows next frame as 255
    // times decay.
    fill(255, aa);
    noStroke();
    beginShape();
    for (int j = 0; j<4; j++ ) {
      np = lights.get(i);
      vertex(np.x, np.y, np.z);
      i++;
    }
    endShape();
  }

  popMatrix();
  // The shell grows by pulse_speed per frame until the next loud frame restarts it.
  dist += pulse_speed;
}

public void cam() {
  int newx = mouseX;
  int newy = mouseY;
  // Centres the scene on screen, with zcam moving it along z.
  translate(width/2, height/2, zcam);
  rotateY(rotx);
  rotateX(roty);
  rotateZ(rotz+PI/2);
  translate(0, 0, 0);
  if (mousePressed ) {
    // Drags in the top 200 pixels, where the controls sit, do not rotate the view; 50 pixels of
    // drag turn one radian.
    if (mouseY > 200) {
      rotx += (oldx - newx)/50.0f;
      roty += (oldy - newy)/50.0f;
    }
  }
  // Updating every frame, pressed or not, prevents a jump when a drag begins.
  oldx = newx;
  oldy = newy;
}

public void mouseWheel(MouseEvent event) {
  float e = event.getCount();
  // Each wheel step moves the scene 5 units along z.
  zcam -= e*5;
}

float rotx = 0.0f;
float roty = 0.0f;
float rotz =  -PI/2;
float zcam = 100; 
/**
 * Read when the sketch object is constructed; cam overwrites these each frame.
 */
int oldx = mouseX;
int oldy = mouseY;

public void ResetView() {
  rotx = 0.0f;       
  roty = 0.0f;       
  rotz = -PI/2;
  // Resets to 760 rather than the startup value of 100.
  zcam = 760; 
}
@Override
public void settings() {  size(1800, 900, P3D); }
static public void main(String[] passedArgs) {
    // The last argument names the sketch class, so it must match the class name.
    String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "rise" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
