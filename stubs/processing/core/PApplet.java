// Stand-in for Processing for Android's PApplet (no registry serves Processing for Android): the
// sketch's host side. processing.android.PFragment drives it: settings(), onCreate(Bundle), then
// setup() before the first frame and draw() once a frame on the main looper. Touch and the back
// key reach the sketch through surfaceTouchEvent and surfaceKeyDown; drawing goes to g.
package processing.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class PApplet implements PConstants {
  public int width = 100;
  public int height = 100;
  public int displayWidth;
  public int displayHeight;
  public PGraphics g = new PGraphics(width, height);

  public int mouseX;
  public int mouseY;
  public int pmouseX;
  public int pmouseY;
  public boolean mousePressed;
  public int frameCount;
  public char key;
  public int keyCode;

  private Activity activity;
  private View surface;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private long frameMillis = 1000 / 60;
  private long startMillis;
  private boolean looping;

  private final Runnable frame = new Runnable() {
    @Override
    public void run() {
      if (!looping) {
        return;
      }
      handler.postDelayed(this, frameMillis);
      handleDraw();
    }
  };

  // The sketch's side, overridden by the sketch

  public void settings() {
  }

  public void setup() {
  }

  public void draw() {
  }

  public void mousePressed() {
  }

  public void mouseReleased() {
  }

  public void keyPressed() {
  }

  public void onCreate(Bundle savedInstanceState) {
  }

  public void onNewIntent(Intent intent) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  }

  public void onBackPressed() {
  }

  public void onPause() {
  }

  public void onResume() {
  }

  // The host's side, called by PFragment and its view

  /** Takes the activity and its metrics, then runs settings() and onCreate(Bundle). */
  public void initSurface(Activity activity, View surface, Bundle savedInstanceState) {
    this.activity = activity;
    this.surface = surface;
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    displayWidth = metrics.widthPixels;
    displayHeight = metrics.heightPixels;
    startMillis = SystemClock.uptimeMillis();
    settings();
    onCreate(savedInstanceState);
  }

  /** The view's size once it is laid out: the sketch's width and height follow it. */
  public void surfaceChanged(int width, int height) {
    if (width != this.width || height != this.height) {
      size(width, height);
    }
  }

  public void startLoop() {
    if (!looping) {
      looping = true;
      handler.post(frame);
    }
  }

  public void stopLoop() {
    looping = false;
    handler.removeCallbacks(frame);
  }

  /** One frame: setup() before the first, then draw() with frameCount counting from 1. */
  public void handleDraw() {
    g.beginDraw();
    if (frameCount == 0) {
      setup();
      g.endDraw();
      g.beginDraw();
    }
    frameCount++;
    draw();
    g.endDraw();
    pmouseX = mouseX;
    pmouseY = mouseY;
    if (surface != null) {
      surface.invalidate();
    }
  }

  /**
   * Calls mousePressed() and mouseReleased() at once, inside the touch dispatch. Processing
   * instead queues input events and handles them at the start of its next frame. Here only the
   * first pointer sets mouseX and mouseY, and no touches array or mouseDragged() call exists.
   */
  public boolean surfaceTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    mouseX = Math.round(event.getX(0));
    mouseY = Math.round(event.getY(0));
    if (action == MotionEvent.ACTION_DOWN) {
      pmouseX = mouseX;
      pmouseY = mouseY;
      mousePressed = true;
      mousePressed();
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      mousePressed = false;
      mouseReleased();
    }
    return true;
  }

  /** Returns true when the sketch took the key, that is, changed keyCode from the back key. */
  public boolean surfaceKeyDown(int code, KeyEvent event) {
    key = CODED;
    keyCode = code;
    keyPressed();
    return keyCode != code;
  }

  public Activity getActivity() {
    return activity;
  }

  public Context getContext() {
    return activity;
  }

  public void runOnUiThread(Runnable action) {
    activity.runOnUiThread(action);
  }

  public void startActivity(Intent intent) {
    activity.startActivity(intent);
  }

  public void exit() {
    stopLoop();
    activity.finish();
  }

  public void size(int width, int height) {
    this.width = width;
    this.height = height;
    g = new PGraphics(width, height);
  }

  /**
   * The renderer argument is ignored here; in Processing it selects the renderer the sketch draws
   * with.
   */
  public void size(int width, int height, String renderer) {
    size(width, height);
  }

  public void frameRate(float fps) {
    frameMillis = Math.max(1, Math.round(1000 / fps));
  }

  public int millis() {
    return (int) (SystemClock.uptimeMillis() - startMillis);
  }

  // Images, graphics, shapes and files

  public PImage createImage(int width, int height, int format) {
    return new PImage(width, height, format);
  }

  public PGraphics createGraphics(int width, int height) {
    return new PGraphics(width, height);
  }

  /**
   * The renderer is ignored, unlike Processing, where it picks the kind of graphics returned.
   */
  public PGraphics createGraphics(int width, int height, String renderer) {
    return createGraphics(width, height);
  }

  /** Decodes a PNG or JPEG file; null when it can't be read. */
  public PImage loadImage(String path) {
    // Only a file path is decoded here, unlike Processing, whose loadImage also reads from the
    // sketch's data folder and from URLs.
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    return bitmap == null ? null : new PImage(bitmap);
  }

  /** The file's lines; null when it can't be read. */
  public String[] loadStrings(String path) {
    try {
      // Reads only a file path, unlike Processing, which also looks up the name in the sketch's
      // data folder or at a URL.
      List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
      return lines.toArray(new String[0]);
    } catch (IOException e) {
      return null;
    }
  }

  public static void saveStrings(File file, String[] lines) {
    try {
      Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public PShape createShape(int kind, float... params) {
    return new PShape(kind, params, g);
  }

  public void shape(PShape shape) {
    g.shape(shape);
  }

  // Drawing, handed on to g

  public void hint(int which) {
    g.hint(which);
  }

  public void ortho() {
    g.ortho();
  }

  public void noSmooth() {
    g.noSmooth();
  }

  public void background(int rgb) {
    g.background(rgb);
  }

  public int color(int gray) {
    return PGraphics.color(gray);
  }

  public final float alpha(int color) {
    return color >>> 24;
  }

  public void fill(int rgb) {
    g.fill(rgb);
  }

  public void fill(int rgb, float alpha) {
    g.fill(rgb, alpha);
  }

  public void fill(float gray) {
    g.fill(gray);
  }

  public void noFill() {
    g.noFill();
  }

  public void stroke(int rgb, float alpha) {
    g.stroke(rgb, alpha);
  }

  public void noStroke() {
    g.noStroke();
  }

  public void strokeWeight(float weight) {
    g.strokeWeight(weight);
  }

  public void tint(int rgb) {
    g.tint(rgb);
  }

  public void tint(int rgb, float alpha) {
    g.tint(rgb, alpha);
  }

  public void tint(float gray) {
    g.tint(gray);
  }

  public void noTint() {
    g.noTint();
  }

  public void textSize(float size) {
    g.textSize(size);
  }

  public void textAlign(int alignX, int alignY) {
    g.textAlign(alignX, alignY);
  }

  public float textWidth(String text) {
    return g.textWidth(text);
  }

  public void text(String text, float x, float y) {
    g.text(text, x, y);
  }

  public void rectMode(int mode) {
    g.rectMode(mode);
  }

  public void imageMode(int mode) {
    g.imageMode(mode);
  }

  public void textureMode(int mode) {
    g.textureMode(mode);
  }

  public void pushStyle() {
    g.pushStyle();
  }

  public void popStyle() {
    g.popStyle();
  }

  public void pushMatrix() {
    g.pushMatrix();
  }

  public void popMatrix() {
    g.popMatrix();
  }

  public void translate(float x, float y) {
    g.translate(x, y);
  }

  public void translate(float x, float y, float z) {
    g.translate(x, y, z);
  }

  public void rotate(float angle) {
    g.rotate(angle);
  }

  public void scale(float s) {
    g.scale(s);
  }

  public void rect(float x, float y, float w, float h) {
    g.rect(x, y, w, h);
  }

  public void rect(float x, float y, float w, float h, float r) {
    g.rect(x, y, w, h, r);
  }

  public void rect(float x, float y, float w, float h, float tl, float tr, float br, float bl) {
    g.rect(x, y, w, h, tl, tr, br, bl);
  }

  public void ellipse(float x, float y, float w, float h) {
    g.ellipse(x, y, w, h);
  }

  public void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
    g.triangle(x1, y1, x2, y2, x3, y3);
  }

  public void image(PImage image, float x, float y) {
    g.image(image, x, y);
  }

  public void image(PImage image, float x, float y, float w, float h) {
    g.image(image, x, y, w, h);
  }

  public void beginShape() {
    g.beginShape();
  }

  public void beginShape(int kind) {
    g.beginShape(kind);
  }

  public void texture(PImage image) {
    g.texture(image);
  }

  public void vertex(float x, float y) {
    g.vertex(x, y);
  }

  public void vertex(float x, float y, float u, float v) {
    g.vertex(x, y, u, v);
  }

  public void endShape() {
    g.endShape();
  }

  public void endShape(int mode) {
    g.endShape(mode);
  }

  // Maths, text and time

  public static int round(float n) {
    return Math.round(n);
  }

  public static int ceil(float n) {
    return (int) Math.ceil(n);
  }

  public static int floor(float n) {
    return (int) Math.floor(n);
  }

  public static int constrain(int n, int low, int high) {
    return n < low ? low : (n > high ? high : n);
  }

  public static float constrain(float n, float low, float high) {
    return n < low ? low : (n > high ? high : n);
  }

  public static float abs(float n) {
    return Math.abs(n);
  }

  public static float sqrt(float n) {
    return (float) Math.sqrt(n);
  }

  public static float pow(float n, float e) {
    return (float) Math.pow(n, e);
  }

  public static float exp(float n) {
    return (float) Math.exp(n);
  }

  public static float sin(float angle) {
    return (float) Math.sin(angle);
  }

  public static float cos(float angle) {
    return (float) Math.cos(angle);
  }

  public static float atan2(float y, float x) {
    return (float) Math.atan2(y, x);
  }

  public static float radians(float degrees) {
    return (float) Math.toRadians(degrees);
  }

  public static float dist(float x1, float y1, float x2, float y2) {
    return (float) Math.hypot(x2 - x1, y2 - y1);
  }

  public static float map(float value, float start1, float stop1, float start2, float stop2) {
    return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
  }

  public static String str(float n) {
    return String.valueOf(n);
  }

  public static float parseFloat(String text) {
    try {
      return Float.parseFloat(text.trim());
    } catch (NumberFormatException e) {
      return Float.NaN;
    }
  }

  public static void arrayCopy(Object source, Object destination) {
    System.arraycopy(source, 0, destination, 0, Array.getLength(source));
  }

  public static int year() {
    return Calendar.getInstance().get(Calendar.YEAR);
  }

  public static int month() {
    return Calendar.getInstance().get(Calendar.MONTH) + 1;
  }

  public static int day() {
    return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
  }

  public static int hour() {
    return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
  }

  public static int minute() {
    return Calendar.getInstance().get(Calendar.MINUTE);
  }

  public static int second() {
    return Calendar.getInstance().get(Calendar.SECOND);
  }
}
