// Stand-in for Processing for Android's PFragment (no registry serves Processing for Android):
// puts the sketch's view into a frame, starts the sketch once the view has its size, shows its
// frames, and hands touch and key events to it.
package processing.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import processing.core.PApplet;

public class PFragment {
  private final PApplet sketch;

  public PFragment(PApplet sketch) {
    this.sketch = sketch;
  }

  public void setView(View frame, FragmentActivity activity) {
    // The view is added straight to the frame. Processing's PFragment adds itself to the frame as
    // a fragment.
    SketchView view = new SketchView(activity, sketch);
    ((ViewGroup) frame).addView(view, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    view.requestFocus();
    sketch.initSurface(activity, view, null);
  }

  static class SketchView extends View {
    private final PApplet sketch;

    SketchView(Context context, PApplet sketch) {
      super(context);
      this.sketch = sketch;
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    /** Frames start once the view has its size, which the sketch then takes. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      sketch.surfaceChanged(w, h);
      sketch.startLoop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawBitmap(sketch.g.getBitmap(), 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      return sketch.surfaceTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      return sketch.surfaceKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      sketch.stopLoop();
    }
  }
}
