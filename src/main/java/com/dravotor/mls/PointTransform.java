/*
 * Pairs a transform matrix with an offset vector, keeping copies so later changes to the arguments
 * do not reach it.
 */
package com.dravotor.mls;

import processing.core.PMatrix2D;
import processing.core.PVector;

public class PointTransform {
  PMatrix2D matrix;
  PVector offset;

  PointTransform(PMatrix2D matrix, PVector offset) {
    this.matrix = new PMatrix2D();
    this.matrix = matrix.get();

    this.offset = new PVector();
    this.offset = offset.copy();
  }
}
