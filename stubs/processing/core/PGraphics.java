// Stand-in for Processing for Android's PGraphics (no registry serves Processing for Android): a
// PImage whose Bitmap is drawn on through android.graphics.Canvas. Every renderer name gives this
// same 2D graphics; a z in translate is ignored.
package processing.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Draws at once onto its own Bitmap through a Canvas. Style lives in fields that pushStyle copies
 * onto a stack, and transforms live in the Canvas save stack, which beginDraw and endDraw unwind
 * back to its base level.
 */
public class PGraphics extends PImage {
  protected Canvas canvas;

  boolean fill = true;
  int fillColor = 0xffffffff;
  boolean stroke = true;
  int strokeColor = 0xff000000;
  float strokeWeight = 1;
  Paint.Cap strokeCap = Paint.Cap.ROUND;
  Paint.Join strokeJoin = Paint.Join.MITER;
  boolean tint;
  int tintColor = 0xffffffff;
  float textSize = 12;
  int textAlign = LEFT;
  int textAlignY;
  int rectMode = CORNER;
  int imageMode = CORNER;
  int textureMode = IMAGE;
  boolean smooth = true;

  private final ArrayDeque<Object[]> styles = new ArrayDeque<>();

  private int shapeKind = -1;
  private final ArrayList<float[]> vertices = new ArrayList<>();
  private PImage texture;

  public PGraphics(int width, int height) {
    super(width, height, ARGB);
    canvas = new Canvas(bitmap);
  }

  public void beginDraw() {
    canvas.restoreToCount(1);
    canvas.setMatrix(new Matrix());
  }

  public void endDraw() {
    canvas.restoreToCount(1);
  }

  /**
   * Does nothing in this stub, unlike Processing, where a hint switches renderer options.
   */
  public void hint(int which) {
  }

  /**
   * The level is ignored here, while Processing uses it to choose the antialiasing sample count.
   */
  public void smooth(int level) {
    smooth = true;
  }

  public void noSmooth() {
    smooth = false;
  }

  /**
   * Does nothing in this stub, unlike Processing, where ortho sets an orthographic projection.
   */
  public void ortho() {
  }

  public void removeCache(PImage image) {
  }

  // Colours, read as Processing reads them: an int without alpha bits up to 255 is a grey.

  static int color(int rgb) {
    if ((rgb & 0xff000000) == 0 && rgb >= 0 && rgb <= 255) {
      return 0xff000000 | (rgb << 16) | (rgb << 8) | rgb;
    }
    return rgb;
  }

  static int color(int rgb, float alpha) {
    int a = Math.max(0, Math.min(255, (int) alpha));
    return (a << 24) | (color(rgb) & 0xffffff);
  }

  static int gray(float gray) {
    return color(Math.max(0, Math.min(255, (int) gray)));
  }

  public void fill(int rgb) {
    fill = true;
    fillColor = color(rgb);
  }

  public void fill(int rgb, float alpha) {
    fill = true;
    fillColor = color(rgb, alpha);
  }

  public void fill(float gray) {
    fill(gray(gray));
  }

  public void noFill() {
    fill = false;
  }

  public void stroke(int rgb) {
    stroke = true;
    strokeColor = color(rgb);
  }

  public void stroke(int rgb, float alpha) {
    stroke = true;
    strokeColor = color(rgb, alpha);
  }

  public void noStroke() {
    stroke = false;
  }

  public void strokeWeight(float weight) {
    strokeWeight = weight;
  }

  public void strokeCap(int cap) {
    if (cap == ROUND) {
      strokeCap = Paint.Cap.ROUND;
    } else if (cap == SQUARE) {
      strokeCap = Paint.Cap.BUTT;
    } else if (cap == PROJECT) {
      strokeCap = Paint.Cap.SQUARE;
    }
  }

  public void strokeJoin(int join) {
    if (join == ROUND) {
      strokeJoin = Paint.Join.ROUND;
    } else if (join == MITER) {
      strokeJoin = Paint.Join.MITER;
    } else {
      strokeJoin = Paint.Join.BEVEL;
    }
  }

  public void tint(int rgb) {
    tint = true;
    tintColor = color(rgb);
  }

  public void tint(int rgb, float alpha) {
    tint = true;
    tintColor = color(rgb, alpha);
  }

  public void tint(float gray) {
    tint(gray(gray));
  }

  public void noTint() {
    tint = false;
  }

  public void textSize(float size) {
    textSize = size;
  }

  /**
   * Only a vertical CENTER changes where text is drawn; TOP and BOTTOM act as the baseline here,
   * while Processing places text by them.
   */
  public void textAlign(int alignX, int alignY) {
    textAlign = alignX;
    textAlignY = alignY;
  }

