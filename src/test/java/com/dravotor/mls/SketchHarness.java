package com.dravotor.mls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Drives MainActivity and its sketch as a user does: intents, frames, touches on the view. */
public abstract class SketchHarness {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  Mls sketch;
  View view;
  int u;
  int w;
  int h;

  /**
   * Non-final statics of Mls outlive the activity between tests. Ints and floats go to zero, and
   * any other type goes to null.
   */
  @Before
  public void resetStatics() throws Exception {
    for (Field f : Mls.class.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
        f.setAccessible(true);
        Class<?> t = f.getType();
        f.set(null, t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : null);
      }
    }
    // FileProvider keeps the roots it found, and each test has its own external storage.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    // These statics use -1 for off or idle. Left at 0, taskState would hold awaitTask for its full
    // 5 s on every frame.
    for (String name : new String[] {"taskState", "showOriginal", "meshDirty", "dataReady", "moveNodeOrigin"}) {
      setStatic(name, -1);
    }
  }

  void grantStorage() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Starts the app with the permission granted and runs its first frames. */
  Mls start(Intent intent) throws Exception {
    grantStorage();
    return launch(intent);
  }

  Mls launch(Intent intent) throws Exception {
    // setup() creates, starts, resumes and shows the activity.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The content view's first child is a frame, and the sketch's view is that frame's first
    // child.
    ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    view = frame.getChildAt(0);
    sketch = (Mls) get(activity, "applet");
    settle();
    return sketch;
  }

  Mls start() throws Exception {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  /** Starts the app with a 120 x 80 picture shared to it; u, w and h are the sketch's unit and size. */
  void startWithPicture() throws Exception {
    start(share(picture("s.jpg", 120, 80, Bitmap.CompressFormat.JPEG)));
    // unitSize and the sketch's size are read only after the first frames have run.
    u = unit();
    w = sketch.width;
    h = sketch.height;
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /**
   * Runs n frames of 17 ms. A background task that a frame started finishes before the next
   * frame, as the test pictures' tasks do on a device; else a move could land while it runs, and
   * the sketch, which starts one task at a time, would draw the grid from before that move.
   */
  void frames(int n) {
    for (int i = 0; i < n; i++) {
      // Waiting before each 17 ms step makes a task that one frame started finish before the next
      // frame.
      awaitTask();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }
  }

  /** Waits, with the clock held, until no background task runs; after a test, so that none runs on. */
  @After
  public void awaitTask() {
    try {
      // The 5 s cap keeps a stuck task from hanging the run. Only the main looper's queue is run
      // here; its clock is not moved on.
      long end = System.currentTimeMillis() + 5000;
      while (intStatic("taskState") != -1 && System.currentTimeMillis() < end) {
        Thread.sleep(1);
        shadowOf(Looper.getMainLooper()).idle();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs frames until the background tasks have finished, as the app waits on taskState and busy. */
  void settle() throws Exception {
    frames(2);
    // Each pass runs one more frame, so work that takes several frames can finish. The cap here is
    // 20 s.
    long end = System.currentTimeMillis() + 20000;
    while ((intStatic("taskState") != -1 || intStatic("busy") != 0) && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      frames(1);
    }
    frames(2);
  }

  // Touches, in the sketch's own coordinates

  private void send(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down and event times are the same and no meta keys are set. Coordinates are in the view's
    // own pixels.
    MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(e);
    e.recycle();
  }

  void press(float x, float y) {
    send(MotionEvent.ACTION_DOWN, x, y);
    frames(1);
  }

  void move(float x, float y) {
    send(MotionEvent.ACTION_MOVE, x, y);
    frames(1);
  }

  void release(float x, float y) {
    send(MotionEvent.ACTION_UP, x, y);
    frames(1);
  }

  void tap(float x, float y) {
    press(x, y);
    release(x, y);
  }

  /** Two taps within the sketch's click time, which its reset buttons and re-fit answer. */
  void doubleTap(float x, float y) {
    tap(x, y);
    tap(x, y);
  }

  void drag(float x1, float y1, float x2, float y2) {
    press(x1, y1);
    // Four moves in equal quarters, one frame each. A 40 px drag moves 10 px per frame.
    for (int i = 1; i <= 4; i++) {
      move(x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
    }
    release(x2, y2);
  }

  int unit() throws Exception {
    return (Integer) get(sketch, "unitSize");
  }

  // Pictures the test makes itself

  static File picture(String name, int w, int h, Bitmap.CompressFormat format) throws IOException {
    File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Warp Labs/in");
    dir.mkdirs();
    File file = new File(dir, name);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Left half red, right half blue, so a pixel's red channel shows which half it came from.
        bitmap.setPixel(x, y, x < w / 2 ? 0xffcc3333 : 0xff3333cc);
      }
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The quality 95 applies to JPEG; PNG ignores it.
      bitmap.compress(format, 95, out);
    }
    return file;
  }

  static Uri uri(File file) {
    return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.dravotor.mls.provider", file);
  }

  static Intent share(File file) {
    return new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, uri(file));
  }

  // The sketch's own state, read and set as the program keeps it

  static Object get(Object target, String name) throws Exception {
    // A Class target reads a static field. Any other target reads that object's field, found
    // through its superclasses.
    Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
    Field f = null;
    for (; f == null && c != null; c = c.getSuperclass()) {
      try {
        f = c.getDeclaredField(name);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    f.setAccessible(true);
    return f.get(target instanceof Class ? null : target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    // Unlike get, this looks only in the target's own class.
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(target, value);
  }

  static Object getStatic(String name) throws Exception {
    return get(Mls.class, name);
  }

  static int intStatic(String name) throws Exception {
    return (Integer) getStatic(name);
  }

  static void setStatic(String name, Object value) throws Exception {
    Field f = Mls.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  float f(String name) throws Exception {
    return (Float) get(sketch, name);
  }

  int i(String name) throws Exception {
    return (Integer) get(sketch, name);
  }
}
