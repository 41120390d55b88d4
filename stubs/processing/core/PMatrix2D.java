// Stand-in for Processing's PMatrix2D (no registry serves Processing for Android): a 2x3 affine
// matrix | m00 m01 m02 | m10 m11 m12 | with the operations this project calls, each applied on
// the right as Processing's transforms are.
package processing.core;

public class PMatrix2D {
  public float m00 = 1, m01, m02;
  public float m10, m11 = 1, m12;

  public PMatrix2D get() {
    PMatrix2D m = new PMatrix2D();
    m.m00 = m00;
    m.m01 = m01;
    m.m02 = m02;
    m.m10 = m10;
    m.m11 = m11;
    m.m12 = m12;
    return m;
  }

  private void apply(float n00, float n01, float n02, float n10, float n11, float n12) {
    float a = m00 * n00 + m01 * n10;
    float b = m00 * n01 + m01 * n11;
    float c = m00 * n02 + m01 * n12 + m02;
    float d = m10 * n00 + m11 * n10;
    float e = m10 * n01 + m11 * n11;
    float f = m10 * n02 + m11 * n12 + m12;
    m00 = a;
    m01 = b;
    m02 = c;
    m10 = d;
    m11 = e;
    m12 = f;
  }

  public void translate(float tx, float ty) {
    apply(1, 0, tx, 0, 1, ty);
  }

  public void rotate(float angle) {
    float c = (float) Math.cos(angle);
    float s = (float) Math.sin(angle);
    apply(c, -s, 0, s, c, 0);
  }

  public void scale(float s) {
    apply(s, 0, 0, 0, s, 0);
  }

  public PVector mult(PVector source, PVector target) {
    if (target == null) {
      target = new PVector();
    }
    float x = m00 * source.x + m01 * source.y + m02;
    float y = m10 * source.x + m11 * source.y + m12;
    return target.set(x, y);
  }
}
