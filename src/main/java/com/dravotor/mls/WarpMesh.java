/*
 * Warps a 2D point with control points that each have a rest and a current position. The result is
 * the input plus per-point displacements, each scaled by inverse-distance weights measured to the
 * rest positions. Mode 1 uses ControlPoint.computeTransforms and deform. Any other mode uses
 * matrices from updateTransforms plus an optional Mls.distort term. Row i of Mls.anchorPoints is
 * read as data for control point i, so both lists must keep the same order.
 */
package com.dravotor.mls;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PMatrix2D;
import processing.core.PVector;

/**
 * transformsCurrent is true while the transforms are current; each mutator sets it false to force
 * a recompute on the next warp.
 */
public class WarpMesh {
  /**
   * weightPower is the distance exponent for weights between control points, falloff the exponent
   * for the warped point's weights, and rigidity the exponent passed to deform.
   */
  float weightPower = 1, falloff = 2, rigidity = 1;

  ArrayList<ControlPoint> points;

  boolean transformsCurrent;

  /**
   * Mode 1 selects warpRigid; every other value, including the default 0, selects warpAffine.
   */
  int mode;

  public WarpMesh() {
    // Default Warping method
    mode = 0;
    transformsCurrent = false;
    points = new ArrayList<ControlPoint>();
  }

  public int getPointCount() {
    return points.size();
  }

  public PVector warpPoint(float x, float y) {
    return warp(new PVector(x, y));
  }

  public PVector getRestPosition(int pointNumber) {
    return points.get(pointNumber).getRestPosition();
  }

  public void setWeightPower(float weightPower) {
    this.weightPower = weightPower;
    transformsCurrent = false;
  }

  public void setRestPosition(int pointNumber, float x, float y) {
    points.get(pointNumber).setRestPosition(x, y);
    transformsCurrent = false;
  }

  public void addPoint(PVector position) {
    points.add(new ControlPoint(position));
    transformsCurrent = false;
  }

  public void addPoint(PVector restPosition, PVector position) {
    points.add(new ControlPoint(restPosition, position));
    transformsCurrent = false;
  }

  /**
   * Returns {nearest anchor distance, nearest current-position distance, chosen index, flag}, with
   * anchors read from Mls.anchorPoints[i][0..1]. Scanning downward with <= gives ties to the
   * lowest index, and points beyond maxDistance are ignored. If none is in range both distances
   * stay 100000000, the current-position branch wins and the index is -1.
   */
  public float[] findClosestPoints(PVector position, float maxDistance) {
    float[] data = new float[] { 100000000, 100000000, -1, -1};
    int index = -1;
    int index2 = -1;
    for (int i = points.size() - 1; i >= 0; i--) {
      float distanceToRest = PApplet.dist(position.x, position.y,
          Mls.anchorPoints[i][0], Mls.anchorPoints[i][1]);
      float distanceToPosition = PApplet.dist(position.x, position.y,
          getPosition(i).x, getPosition(i).y);

      if (distanceToRest <= data[0] && distanceToRest <= maxDistance) {
        data[0] = distanceToRest;
        data[3] = 0;
        index = i;
      }

      if (distanceToPosition <= data[1] && distanceToPosition <= maxDistance) {
        data[1] = distanceToPosition;
        data[3] = 1;
        index2 = i;
      }
    }

    // The flag is 1 when a current position is at least as close; otherwise it is 0 unless
    // Mls.moveNodeOrigin is -1.
    if(data[1]<=data[0]) {
      data[2] = index2;
      data[3] = 1;
    }
    else {
      data[2] = index;
      if (Mls.moveNodeOrigin == -1) {
        data[3] = 1;
      }
      else {
        data[3] = 0;
      }
    }
    return data;
  }

  /**
   * Inverse-distance weights that sum to 1; excludedPoint is excluded with weight 0. Mode 0
   * measures to rest positions, any other mode to current positions.
   */
  public float[] computeWeights(PVector position, int mode, int excludedPoint,
                                float power) {
    // Example with power 2 and distances 1 and 2: the inverses 1 and 0.25 sum to 1.25, giving
    // weights 0.8 and 0.2.
    float[] distances = new float[points.size()];

    int min = -1;
    float minVal = 10000000;

    // Compute distaces to all control points
    for (int i = 0; i < points.size(); i++) {
      ControlPoint point = points.get(i);
      PVector compare;
      if (mode == 0)
        compare = point.getRestPosition();
      else
        compare = point.getPosition();
      distances[i] = PVector.dist(position, compare);

      // Find the minimum distance
      if (distances[i] < minVal && i != excludedPoint) {
        minVal = distances[i];
        min = i;
      }
    }

    // A zero nearest distance would divide by zero, so that point alone gets weight 1 and the rest
    // keep the array default of 0.
    float[] weights = new float[points.size()];

    // Source the point is exactly in the point (distance = 0)
    if (minVal == 0)
      weights[min] = 1;
      // Distance > 0, so compute the weights
    else {
      float[] inv = new float[points.size()];
      float sum = 0;

      for (int i = 0; i < points.size(); i++) {
        if (i != excludedPoint) {
          inv[i] = 1 / PApplet.pow(distances[i], power);
          sum += inv[i];
        }
      }

      for (int i = 0; i < points.size(); i++) {
        weights[i] = inv[i] / sum;
      }
    }

    // Return the weights
    return weights;
  }

  public PVector getPosition(int pointNumber) {
    return points.get(pointNumber).getPosition();
  }

  public PVector warp(PVector inPoint) {
    if (mode == 1)
      return warpRigid(inPoint);
    else
      return warpAffine(inPoint);
  }

