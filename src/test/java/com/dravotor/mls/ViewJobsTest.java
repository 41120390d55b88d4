/*
 * Drives the sketch's view with built MotionEvents to check zoom limits, panning, the clamp,
 * refitting and rotation, then recreates the activity in landscape to check the fit is worked out
 * again. touch packs (x, y) pairs into one event with one pointer per pair and dispatches it.
 * twoFingers strings such events into a whole two-finger gesture whose span and angle change in
 * even steps. The down field ties every event of one gesture to the same down time, so twoFingers
 * sets it before its first touch call.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pinch, pan, re-fit and rotate gestures, and turning the screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewJobsTest extends SketchHarness {
  long down;

  void touch(int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int k = 0; k < n; k++) {
      props[k] = new MotionEvent.PointerProperties();
      props[k].id = k;
      props[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[k] = new MotionEvent.PointerCoords();
      coords[k].x = xy[2 * k];
      coords[k].y = xy[2 * k + 1];
      coords[k].pressure = 1;
      coords[k].size = 1;
    }
    MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    view.dispatchTouchEvent(e);
    e.recycle();
    frames(1);
  }

  /** Two fingers about (cx, cy), from span s0 to s1, turning from angle a0 to a1. */
  void twoFingers(float cx, float cy, float s0, float s1, float a0, float a1) {
    down = SystemClock.uptimeMillis();
    float[] p = fingers(cx, cy, s0, a0);
    touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
    // The pointer index 1 shifted into the action bits marks the second finger as the one going
    // down; the event already carries both pointers.
    touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p);
    for (int k = 1; k <= 10; k++) {
      // Ten even steps that end exactly on s1 and a1 at k = 10; for a span from 60 to 260, each
      // step adds 20 pixels.
      p = fingers(cx, cy, s0 + (s1 - s0) * k / 10, a0 + (a1 - a0) * k / 10);
      touch(MotionEvent.ACTION_MOVE, p);
    }
    // With no index bits the lifting pointer is index 0, so the last ACTION_UP carries only the
    // second finger, p[2] and p[3].
    touch(MotionEvent.ACTION_POINTER_UP, p);
    touch(MotionEvent.ACTION_UP, p[2], p[3]);
  }

  /**
   * Places the fingers span / 2 either side of the centre along the angle: a span of 60 at angle 0
   * about (100, 50) gives (70, 50) and (130, 50).
   */
  static float[] fingers(float cx, float cy, float span, float angle) {
    float dx = (float) Math.cos(angle) * span / 2;
    float dy = (float) Math.sin(angle) * span / 2;
    return new float[] {cx - dx, cy - dy, cx + dx, cy + dy};
  }

  @Test
  public void pinchPanTapAndRotateMoveTheViewWithinItsBounds() throws Exception {
    start(share(picture("s.jpg", 120, 80, Bitmap.CompressFormat.JPEG)));
    int u = unit();
    float fit = f("displayScale");
    float cx = f("offsetX");
    float cy = f("offsetY");
    twoFingers(cx, cy, 60, 260, 0, 0);
    float zoomed = f("scale");
    assertTrue(zoomed > fit);
    assertEquals(zoomed, android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getFloat("imgSize", 0), 0);
    for (int k = 0; k < 15; k++) {
      // Fifteen wide spreads go far past any zoom the limit allows, so the scale must stop at 12
      // times the fit scale.
      twoFingers(cx, cy, 40, 300, 0, 0);
    }
    assertEquals(fit * 12, f("scale"), 1e-3);
    twoFingers(cx, cy, 300, 40, 0, 0);
    assertTrue(f("scale") < fit * 12);

    // Panning the canvas moves the picture, and the clamp keeps it on screen.
    float x0 = f("offsetX");
    drag(sketch.width / 2, u + 4, sketch.width / 2 + 40, u + 4);
    assertEquals(x0 + 40, f("offsetX"), 1);
    drag(sketch.width / 2, u + 4, sketch.width / 2 + 4000, u + 4);
    float half = 60 * f("scale");
    float zone = Math.min(sketch.width / 2 - f("margin") / 2, half);
    // The clamp leaves the picture's left edge at width / 2 − zone: for width 480, margin 40 and
    // scale 6, half is 360 and zone is 220, so offsetX ends at 240 + 360 − 220 = 380.
    assertEquals(sketch.width / 2 + half - zone, f("offsetX"), 1);

    // A tap on the canvas fits the picture again.
    doubleTap(sketch.width / 2, u + 4);
    assertEquals(fit, f("scale"), 1e-4);
    assertEquals(sketch.width / 2, f("offsetX"), 1);

    // Each gesture turns the fingers 0.5 radians at a fixed 200-pixel span, so two of them add up
    // to a rotation of 1.
    twoFingers(cx, cy, 200, 200, 0, 0.5f);
    twoFingers(cx, cy, 200, 200, 0, 0.5f);
    assertEquals(1f, f("rotationAngle"), 0.01f);
  }

  @Test
  public void turningTheScreenRebuildsTheLayoutAndRefitsThePicture() throws Exception {
    start(share(picture("s.jpg", 120, 80, Bitmap.CompressFormat.JPEG)));
    float portrait = f("displayScale");
    RuntimeEnvironment.setQualifiers("+land");
    controller.recreate();
    activity = controller.get();
    view = ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    sketch = (Mls) get(activity, "applet");
    settle();
    assertTrue(sketch.width > sketch.height);
    int u = unit();
    // The fit leaves one unit of width and four units of height free: for width 800, height 480
    // and unit 40, min(760 / 120, 320 / 80) gives 4, set by the height.
    float fit = Math.min((sketch.width - u) / 120f, (sketch.height - 4 * u) / 80f);
    assertEquals(fit, f("displayScale"), 1e-4);
    assertNotEquals(portrait, fit, 1e-3);
    assertEquals(sketch.width / 2, f("offsetX"), 1);
    assertEquals(4, ((WarpMesh) getStatic("graph")).getPointCount());
  }
}
