// Stand-in for Processing for Android's PImage (no registry serves Processing for Android): an
// ARGB android.graphics.Bitmap with the pixels array, and save() writing a real PNG or JPEG.
package processing.core;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PImage implements PConstants {
  public int width;
  public int height;
  public int format;
  /**
   * Stays null until loadPixels(), unlike Processing, whose constructor already allocates it.
   */
  public int[] pixels;
  protected Bitmap bitmap;

  public PImage(int width, int height, int format) {
    this.width = width;
    this.height = height;
    this.format = format;
    bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
  }

  /** Takes a copy of the decoded picture in a mutable ARGB bitmap. */
  public PImage(Bitmap source) {
    this(source.getWidth(), source.getHeight(), ARGB);
    bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public void loadPixels() {
    if (pixels == null || pixels.length != width * height) {
      pixels = new int[width * height];
    }
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
  }

  public void updatePixels() {
    int[] argb = pixels;
    if (format == RGB) {
      argb = new int[pixels.length];
      for (int i = 0; i < argb.length; i++) {
        argb[i] = pixels[i] | 0xff000000;
      }
    }
    bitmap.setPixels(argb, 0, width, 0, 0, width, height);
  }

  /** Writes a JPEG for a .jpg or .jpeg path and a PNG otherwise. */
  public boolean save(String path) {
    String lower = path.toLowerCase();
    boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    Bitmap out = bitmap;
    if (jpeg) {
      // JPEG has no alpha: transparent areas become black, as on a device.
      out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
      android.graphics.Canvas canvas = new android.graphics.Canvas(out);
      canvas.drawColor(0xff000000);
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
    try (OutputStream stream = new FileOutputStream(path)) {
      return out.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, stream);
    } catch (IOException e) {
      return false;
    }
  }
}
