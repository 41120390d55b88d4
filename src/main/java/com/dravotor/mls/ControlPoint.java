package com.dravotor.mls;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PMatrix2D;
import processing.core.PVector;

/**
 * Point of the moving-least-squares mesh with a rest position, a current position, and
 * per-neighbor transforms from computeTransforms.
 */
public class ControlPoint {
  // Rest position
  PVector restPosition,
      // Actual position
      position;

  PMatrix2D transform;

  ArrayList<PointTransform> neighbors;

  /**
   * Both positions are copied, so a caller's vector can change later without moving this point.
   */
  ControlPoint(PVector position) {
    transform = new PMatrix2D();
    neighbors = new ArrayList<PointTransform>();
    restPosition = position.copy();
    this.position = position.copy();
  }

  ControlPoint(PVector restPosition, PVector position) {
    transform = new PMatrix2D();
    neighbors = new ArrayList<PointTransform>();
    this.restPosition = restPosition.copy();
    this.position = position.copy();
  }

  public PVector getRestPosition() {
    return restPosition.copy();
  }

  /**
   * Returns only the displacement, not the new position; weightsArray must be at least as long as
   * neighbors, and index i of both must refer to the same point.
   */
  public PVector deform(PVector point, float rigidity, float[] weightsArray) {
    PVector deformedPoint = new PVector(), weightedPoint;
    PMatrix2D pointTransform;

    PVector pointDirection = point.copy();
    pointDirection.normalize();

    float[] directionFactors = new float[neighbors.size()];
    float sum = 0;

    // Modulate weights based on the direction of the neighboring points, so that
    // the points that are "behind" -- relative to the one we're trying to deform -- have weight 0
    for (int i = 0; i < neighbors.size(); i++) {
      if (neighbors.get(i) != null) {
        // A zero offset or a zero point skips direction weighting and uses factor 1.
        boolean hasOffset = neighbors.get(i).offset.mag() > 0;
        boolean hasDirection = pointDirection.mag() > 0;

        float dotProduct = 0;

        if (hasOffset & hasDirection) {
          // Dot of unit vectors plus one lies in 0..2: 0 directly behind, 1 at a right angle, 2
          // straight ahead; rigidity raises it to a power to sharpen the falloff.
          dotProduct = neighbors.get(i).offset.dot(pointDirection) + 1;
          if (dotProduct < 0) dotProduct = 0;

          dotProduct = PApplet.pow(dotProduct, rigidity);
        } else
          dotProduct = 1;

        // Final weight of the neighbor
        directionFactors[i] = weightsArray[i] * dotProduct;
        // Accumulate weights for further normalization
        sum += directionFactors[i];
      }
    }

    // Build new deformed position vector using the weighted neighboring point transforms
    for (int i = 0; i < neighbors.size(); i++) {
      if (neighbors.get(i) != null) {
        pointTransform = neighbors.get(i).matrix;

        // Normalize weight; with every neighbor behind the point, the plain weights stand
        directionFactors[i] = sum > 0 ? directionFactors[i] / sum : weightsArray[i];

        weightedPoint = new PVector();
        // Apply point transform to find our new point
        pointTransform.mult(point, weightedPoint);
        // Calculate the difference between the transformed point and the original
        PVector diff = PVector.sub(weightedPoint, point);
        // Scale the difference by the weight
        diff.mult(directionFactors[i]);
        // Sum all the transformed differences
        deformedPoint.add(diff);
      }
    }

    return deformedPoint;
  }

  public void computeTransforms(ArrayList<ControlPoint> controlPoints) {
    PVector thatRest, thisRest, thisPosition, thatPosition, pointOffset;
    PMatrix2D pointTransform;

    // Reset the neighbors list
    neighbors = new ArrayList<PointTransform>();
    // Loop on all control points (this one and the neighbors)

    for (int i = 0; i < controlPoints.size(); i++) {
      ControlPoint neighbor = controlPoints.get(i);

      pointTransform = new PMatrix2D();
      pointOffset = new PVector();

      // Skip this point (the neighbors do not include this one)
      if (neighbor != this) {
        // Rest position of this transform point
        thisRest = getRestPosition();
        // Rest position of the source neighbor point
        thatRest = neighbor.getRestPosition();
        // New (current) position of this transform point
        thisPosition = getPosition();
        // New (current) position of the destination neighbor point
        thatPosition = neighbor.getPosition();

        // Move the origin of the curve to the current destination
        pointTransform.translate(position.x - restPosition.x,
            position.y - restPosition.y);

        float initialAngle = PApplet
            .atan2(thatRest.y - thisRest.y, thatRest.x - thisRest.x);
        float finalAngle = PApplet.atan2(thatPosition.y - thisPosition.y,
            thatPosition.x - thisPosition.x);
        float angle = Mls.angleDiff(finalAngle, initialAngle);
        pointTransform.rotate(angle);

        float restDistance = PVector.dist(thatRest, thisRest);
        // The scale is current over rest distance, for example 20 / 10 = 2.
        float currentDistance = PVector.dist(thatPosition, thisPosition);
        float scale = currentDistance / restDistance;
        // Coincident rest points would divide by zero, so the scale is capped at 10, or set to 1
        // when both distances are 0.
        if (restDistance == 0 && currentDistance == 0)
          scale = 1;
        else if (restDistance == 0)
          scale = 10;
        pointTransform.scale(scale);

        // Calculate this neighbor's offset from the source control point
        pointOffset = thatRest.copy();
        pointOffset.sub(thisRest);
        pointOffset.normalize();

        // Add the neighbor to the stored list
        neighbors.add(new PointTransform(pointTransform, pointOffset));
      } else {
        neighbors.add(null);
      }
    }
  }

  /**
   * Stores the reference without copying; getTransform returns a copy.
   */
  public void setTransform(PMatrix2D matrix) {
    transform = matrix;
  }

  public PVector getPosition() {
    return position.copy();
  }

  public void setRestPosition(float x, float y) {
    this.restPosition.x = x;
    this.restPosition.y = y;
  }

  public void setPosition(float x, float y) {
    this.position.x = x;
    this.position.y = y;
  }

  public PMatrix2D getTransform() {
    return transform.get();
  }
}
