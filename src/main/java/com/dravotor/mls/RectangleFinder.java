/*
 * Finds the largest axis-aligned rectangle of non-black pixels in an image by scanning rows top to
 * bottom and treating each row as a histogram of column heights; findLargestRectangle returns
 * {{left, top}, {width, height}}.
 */
package com.dravotor.mls;

import java.util.Stack;

import processing.core.PGraphics;
import processing.core.PImage;

public class RectangleFinder {

  private class IntPoint {
    public int col;
    public int row;

    public IntPoint(int col, int row) {
      this.col = col;
      this.row = row;
    }
  }

  /**
   * Each column height counts the consecutive non-black pixels ending at this row, and an opaque
   * black pixel resets it to 0; only the first w entries change.
   */
  private int[] updateHeights(int[] heights, int startIndex, int w, PImage data) {
    for (int i = 0; i < w; i++) {
      if (data.pixels[startIndex + i] == 0xff000000)
        heights[i] = 0;
      else
        heights[i]++;
    }

    return heights;
  }

  public float[][] findLargestRectangle(PGraphics data) {
    IntPoint topLeft = new IntPoint(0, 0), botRight = new IntPoint(-1, -1);
    data.loadPixels();

    int W = data.width, H = data.height;
    Stack<IntPoint> stack = new Stack<IntPoint>();
    // The extra last slot is never updated and stays 0, so each row scan ends by popping every
    // open bar.
    int[] heights = new int[W + 1];
    for (int i = 0; i != W + 1; i++) {
      heights[i] = 0;
    }

    int maxArea = 0, top = 0;
    for (int i = 0; i != H; i++) {
      // Update the histogram.
      updateHeights(heights, i * W, W, data);

      // Scan the histogram to find the largest rectangle that can be made.
      top = 0;
      // Stack entries hold a bar's start column and the height below it; for heights [2,2] plus
      // the 0 sentinel, j=2 pops (0,0) and scores 2*(2-0)=4.
      for (int j = 0; j != W + 1; j++) {
        if (heights[j] > top) {
          stack.push(new IntPoint(j, top));
          top = heights[j];
        } else if (heights[j] < top) {
          IntPoint point = null;
          do {
            point = stack.pop();
            int previousIndex = point.col;
            int previousHeight = top;
            int area = previousHeight * (j - previousIndex);
            if (area > maxArea) {
              maxArea = area;
              topLeft.col = previousIndex;
              topLeft.row = i;
              botRight.col = j - 1;
              botRight.row = i - previousHeight + 1;
            }
            previousHeight = point.row;
            top = previousHeight;
          } while (heights[j] < top);
          top = heights[j];
          if (top != 0) {
            stack.push(point);
          }
        }
      }
    }

    float[][] r = new float[2][];
    r[0] = new float[] {
        topLeft.col, botRight.row};
    r[1] = new float[] {
        botRight.col + 1 - r[0][0], topLeft.row + 1 - r[0][1]};
    return r;
  }
}
