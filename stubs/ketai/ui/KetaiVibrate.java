// Stand-in for Ketai's KetaiVibrate (Ketai is on no registry these machines reach): hands on to
// the system Vibrator.
package ketai.ui;

import android.content.Context;
import android.os.Vibrator;

import processing.core.PApplet;

public class KetaiVibrate {
  private final Vibrator vibrator;

  public KetaiVibrate(PApplet sketch) {
    vibrator = (Vibrator) sketch.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void vibrate(long milliseconds) {
    vibrator.vibrate(milliseconds);
  }
}
