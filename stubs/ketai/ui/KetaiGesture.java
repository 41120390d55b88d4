// Stand-in for Ketai's KetaiGesture (Ketai is on no registry these machines reach): feeds touch
// events to Android's GestureDetector and ScaleGestureDetector and calls the sketch's public
// onLongPress(x, y), onPinch(x, y, d) and onRotate(x, y, angle), each only where the sketch
// declares it. d is the change of the two-finger span in pixels, angle the change of the
// two-finger angle in radians, both since the last event.
package ketai.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import processing.core.PApplet;

public class KetaiGesture {
  private final PApplet sketch;
  private final GestureDetector gestures;
  private final ScaleGestureDetector scales;
  private float lastAngle = Float.NaN;

  public KetaiGesture(PApplet sketch) {
    this.sketch = sketch;
    // Only long press is forwarded in this stub. Ketai also calls onTap, onDoubleTap and onFlick.
    gestures = new GestureDetector(sketch.getActivity(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public void onLongPress(MotionEvent e) {
        call("onLongPress", e.getX(), e.getY());
      }
    });
    scales = new ScaleGestureDetector(sketch.getActivity(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        call("onPinch", detector.getFocusX(), detector.getFocusY(),
            detector.getCurrentSpan() - detector.getPreviousSpan());
        return true;
      }
    });
  }

  public boolean surfaceTouchEvent(MotionEvent event) {
    scales.onTouchEvent(event);
    gestures.onTouchEvent(event);
    int action = event.getActionMasked();
    if (event.getPointerCount() == 2 && action != MotionEvent.ACTION_POINTER_UP) {
      float angle = (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
      if (action == MotionEvent.ACTION_MOVE && !Float.isNaN(lastAngle)) {
        call("onRotate", (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2,
            angle - lastAngle);
      }
      lastAngle = angle;
    } else {
      lastAngle = Float.NaN;
    }
    return true;
  }

  private void call(String name, float... args) {
    Class<?>[] types = new Class<?>[args.length];
    Object[] values = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      types[i] = float.class;
      values[i] = args[i];
    }
    Method method;
    try {
      method = sketch.getClass().getMethod(name, types);
    } catch (NoSuchMethodException e) {
      return;
    }
    try {
      method.invoke(sketch, values);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }
}
