// Stand-in for Processing's PVector (no registry serves Processing for Android): the 2D vector
// maths this project calls.
package processing.core;

/**
 * Holds only x and y, unlike Processing's PVector, which also has z, so toString here prints two
 * values where Processing prints three.
 */
public class PVector {
  public float x;
  public float y;

  public PVector() {
  }

  public PVector(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public PVector set(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public PVector copy() {
    return new PVector(x, y);
  }

  public float mag() {
    return (float) Math.sqrt(x * x + y * y);
  }

  public PVector add(PVector v) {
    x += v.x;
    y += v.y;
    return this;
  }

  public PVector sub(PVector v) {
    x -= v.x;
    y -= v.y;
    return this;
  }

  public PVector mult(float n) {
    x *= n;
    y *= n;
    return this;
  }

  public float dot(PVector v) {
    return x * v.x + y * v.y;
  }

  public PVector normalize() {
    float m = mag();
    if (m != 0 && m != 1) {
      x /= m;
      y /= m;
    }
    return this;
  }

  public PVector rotate(float theta) {
    float c = (float) Math.cos(theta);
    float s = (float) Math.sin(theta);
    float nx = x * c - y * s;
    y = x * s + y * c;
    x = nx;
    return this;
  }

  public static PVector sub(PVector a, PVector b) {
    return new PVector(a.x - b.x, a.y - b.y);
  }

  public static float dist(PVector a, PVector b) {
    return (float) Math.hypot(a.x - b.x, a.y - b.y);
  }

  @Override
  public String toString() {
    return "[ " + x + ", " + y + " ]";
  }
}