  public void rectMode(int mode) {
    rectMode = mode;
  }

  public void imageMode(int mode) {
    imageMode = mode;
  }

  public void textureMode(int mode) {
    textureMode = mode;
  }

  public void pushStyle() {
    styles.push(new Object[] {fill, fillColor, stroke, strokeColor, strokeWeight, strokeCap,
        strokeJoin, tint, tintColor, textSize, textAlign, textAlignY, rectMode, imageMode,
        textureMode});
  }

  public void popStyle() {
    Object[] s = styles.pop();
    fill = (Boolean) s[0];
    fillColor = (Integer) s[1];
    stroke = (Boolean) s[2];
    strokeColor = (Integer) s[3];
    strokeWeight = (Float) s[4];
    strokeCap = (Paint.Cap) s[5];
    strokeJoin = (Paint.Join) s[6];
    tint = (Boolean) s[7];
    tintColor = (Integer) s[8];
    textSize = (Float) s[9];
    textAlign = (Integer) s[10];
    textAlignY = (Integer) s[11];
    rectMode = (Integer) s[12];
    imageMode = (Integer) s[13];
    textureMode = (Integer) s[14];
  }

  // Transforms

  public void pushMatrix() {
    canvas.save();
  }

  public void popMatrix() {
    canvas.restore();
  }

  public void translate(float x, float y) {
    canvas.translate(x, y);
  }

  public void translate(float x, float y, float z) {
    canvas.translate(x, y);
  }

  public void rotate(float angle) {
    canvas.rotate((float) Math.toDegrees(angle));
  }

  public void scale(float s) {
    canvas.scale(s, s);
  }

  public void scale(float sx, float sy) {
    canvas.scale(sx, sy);
  }

  // Drawing

