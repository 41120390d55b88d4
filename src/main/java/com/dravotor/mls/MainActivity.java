/*
 * Hosts the Mls Processing sketch as a fragment filling the whole screen, and passes new intents,
 * activity results, permission results and back presses through to that sketch.
 */
package com.dravotor.mls;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import processing.android.CompatUtils;
import processing.android.PFragment;
import processing.core.PApplet;

public class MainActivity extends AppCompatActivity {
  private PApplet applet;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout frame = new FrameLayout(this);
    // The frame needs its own view id so the fragment can be placed into it as a container.
    frame.setId(CompatUtils.getUniqueViewId());
    setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // The applet field is set only here, and every forwarding callback below checks it for null
    // before using it.
    applet = new Mls();
    PFragment fragment = new PFragment(applet);
    fragment.setView(frame, this);

    // Replace this particular navigation bar colour with a black bar and background
    if (getWindow().getNavigationBarColor() == 0xff448aff) {
      getWindow().setNavigationBarColor(Color.BLACK);
      getWindow().getDecorView().setBackgroundResource(0);
      getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (applet != null) {
      applet.onNewIntent(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (applet != null) {
      applet.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (applet != null) {
      applet.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * No super call is made, so the activity's default back handling never runs and the sketch alone
   * decides what back does.
   */
  @Override
  public void onBackPressed() {
    if (applet != null) {
      applet.onBackPressed();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }
}
