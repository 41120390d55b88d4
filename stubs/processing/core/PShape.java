// Stand-in for Processing for Android's PShape (no registry serves Processing for Android): GROUP
// and RECT shapes holding the fill and stroke current when they were made.
package processing.core;

import java.util.ArrayList;

public class PShape implements PConstants {
  final int kind;
  final float[] params;
  int fillColor;
  boolean fill;
  int strokeColor;
  boolean stroke;
  float strokeWeight;
  final ArrayList<PShape> children = new ArrayList<>();

  PShape(int kind, float[] params, PGraphics style) {
    this.kind = kind;
    this.params = params;
    fill = style.fill;
    fillColor = style.fillColor;
    stroke = style.stroke;
    strokeColor = style.strokeColor;
    strokeWeight = style.strokeWeight;
  }

  public void addChild(PShape child) {
    children.add(child);
  }

  public PShape getChild(int index) {
    return children.get(index);
  }

  public void setFill(int color) {
    fill = true;
    fillColor = color;
  }
}