  private Paint fillPaint() {
    Paint paint = new Paint();
    paint.setAntiAlias(smooth);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fillColor);
    return paint;
  }

  private Paint strokePaint() {
    Paint paint = new Paint();
    paint.setAntiAlias(smooth);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(strokeColor);
    paint.setStrokeWidth(strokeWeight);
    paint.setStrokeCap(strokeCap);
    paint.setStrokeJoin(strokeJoin);
    return paint;
  }

  private void drawPath(Path path, boolean close) {
    if (fill) {
      canvas.drawPath(path, fillPaint());
    }
    if (stroke) {
      if (close) {
        path.close();
      }
      canvas.drawPath(path, strokePaint());
    }
  }

  public void background(int rgb) {
    canvas.drawColor(color(rgb), PorterDuff.Mode.SRC);
  }

  private RectF modeRect(int mode, float x, float y, float w, float h) {
    if (mode == CENTER) {
      x -= w / 2;
      y -= h / 2;
    }
    return new RectF(Math.min(x, x + w), Math.min(y, y + h), Math.max(x, x + w), Math.max(y, y + h));
  }

  public void rect(float x, float y, float w, float h) {
    rect(x, y, w, h, 0, 0, 0, 0);
  }

  public void rect(float x, float y, float w, float h, float r) {
    rect(x, y, w, h, r, r, r, r);
  }

  public void rect(float x, float y, float w, float h, float tl, float tr, float br, float bl) {
    RectF rect = modeRect(rectMode, x, y, w, h);
    Path path = new Path();
    float[] radii = {tl, tl, tr, tr, br, br, bl, bl};
    for (int i = 0; i < radii.length; i++) {
      radii[i] = Math.max(0, Math.min(radii[i], Math.min(rect.width(), rect.height()) / 2));
    }
    path.addRoundRect(rect, radii, Path.Direction.CW);
    drawPath(path, true);
  }

  public void ellipse(float x, float y, float w, float h) {
    RectF rect = modeRect(CENTER, x, y, w, h);
    if (fill) {
      canvas.drawOval(rect, fillPaint());
    }
    if (stroke) {
      canvas.drawOval(rect, strokePaint());
    }
  }

  public void arc(float x, float y, float w, float h, float start, float stop) {
    RectF rect = modeRect(CENTER, x, y, w, h);
    float from = (float) Math.toDegrees(start);
    float sweep = (float) Math.toDegrees(stop - start);
    if (fill) {
      canvas.drawArc(rect, from, sweep, true, fillPaint());
    }
    if (stroke) {
      canvas.drawArc(rect, from, sweep, false, strokePaint());
    }
  }

  public void line(float x1, float y1, float x2, float y2) {
    if (stroke) {
      canvas.drawLine(x1, y1, x2, y2, strokePaint());
    }
  }

  public void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
    quad(x1, y1, x2, y2, x3, y3, x3, y3);
  }

  public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
    Path path = new Path();
    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x3, y3);
    path.lineTo(x4, y4);
    path.close();
    drawPath(path, true);
  }

  private Paint imagePaint() {
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    paint.setAntiAlias(smooth);
    if (tint) {
      paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.MULTIPLY));
    }
    return paint;
  }

  public void image(PImage image, float x, float y) {
    image(image, x, y, image.width, image.height);
  }

  public void image(PImage image, float x, float y, float w, float h) {
    if (image == this) {
      return;
    }
    canvas.drawBitmap(image.bitmap, null, modeRect(imageMode, x, y, w, h), imagePaint());
  }

  private Paint textPaint() {
    Paint paint = fillPaint();
    paint.setTextSize(textSize);
    paint.setTextAlign(textAlign == CENTER ? Paint.Align.CENTER
        : textAlign == RIGHT ? Paint.Align.RIGHT : Paint.Align.LEFT);
    return paint;
  }

  /**
   * The string is drawn as a single line through Canvas.drawText, so a newline does not start a
   * new line as it does in Processing.
   */
  public void text(String text, float x, float y) {
    Paint paint = textPaint();
    if (textAlignY == CENTER) {
      Paint.FontMetrics metrics = paint.getFontMetrics();
      y -= (metrics.ascent + metrics.descent) / 2;
    }
    canvas.drawText(text, x, y, paint);
  }

  public float textWidth(String text) {
    return textPaint().measureText(text);
  }

  /**
   * Only RECT shapes draw anything themselves, and any other kind just draws its children, while
   * Processing would draw that shape too.
   */
  public void shape(PShape shape) {
    if (shape.kind == RECT) {
      pushStyle();
      fill = shape.fill;
      fillColor = shape.fillColor;
      stroke = shape.stroke;
      strokeColor = shape.strokeColor;
      strokeWeight = shape.strokeWeight;
      rectMode = CORNER;
      float[] p = shape.params;
      rect(p[0], p[1], p[2], p[3], p.length > 4 ? p[4] : 0);
      popStyle();
    }
    for (PShape child : shape.children) {
      shape(child);
    }
  }

  // Shapes from vertices

  public void beginShape() {
    beginShape(-1);
  }

  /**
   * Only TRIANGLE_STRIP is told apart in endShape. Every other kind, including Processing's
   * TRIANGLES, QUADS, LINES or POINTS, is drawn as one path here, or as a triangle fan when
   * textured with three or more vertices.
   */
  public void beginShape(int kind) {
    shapeKind = kind;
    vertices.clear();
    texture = null;
  }

  public void texture(PImage image) {
    texture = image;
  }

  public void vertex(float x, float y) {
    vertices.add(new float[] {x, y, 0, 0});
  }

  public void vertex(float x, float y, float u, float v) {
    vertices.add(new float[] {x, y, u, v});
  }

  /** Drawn through the points as a polyline. */
  public void curveVertex(float x, float y) {
    vertex(x, y);
  }

  public void endShape() {
    endShape(-1);
  }

  public void endShape(int mode) {
    int n = vertices.size();
    if (n < 2) {
      return;
    }
    if (texture != null && n >= 3) {
      float[] verts = new float[n * 2];
      float[] texs = new float[n * 2];
      float su = textureMode == IMAGE ? 1 : texture.width;
      float sv = textureMode == IMAGE ? 1 : texture.height;
      for (int i = 0; i < n; i++) {
        float[] v = vertices.get(i);
        verts[i * 2] = v[0];
        verts[i * 2 + 1] = v[1];
        texs[i * 2] = v[2] * su;
        texs[i * 2 + 1] = v[3] * sv;
      }
      Paint paint = imagePaint();
      paint.setShader(new BitmapShader(texture.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
      Canvas.VertexMode vertexMode = shapeKind == TRIANGLE_STRIP ? Canvas.VertexMode.TRIANGLE_STRIP
          : Canvas.VertexMode.TRIANGLE_FAN;
      canvas.drawVertices(vertexMode, n * 2, verts, 0, texs, 0, null, 0, null, 0, 0, paint);
      return;
    }
    if (shapeKind == TRIANGLE_STRIP) {
      for (int i = 2; i < n; i++) {
        float[] a = vertices.get(i - 2), b = vertices.get(i - 1), c = vertices.get(i);
        triangle(a[0], a[1], b[0], b[1], c[0], c[1]);
      }
      return;
    }
    Path path = new Path();
    path.moveTo(vertices.get(0)[0], vertices.get(0)[1]);
    for (int i = 1; i < n; i++) {
      path.lineTo(vertices.get(i)[0], vertices.get(i)[1]);
    }
    drawPath(path, mode == CLOSE);
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
