// Stand-in for Processing for Android's PConstants (no registry serves Processing for Android):
// only the constants this project uses, with the values it also passes as plain numbers.
package processing.core;

public interface PConstants {
  String P3D = "processing.opengl.PGraphics3D";

  float PI = (float) Math.PI;
  float HALF_PI = PI / 2;
  float QUARTER_PI = PI / 4;
  float TWO_PI = PI * 2;

  int GROUP = 0;
  int CORNER = 0;
  int RGB = 1;
  int ARGB = 2;
  int CLOSE = 2;
  int IMAGE = 2;
  int CENTER = 3;
  int SQUARE = 1;
  int ROUND = 2;
  int PROJECT = 4;
  int MITER = 8;
  int TRIANGLE_STRIP = 10;
  int RECT = 30;
  int LEFT = 37;
  int RIGHT = 39;
  int CODED = 65535;
}
