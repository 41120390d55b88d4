/*
 * Tests the start paths: the first start with its defaults, permission request and menu, later
 * starts that count runs and open the gallery, and a refused permission. They also cover gallery
 * results that are picked, cancelled, unreadable, EXIF-rotated or too wide, pictures shared at
 * start or while running, and a saved session coming back. Results go in through receiveResult on
 * the pick intent, and settle waits for the load and mesh tasks before the statics are read.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import processing.core.PImage;

/** Start, a picture from the gallery or shared, and resuming the saved session. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends SketchHarness {
  @Test
  public void firstStartStoresDefaultsAsksForStorageAndShowsTheMenu() throws Exception {
    // launch, unlike start, grants no storage permission, so the app asks for it.
    launch(new Intent(Intent.ACTION_MAIN));
    assertEquals(-1, prefs().getInt("showStatusBar", 0));
    assertEquals(2, prefs().getInt("hts", 0));
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The permission request is the only activity started: no gallery on the first start.
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals(1, i("dialogStep"));
    int u = unit();
    // The menu panel is white over the dimmed sketch.
    assertEquals(0xffffffff, sketch.g.getBitmap().getPixel(2, u - 2));
    assertTrue((sketch.g.getBitmap().getPixel(u * 3 + 4, u - 2) & 0xff) < 0x40);
    // The queue held only the permission request, which has now been taken.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void laterStartCountsTheRunAndOpensTheGallery() throws Exception {
    // A preset showStatusBar of -1 marks the first start as done, so this start counts the run and
    // opens the gallery with request code 1.
    prefs().edit().putInt("showStatusBar", -1).putInt("runCount", 4).commit();
    start();
    assertEquals(5, prefs().getInt("runCount", 0));
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
    assertEquals(1, pick.requestCode);
  }

  @Test
  public void refusedPermissionEndsTheSketch() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
    // Request code 1 with a denial finishes the activity.
    activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pickedPictureIsLoadedFittedMeshedAndSaved() throws Exception {
    start();
    int u = unit();
    tap(u * 3 / 2, u / 2);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    File jpg = picture("p.jpg", 200, 100, Bitmap.CompressFormat.JPEG);
    // The 200 x 100 picture puts its anchors at x = -100 and 100 and y = -50 and 50 around its
    // centre.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri(jpg)));
    settle();
    PImage image = (PImage) getStatic("sourceImage");
    assertEquals(200, image.width);
    float[][] anchors = (float[][]) getStatic("anchorPoints");
    assertEquals(4, anchors.length);
    assertEquals(-100f, anchors[0][0], 0);
    assertEquals(50f, anchors[2][1], 0);
    assertEquals(4, ((WarpMesh) getStatic("graph")).getPointCount());
    // Fitted to the width between the bars, centred between them.
    float fit = Math.min((sketch.width - u) / 200f, (sketch.height - 3 * u - u) / 100f);
    assertEquals(fit, f("scale"), 1e-4);
    assertEquals(fit, f("displayScale"), 1e-4);
    assertEquals((sketch.height - 3 * u) / 2 + u, f("offsetY"), 0);
    // The grid's corners lie on the picture's corners.
    float[][] grid = (float[][]) getStatic("gridVertices");
    assertEquals(-100f, grid[0][0], 1e-3);
    assertEquals(50f, grid[grid.length - 1][1], 1e-3);
    File cache = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/Warp Labs/.cache");
    assertTrue(new File(cache, "a.jpg").exists());
    // The cache keeps the picture as a.jpg and one r0.txt line per node, four here, and cacheType
    // is stored as 0.
    assertEquals(4, lines(new File(cache, "r0.txt")));
    assertEquals(0, prefs().getInt("cacheType", -1));
    assertEquals(0, i("dialogStep"));
  }

  static int lines(File f) throws Exception {
    return java.nio.file.Files.readAllLines(f.toPath()).size();
  }

  ShadowActivity.IntentForResult openGallery() throws Exception {
    // start grants the permission, and the tap 1.5 units into the top bar opens the gallery.
    start();
    tap(unit() * 3 / 2, unit() / 2);
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Test
  public void cancelledPickChangesNothingAndUnreadableOneAsksAgain() throws Exception {
    ShadowActivity.IntentForResult pick = openGallery();
    // A cancelled result carries no data, so nothing loads and the menu stays open.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
    settle();
    assertNull(getStatic("sourceImage"));
    assertEquals(1, i("dialogStep"));

    // The 2 x 2 picture is made only so that its folder exists for the unreadable file.
    File bad = new File(picture("x.jpg", 2, 2, Bitmap.CompressFormat.JPEG).getParentFile(), "bad.jpg");
    try (FileOutputStream out = new FileOutputStream(bad)) {
      out.write("not a picture".getBytes());
    }
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri(bad)));
    settle();
    assertEquals("Error loading image.\nTry again.", ShadowToast.getTextOfLatestToast());
    // After the error toast, the gallery opens again.
    assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  @Test
  public void loadingFollowsExifRotationAndHalvesPastTheTextureLimit() throws Exception {
    ShadowActivity.IntentForResult pick = openGallery();
    File jpg = picture("r.jpg", 200, 100, Bitmap.CompressFormat.JPEG);
    ExifInterface exif = new ExifInterface(jpg.getPath());
    // EXIF orientation 6 turns the picture a quarter turn, so the 200 x 100 file loads as 100 x
    // 200.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.saveAttributes();
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri(jpg)));
    settle();
    PImage image = (PImage) getStatic("sourceImage");
    assertEquals(100, image.width);
    assertEquals(200, image.height);

    File wide = picture("w.png", 5000, 20, Bitmap.CompressFormat.PNG);
    // Past the texture limit, the 5000 x 20 PNG is halved to 2500 x 10, and cacheType is stored as
    // 1.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri(wide)));
    settle();
    image = (PImage) getStatic("sourceImage");
    assertEquals(2500, image.width);
    assertEquals(10, image.height);
    assertEquals(1, prefs().getInt("cacheType", -1));
  }

  @Test
  public void sharedPictureOpensAtStartAndWhileRunning() throws Exception {
    start(share(picture("s.jpg", 120, 80, Bitmap.CompressFormat.JPEG)));
    assertEquals(120, ((PImage) getStatic("sourceImage")).width);
    assertEquals(0, i("dialogStep"));
    assertEquals(4, ((float[][]) getStatic("anchorPoints")).length);

    // newIntent on the running activity replaces the picture, and 60 x 90 puts the first anchor at
    // y = -45.
    controller.newIntent(share(picture("t.png", 60, 90, Bitmap.CompressFormat.PNG)));
    settle();
    assertEquals(60, ((PImage) getStatic("sourceImage")).width);
    assertEquals(-45f, ((float[][]) getStatic("anchorPoints"))[0][1], 0);
  }

  @Test
  public void savedSessionComesBackAtStart() throws Exception {
    start(share(picture("s.jpg", 120, 80, Bitmap.CompressFormat.JPEG)));
    WarpMesh graph = (WarpMesh) getStatic("graph");
    graph.setPosition(1, 70, -30);
    set(sketch, "offsetX", 111f);
    java.lang.reflect.Method save = Mls.class.getDeclaredMethod("saveLayout");
    save.setAccessible(true);
    // saveLayout is static, so it is invoked with no receiver. The next start reads back what it
    // writes.
    save.invoke(null);
    prefs().edit().putFloat("transX", 111f).putFloat("imgSize", 1.5f).commit();
    controller.pause().stop().destroy();

    // Zeroing the statics, as a fresh process would have them, means whatever comes back is read
    // from the saved files and preferences.
    resetStatics();
    start();
    PImage image = (PImage) getStatic("sourceImage");
    assertEquals(120, image.width);
    graph = (WarpMesh) getStatic("graph");
    assertEquals(70f, graph.getPosition(1).x, 1e-3);
    assertEquals(60f, graph.getRestPosition(1).x, 1e-3);
    assertEquals(4, ((float[][]) getStatic("anchorPoints")).length);
    // Scale and offsetX come back from the stored imgSize and transX, and neither a dialog nor the
    // gallery opens.
    assertEquals(1.5f, f("scale"), 0);
    assertEquals(111f, f("offsetX"), 0);
    assertEquals(0, i("dialogStep"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }
}