  /**
   * Returns the distance in x and the index in y, or 100000000 and -1 when no current position
   * lies within maxDistance.
   */
  public PVector findNearestPoint(PVector position, float maxDistance) {
    PVector bestPoint = new PVector(100000000, -1);

    for (int i = points.size() - 1; i >= 0; i--) {
      float distance = PApplet.dist(position.x, position.y, getPosition(i).x,
          getPosition(i).y);
      if (distance <= bestPoint.x && distance <= maxDistance) {
        bestPoint.x = distance;
        bestPoint.y = i;
      }
    }

    return bestPoint;
  }

  /**
   * Each matrix translates by the point's displacement. It then rotates by the weighted mean turn
   * of the directions to the other points, and scales by the weighted geometric mean of distance
   * ratios. Weights come from current positions with the point itself excluded, so its own zero
   * angle counts for nothing.
   */
  public void updateTransforms() {
    for (int i = 0; i < points.size(); i++) {
      PMatrix2D finalTransform = points.get(i).getTransform();
      PMatrix2D rigidTransform = new PMatrix2D();

      rigidTransform.translate(
          points.get(i).position.x - points.get(i).restPosition.x,
          points.get(i).position.y - points.get(i).restPosition.y);

      float[] weights = computeWeights(points.get(i).getPosition(), 1, i,
          weightPower);

      ArrayList<Float> rotdiff = new ArrayList<Float>();

      float scaleFactor = 1;
      for (int j = 0; j < points.size(); j++) {
        float w = weights[j];

        if (i != j) {
          PVector restI = points.get(i).getRestPosition(), restJ = points.get(
              j).getRestPosition(), posI = points.get(i).getPosition(), posJ = points
              .get(j).getPosition();

          float restdiff = PApplet.atan2(restJ.y - restI.y, restJ.x - restI.x),
              posdiff = PApplet.atan2(posJ.y - posI.y, posJ.x - posI.x),
              rdiff = Mls.angleDiff(posdiff, restdiff),
              dispDist = PVector.dist(restJ, restI), realDist = PVector.dist(
              posJ, posI), cdist = realDist / dispDist;

          // A zero rest distance would give an infinite or NaN ratio, so the ratio is 1 if the
          // points still coincide and 10 otherwise.
          if (dispDist == 0 && realDist == 0)
            cdist = 1;
          else if (dispDist == 0)
            cdist = 10;

          rotdiff.add(rdiff);
          // The scale is the product of ratio^weight: weights 0.5 and 0.5 with ratios 4 and 1 give
          // 2.
          scaleFactor *= PApplet.pow(cdist, w);
        } else
          rotdiff.add(0f);
      }

      // Mls.angleOffset is overwritten for each point, so after the loop it holds the last point's
      // mean angle.
      Mls.angleOffset = Mls.meanAngle(rotdiff, weights);
      rigidTransform.rotate(Mls.meanAngle(rotdiff, weights));

      rigidTransform.scale(scaleFactor);

      points.get(i).setTransform(rigidTransform);
    }

    transformsCurrent = true;
  }

  public void setFalloff(float falloff) {
    this.falloff = falloff;
    transformsCurrent = false;
  }

  public void setPosition(int index, float x, float y) {
    points.get(index).setPosition(x, y);
    transformsCurrent = false;
  }

  /**
   * Each point's neighbor transforms need the whole list, so all of them are rebuilt before any
   * deform. Each point then deforms the input's offset from its rest position, and falloff weights
   * blend the results.
   */
  public PVector warpRigid(PVector inPoint) {
    PVector tmp = inPoint.copy();

    if (!transformsCurrent) {
      for (int i = 0; i < points.size(); i++)
        points.get(i).computeTransforms(points);

      transformsCurrent = true;
    }

    float[] weights = computeWeights(inPoint, 0, -1, falloff);
    PVector deformed = new PVector();

    for (int i = 0; i < points.size(); i++) {
      PVector restRelative = PVector.sub(inPoint, points.get(i)
          .getRestPosition());

      float[] weights2 = computeWeights(points.get(i).getPosition(), 1, i,
          weightPower);

      PVector res = points.get(i).deform(restRelative, rigidity, weights2);
      res.mult(weights[i]);

      deformed.add(res);
    }

    tmp.add(deformed);
    return tmp;
  }

  public void removePoint(int index) {
    points.remove(index);
    transformsCurrent = false;
  }

  /**
   * Applying the matrix to the offset from rest and subtracting that offset leaves the
   * displacement; a pure translation by (4,0) with weight 0.5 adds (2,0).
   */
  public PVector warpAffine(PVector inPoint) {
    if (!transformsCurrent) {
      updateTransforms();
    }

    PVector tmp = inPoint.copy();
    float[] weights = computeWeights(inPoint, 0, -1, falloff);
    PVector deformed = new PVector();
    for (int i = 0; i < points.size(); i++) {
      PVector restRelative = PVector.sub(inPoint, points.get(i)
          .getRestPosition());

      PVector res = new PVector();
      points.get(i).getTransform().mult(restRelative, res);
      res = PVector.sub(res, restRelative);
      res.mult(weights[i]);

      // A column 9 value of -1 turns off the extra distortion; otherwise its result is added
      // without further scaling, with weights[i] passed in as an argument.
      if(Mls.anchorPoints[i][9] != -1) {
        PVector warped = Mls.distort(
            restRelative,
            Mls.anchorPoints[i][4],
            Mls.anchorPoints[i][3],
            Mls.anchorPoints[i][6],
            Mls.anchorPoints[i][8],
            weights[i],
            PApplet.round(Mls.anchorPoints[i][9]));
        deformed.add(warped);
      }

      deformed.add(res);
    }

    tmp.add(deformed);
    return tmp;
  }
}
