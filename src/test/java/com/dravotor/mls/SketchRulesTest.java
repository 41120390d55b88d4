/*
 * Tests single methods of a started sketch, called by reflection: grid sizing, bounds, export size
 * limits, anchor rows, the search for a rest point and the reset buttons. Each test sets the
 * statics or fields a method reads, calls the method, and checks what it writes back.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import processing.core.PImage;
import processing.core.PVector;

/** The sketch's rules that the jobs rest on, run on a started sketch. */
@RunWith(RobolectricTestRunner.class)
public class SketchRulesTest extends SketchHarness {
  /**
   * Takes the first declared method with this name and argument count, whatever its parameter
   * types, and calls it on the sketch. Primitive arguments arrive boxed and are unboxed by invoke.
   */
  Object call(String name, Object... args) throws Exception {
    for (Method m : Mls.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(sketch, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void sampleGridTakesTheFewestColumnsHoldingTheCells() throws Exception {
    startWithPicture();
    // With 400 x 300 and 12 cells, 4 columns give round(4 * 300 / 400) = 3 rows, or 12 cells,
    // while 3 columns give 2 rows, or 6. The grid of 5 x 4 vertices makes 20.
    setStatic("sourceImage", new PImage(400, 300, 2));
    call("initSampleGrid", 12);
    assertEquals(4, intStatic("gridCols"));
    assertEquals(3, intStatic("gridRows"));
    assertEquals(20, ((float[][]) getStatic("gridVertices")).length);
  }

  @Test
  public void boundsAreTheGridsCornerAndSizeOnlyWhenAsked() throws Exception {
    startWithPicture();
    setStatic("gridVertices", new float[][] {{-5, 2}, {7, -3}, {1, 9}});
    // The min corner is (-5, -3) and the max is (7, 9), so the size is 12 x 12. With argument 1,
    // the size stays as it was.
    call("computeBounds", 0);
    float[][] bounds = (float[][]) get(sketch, "bounds");
    assertArrayEquals(new float[] {-5, -3}, bounds[0], 0);
    assertArrayEquals(new float[] {12, 12}, bounds[1], 0);
    setStatic("gridVertices", new float[][] {{0, 0}});
    call("computeBounds", 1);
    assertArrayEquals(new float[] {12, 12}, ((float[][]) get(sketch, "bounds"))[1], 0);
  }

  /**
   * Fixes the bounds to a w x h region at the origin, with export mode 0 and a budget of 3,072,000
   * pixels, then reads the file that the export names.
   */
  Bitmap export(float w, float h) throws Exception {
    set(sketch, "bounds", new float[][] {{0, 0}, {w, h}});
    set(sketch, "exportMode", 0);
    set(sketch, "maxPixels", 3072000L);
    call("exportImage");
    File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Warp Labs/" + get(sketch, "savedFileName"));
    return BitmapFactory.decodeFile(saved.getPath());
  }

  @Test
  public void exportKeepsToTheTextureSizeThenThePixelBudget() throws Exception {
    startWithPicture();
    // 5000 x 500 is capped at width 4096, with height 500 * 4096 / 5000 = 409.6, rounded to 410.
    Bitmap texture = export(5000, 500);
    assertEquals(4096, texture.getWidth());
    assertEquals(410, texture.getHeight());
    // 8192 x 2048 keeps its 4 : 1 ratio within the budget. The height is sqrt(3072000 / 4) = 876.4
    // and the width 3505.4, rounded to 3505 x 876.
    Bitmap budget = export(8192, 2048);
    assertEquals(3505, budget.getWidth());
    assertEquals(876, budget.getHeight());
  }

  @Test
  public void anchorsAreAppendedAndTheSelectedOneRemoved() throws Exception {
    startWithPicture();
    // Argument 1 appends a row at the point, with its effect columns at zero and its last column
    // at -1. Argument -1 removes the selected row and shifts the later rows down.
    call("updateAnchors", 1, new PVector(5, 6));
    float[][] anchors = (float[][]) getStatic("anchorPoints");
    assertEquals(5, anchors.length);
    assertArrayEquals(new float[] {5, 6, 0, 0, 0, 0, 0, 0, 0, -1}, anchors[4], 0);
    set(sketch, "selectedNode", 1);
    call("updateAnchors", -1, new PVector(0, 0));
    anchors = (float[][]) getStatic("anchorPoints");
    assertEquals(4, anchors.length);
    assertEquals(60f, anchors[1][0], 0);
    assertEquals(5f, anchors[3][0], 0);
  }

  @Test
  public void unwarpingGoesOnUntilTheKeptPointMeetsTheTarget() throws Exception {
    prefs().edit().putInt("cells", 6).commit();
    startWithPicture();
    // Cells of 40 pixels: the first round's last candidate lands on the target, the kept point
    // halfway to it does not.
    PVector target = new PVector(-40.1f, -20.1f);
    PVector rest = (PVector) call("findNearestPoint", target);
    assertEquals(0, PVector.dist(((WarpMesh) getStatic("graph")).warp(rest), target), 0.4f);
  }

  @Test
  public void resetsClearTheChosenEffectAndPutTheNodeBack() throws Exception {
    startWithPicture();
    float[] a = ((float[][]) getStatic("anchorPoints"))[3];
    a[5] = 4;
    a[6] = 1;
    a[7] = 3;
    a[8] = 0.5f;
    a[9] = 2;
    call("handleButton", 2);
    // With fishOrTwirl at 0, button 2 zeroes columns 5 and 6 and sets column 9 to 1, keeping 7 and
    // 8. With fishOrTwirl at 1, it sets column 9 to -1.
    assertArrayEquals(new float[] {0, 0, 3, 0.5f, 1}, new float[] {a[5], a[6], a[7], a[8], a[9]}, 0);
    set(sketch, "fishOrTwirl", 1);
    call("handleButton", 2);
    assertEquals(-1f, a[9], 0);
    WarpMesh graph = (WarpMesh) getStatic("graph");
    graph.setPosition(3, 0, 0);
    // Button 3 puts node 3's target back at its rest, x = -60, and sets delay to 1.
    call("handleButton", 3);
    assertEquals(-60f, graph.getPosition(3).x, 0);
    assertEquals(1, i("delay"));
  }
}
