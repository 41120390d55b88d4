/*
 * Tests that drive the top bar's dialogs, saving, long presses and the back key on a started 120 x
 * 80 picture. They act through the harness's touch and frame calls, then read the sketch's fields
 * and stored preferences by reflection. Button positions are multiples of the unit u from an edge,
 * so the same taps hit the same buttons at any screen size.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import processing.core.PImage;

/** The dialogs, saving, long presses and the back key. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest extends SketchHarness {
  /**
   * Holds for 45 frames of 17 ms, about 765 ms of looper time, so the sketch sees a long press
   * rather than the tap that a press and release alone give.
   */
  void longPress(float x, float y) {
    press(x, y);
    frames(45);
    release(x, y);
  }

  @Test
  public void gridDensityDialogSetsStoresAndResetsTheCells() throws Exception {
    startWithPicture();
    // A long press on the grid button, 1.5 units from the right edge, opens the density dialog,
    // step 3.
    longPress(w - u * 3 / 2, u / 2);
    assertEquals(3, i("dialogStep"));
    float knob = f("sliderX");
    // A 2000-pixel drag runs past the slider's end, which leaves the count at 3600, stored under
    // cells.
    drag(knob, u / 2, knob + 2000, u / 2);
    assertEquals(3600, i("cellCount"));
    assertEquals(3600, prefs().getInt("cells", 0));
    int cols = intStatic("gridCols");
    int rows = intStatic("gridRows");
    // The grid takes the fewest columns that hold the cells, with rows from the picture's 80 / 120
    // aspect: cols times rows reaches 3600, and one column fewer falls short.
    assertTrue(cols * rows >= 3600 && (cols - 1) * Math.round((cols - 1) * 80 / 120f) < 3600);
    drag(w / 2, u / 2, w / 2 - 2000, u / 2);
    assertEquals(3, i("cellCount"));
    doubleTap(w / 2, u / 2);
    assertEquals(750, i("cellCount"));
    assertEquals(750, prefs().getInt("cells", 0));
    tap(w - u / 2, u / 2);
    assertEquals(0, i("dialogStep"));
  }

  @Test
  public void accentColourDialogRecoloursTheIconsAndIsStored() throws Exception {
    startWithPicture();
    longPress(w - u * 5 / 2, u / 2);
    assertEquals(2, i("dialogStep"));
    // The swatches split the width into sixths, and w / 4 falls in the second, index 1. Its blue
    // goes to palette slot 4 and to the radius knob icon.
    tap(w / 6 * 1.5f, u / 2);
    assertEquals(1, i("colorIndex"));
    assertEquals(1, prefs().getInt("colorSet", 0));
    int blue = 0xFF448AFF;
    assertEquals(blue, ((int[]) get(sketch, "palette"))[4]);
    PImage ring = (PImage) get(sketch, "radiusKnobIcon");
    assertEquals(blue, ring.getBitmap().getPixel(ring.width / 2, ring.height / 2));
  }

  /**
   * listFiles gives null when the folder does not exist.
   */
  File[] saved(String ending) {
    return new File(Environment.getExternalStorageDirectory(), "Pictures/Warp Labs")
        .listFiles((dir, name) -> name.endsWith(ending));
  }

  @Test
  public void saveWritesFullPngAndCroppedJpgThenViewsAndShares() throws Exception {
    startWithPicture();
    float scale = f("scale");
    // Node 1 rests at (60, -40). Moving it 40 right and 20 up stretches the grid to x = 100, so
    // the full PNG spans 160 units, more than 150.
    float x = f("offsetX") + 60 * scale;
    float y = f("offsetY") - 40 * scale;
    drag(x, y, x + 40 * scale, y - 20 * scale);
    settle();
    tap(u / 2, u / 2);
    assertEquals(1, i("dialogStep"));
    // The menu leads to the save dialog, step 4. Its left half writes the full PNG, and the dialog
    // then reaches step 6.
    tap(u * 5 / 2, u / 2);
    assertEquals(4, i("dialogStep"));
    float panel = w;
    tap(panel / 4, u * 2);
    frames(3);
    assertEquals(6, i("dialogStep"));
    assertEquals(1, prefs().getInt("saveCount", 0));
    File png = saved(".png")[0];
    Bitmap full = BitmapFactory.decodeFile(png.getPath());
    // The PNG spans the warped grid.
    float minX = 1e6f, maxX = -1e6f, minY = 1e6f, maxY = -1e6f;
    for (float[] v : (float[][]) getStatic("gridVertices")) {
      minX = Math.min(minX, v[0]);
      maxX = Math.max(maxX, v[0]);
      minY = Math.min(minY, v[1]);
      maxY = Math.max(maxY, v[1]);
    }
    assertEquals(Math.round(maxX - minX), full.getWidth());
    assertEquals(Math.round(maxY - minY), full.getHeight());
    assertTrue(full.getWidth() > 150);
    // Outside the warped picture the PNG is transparent.
    assertEquals(0, full.getPixel(1, 1) >>> 24);
    assertEquals(0xff, full.getPixel(10, 50) >>> 24);

    tap(w / 2, u / 2);
    assertEquals(4, i("dialogStep"));
    // The right half writes a JPG cropped to the bounds, whose size is rounded.
    tap(panel * 3 / 4, u * 2);
    frames(3);
    File jpg = saved(".jpg")[0];
    float[][] bounds = (float[][]) get(sketch, "bounds");
    Bitmap cropped = BitmapFactory.decodeFile(jpg.getPath());
    assertEquals(Math.round(bounds[1][0]), cropped.getWidth());
    assertEquals(Math.round(bounds[1][1]), cropped.getHeight());
    assertTrue(cropped.getWidth() >= 120 && cropped.getWidth() < 160);
    assertEquals(2, prefs().getInt("saveCount", 0));

    // The row at 1.5 units views the file through a content URI, and the row at 2.5 units shares
    // it through a chooser.
    tap(w / 2, u * 3 / 2);
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("content", view.getData().getScheme());
    tap(w / 2, u * 5 / 2);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(jpg.getName()));
  }

  @Test
  public void settingsDialogTogglesAndStoresItsOptions() throws Exception {
    startWithPicture();
    // A second tap on the menu button, while the menu shows, opens the settings, step 5.
    tap(u / 2, u / 2);
    tap(u / 2, u / 2);
    assertEquals(5, i("dialogStep"));
    tap(w / 2, u * 2);
    assertEquals(1, intStatic("moveNodeOrigin"));
    assertEquals(1, prefs().getInt("moveNodeOrigin", 0));
    tap(w / 2, u * 3);
    assertEquals(1, i("dragDivisor"));
    assertEquals(1, prefs().getInt("hts", 0));
  }

  @Test
  public void longPressOnTheMenuButtonReloadsTheSavedNodes() throws Exception {
    startWithPicture();
    WarpMesh graph = (WarpMesh) getStatic("graph");
    // This moves node 1 in memory only. The long press reloads the stored nodes, so the graph is
    // read again afterwards.
    graph.setPosition(1, 0, 0);
    longPress(u / 2, u / 2);
    graph = (WarpMesh) getStatic("graph");
    assertEquals(60f, graph.getPosition(1).x, 0);
    assertEquals(-40f, graph.getPosition(1).y, 0);
  }

  void back() {
    // A down and an up make one back press, and the frame lets the sketch act on it.
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    frames(1);
  }

  @Test
  public void backClosesTheDialogThenEditModeThenLeaves() throws Exception {
    startWithPicture();
    tap(u / 2, u / 2);
    assertEquals(1, i("dialogStep"));
    back();
    assertEquals(0, i("dialogStep"));
    // A short tap on the accent button enters edit mode, where the long press opens the colour
    // dialog instead.
    tap(w - u * 5 / 2, u / 2);
    assertEquals(1, i("editMode"));
    back();
    assertEquals(-1, i("editMode"));
    assertTrue(!shadowOf(activity).isTaskMovedToBack());
    // With nothing left to close, back moves the task to the back and does not finish the
    // activity.
    back();
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertTrue(!activity.isFinishing());
  }
}
