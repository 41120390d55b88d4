/*
 * Tests moving node targets and origins, adding and removing nodes in edit mode, the footer
 * sliders and drag pad, the mesh settings, the grid toggle and holding for the unwarped picture.
 * Drags are set up in picture units, mapped to the screen through offsetX, offsetY and scale.
 * Settle waits for the background mesh task before the grid is read.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import processing.core.PVector;

/** Moving nodes and origins, editing nodes, the footers, the grid and the original. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest extends SketchHarness {
  /**
   * These are read afresh on each call, so later reads see what the sketch stores at that time.
   */
  WarpMesh graph() throws Exception {
    return (WarpMesh) getStatic("graph");
  }

  float[][] anchors() throws Exception {
    return (float[][]) getStatic("anchorPoints");
  }

  float[][] grid() throws Exception {
    return (float[][]) getStatic("gridVertices");
  }

  /**
   * Picture x maps to screen x as offsetX + x * scale, and sy does the same for y.
   */
  float sx(float x) throws Exception {
    return f("offsetX") + x * f("scale");
  }

  float sy(float y) throws Exception {
    return f("offsetY") + y * f("scale");
  }

  /**
   * Each row holds gridCols + 1 vertices, so index gridCols is the last vertex of the first row.
   * That is the top-right corner, where node 1 rests at (60, -40).
   */
  PVector cornerVertex() throws Exception {
    int cols = intStatic("gridCols");
    return new PVector(grid()[cols][0], grid()[cols][1]);
  }

  @Test
  public void draggingANodeWarpsThePictureAndSavesTheNodes() throws Exception {
    startWithPicture();
    float scale = f("scale");
    drag(sx(60), sy(-40), sx(60) + 20, sy(-40) + 10);
    settle();
    PVector p = graph().getPosition(1);
    // A drag of 20 x 10 pixels moves the target by 20 / scale and 10 / scale picture units. The
    // rest position stays put, and the corner vertex follows the target.
    assertEquals(60 + 20 / scale, p.x, 1e-3);
    assertEquals(-40 + 10 / scale, p.y, 1e-3);
    assertEquals(60f, graph().getRestPosition(1).x, 0);
    assertEquals(p.x, cornerVertex().x, 1e-2);
    assertEquals(p.y, cornerVertex().y, 1e-2);
    // The second line of the cache's r0.txt holds node 1, and its third @-separated field is the
    // target's x.
    String saved = java.nio.file.Files.readAllLines(new java.io.File(android.os.Environment.getExternalStorageDirectory(),
        "Pictures/Warp Labs/.cache/r0.txt").toPath()).get(1);
    assertEquals(p.x, Float.parseFloat(saved.split("@")[2]), 1e-3);
  }

  @Test
  public void nodeOriginMovesWhenTheSettingIsOn() throws Exception {
    // A showStatusBar of -1 is what the first start stores, so this run takes the later-start
    // path.
    prefs().edit().putInt("showStatusBar", -1).putInt("moveNodeOrigin", 1).commit();
    startWithPicture();
    float scale = f("scale");
    drag(sx(60), sy(-40), sx(60) - 30, sy(-40) + 30);
    settle();
    PVector target = graph().getPosition(1);
    // The second drag starts on the rest position, where the origin is grabbed. It moves the rest
    // and the anchor by 10 / scale, and the target stays where it was.
    drag(sx(60), sy(-40), sx(60) + 10, sy(-40));
    settle();
    assertEquals(60 + 10 / scale, graph().getRestPosition(1).x, 1e-3);
    assertEquals(60 + 10 / scale, anchors()[1][0], 1e-3);
    assertEquals(target.x, graph().getPosition(1).x, 0);
  }

  @Test
  public void editModeAddsAndRemovesNodesKeepingTwo() throws Exception {
    startWithPicture();
    tap(w - u * 5 / 2, u / 2);
    assertEquals(1, i("editMode"));
    assertEquals(1, prefs().getInt("editAnchors", 0));
    float[][] before = grid().clone();
    press(sx(-30), sy(-30));
    // The magnifier shows the picture's left half, a lens beside the finger.
    float lensY = sy(-30) > u * 7 / 2f ? sy(-30) - u * 3 / 2f : sy(-30) + u * 3 / 2f;
    int lens = sketch.g.getBitmap().getPixel(Math.round(sx(-30) - u / 2), Math.round(lensY));
    assertEquals(0xcc, (lens >> 16) & 0xff, 12);
    release(sx(-30), sy(-30));
    settle();
    // The release adds a fifth node at (-30, -30). The grid barely moves, since the new node adds
    // no displacement.
    assertEquals(5, graph().getPointCount());
    assertEquals(5, anchors().length);
    assertEquals(-30f, anchors()[4][0], 0.5f);
    for (int k = 0; k < before.length; k++) {
      assertArrayEquals(before[k], grid()[k], 0.05f);
    }
    // Tapping node 0 in edit mode removes it, down to two nodes. At two, a tap only shows the
    // toast.
    for (int n = 5; n > 2; n--) {
      PVector p = graph().getPosition(0);
      tap(sx(p.x), sy(p.y));
      settle();
      assertEquals(n - 1, graph().getPointCount());
      assertEquals(n - 1, anchors().length);
    }
    PVector p = graph().getPosition(0);
    tap(sx(p.x), sy(p.y));
    assertEquals("Minimum 2 Nodes.", ShadowToast.getTextOfLatestToast());
    assertEquals(2, graph().getPointCount());
  }

  @Test
  public void footerControlsSetRadiusAngleTwistAndResetThem() throws Exception {
    startWithPicture();
    assertEquals(3, i("selectedIndex"));
    float bottom = h - u / 2f;
    float top = h - u * 3 / 2f;
    // Each of the four moves is 30 pixels, halved to 15, so 60 in all reaches anchor column 2.
    // Column 3 is column 4 squared.
    drag(2 * u, top, 2 * u + 120, top);
    assertEquals(60f, anchors()[3][2], 0.01f);
    assertTrue(anchors()[3][4] > 0);
    assertEquals(anchors()[3][4] * anchors()[3][4], anchors()[3][3], 0.01f);
    // Each frame's finger motion is halved in whole pixels.
    drag(3 * u, bottom, 3 * u + 44, bottom);
    // Four moves of 11 pixels, each halved in whole pixels to 5, add up to 20.
    assertEquals(20f, anchors()[3][5], 0.01f);
    assertTrue(anchors()[3][6] > 0);
    assertEquals(0f, anchors()[3][9], 0);
    tap(u / 2, bottom);
    assertEquals(1, i("fishOrTwirl"));
    assertEquals(1, prefs().getInt("fishOrTwirl", 0));
    // After the toggle to 1, the same drag sets column 8 and sets column 9 to 2.
    drag(3 * u, bottom, 3 * u + 44, bottom);
    assertTrue(anchors()[3][8] > 0);
    assertEquals(2f, anchors()[3][9], 0);
    settle();
    // The twirl and fisheye act around the node: its neighbour on the grid's bottom row moves.
    int cols = intStatic("gridCols");
    // Index length - cols is the second vertex of the bottom row, next to node 3 at the bottom
    // left. Its rest x is -60 + 120 / cols.
    float[] near = grid()[grid().length - cols];
    assertNotEquals(120f / cols - 60, near[0], 0.01f);
    doubleTap(2 * u, top);
    assertEquals(0f, anchors()[3][4], 0);
    // The drag pad moves the node's target at half speed.
    float scale = f("scale");
    PVector p = graph().getPosition(3);
    drag(w - u, top, w - u + 40, top);
    assertEquals(p.x + 20 / scale, graph().getPosition(3).x, 1e-3);
    // With no node selected, the footer says so.
    tap(w / 2, u + 4);
    assertEquals(-1, i("selectedIndex"));
    tap(2 * u, top);
    assertEquals("No Node Selected.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void meshSettingsFooterSetsAndStoresWeightAndFalloff() throws Exception {
    startWithPicture();
    // In edit mode the footer holds weight power and falloff, which are copied to the graph and
    // stored as slider1Val and slider2Val.
    tap(w - u * 5 / 2, u / 2);
    float top = h - u * 3 / 2f;
    float bottom = h - u / 2f;
    drag(2 * u, top, 2 * u + 40, top);
    float power = f("weightPower");
    assertTrue(power > 1 && power <= 2);
    assertEquals(power, graph().weightPower, 0);
    assertEquals(power, prefs().getFloat("slider1Val", 0), 0);
    drag(2 * u, bottom, 2 * u - 400, bottom);
    assertEquals(1f, f("falloff"), 0);
    assertEquals(1f, graph().falloff, 0);
    assertEquals(1f, prefs().getFloat("slider2Val", 0), 0);
    doubleTap(2 * u, top);
    assertEquals(1f, f("weightPower"), 0);
    assertEquals(1f, graph().weightPower, 0);
    doubleTap(2 * u, bottom);
    assertEquals(2f, graph().falloff, 0);
  }

  @Test
  public void gridToggleIsStored() throws Exception {
    startWithPicture();
    tap(w - u * 3 / 2, u / 2);
    assertEquals(1, i("showGrid"));
    assertEquals(1, prefs().getInt("showGrid", 0));
    tap(w - u * 3 / 2, u / 2);
    assertEquals(-1, prefs().getInt("showGrid", 0));
  }

  @Test
  public void holdingTheTopRightButtonShowsTheOriginal() throws Exception {
    startWithPicture();
    drag(sx(60), sy(-40), sx(60) + 20, sy(-40) + 10);
    settle();
    PVector warped = cornerVertex();
    // While the top-right button is held the grid goes back to rest, and releasing it restores the
    // warp.
    press(w - u / 2, u / 2);
    settle();
    assertEquals(60f, cornerVertex().x, 1e-3);
    assertEquals(-40f, cornerVertex().y, 1e-3);
    release(w - u / 2, u / 2);
    settle();
    assertEquals(warped.x, cornerVertex().x, 1e-3);
  }
}
