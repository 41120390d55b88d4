// Stand-in for Processing for Android's CompatUtils (no registry serves Processing for Android).
package processing.android;

import android.view.View;

public class CompatUtils {
  public static int getUniqueViewId() {
    return View.generateViewId();
  }
}
