/*
 * Launches MainActivity on a 360 x 640 dp xhdpi screen and runs 180 frames of 17 ms, about 3 s of
 * looper time. When the picture system property is set, the picture is sent as a file URI through
 * ACTION_SEND. The test then writes the sketch view's drawing to target/screenshot.png.
 */
package com.dravotor.mls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host: launches MainActivity (with -Dpicture=FILE, shared to it through
 * ACTION_SEND), lets the sketch run for a few seconds and saves what it shows to
 * target/screenshot.png. Run with: mvn test -Dtest=Start [-Dpicture=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
  @Test
  public void start() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Intent intent = new Intent(Intent.ACTION_MAIN);
    // An empty property means a plain start with no picture.
    String picture = System.getProperty("picture", "");
    if (!picture.isEmpty()) {
      intent = new Intent(Intent.ACTION_SEND).setType("image/*")
          .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture).getAbsoluteFile()));
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    for (int i = 0; i < 180; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
      // The short real sleeps give background work time between frames, since idleFor moves only
      // the looper's clock.
      Thread.sleep(2);
    }
    View sketch = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    // The sketch view is the first child of the content view's first child, the same path the
    // harness follows.
    sketch = ((ViewGroup) sketch).getChildAt(0);
    Bitmap shot = Bitmap.createBitmap(sketch.getWidth(), sketch.getHeight(), Bitmap.Config.ARGB_8888);
    sketch.draw(new android.graphics.Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
