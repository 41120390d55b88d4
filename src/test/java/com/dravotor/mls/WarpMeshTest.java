/*
 * Checks WarpMesh's weights, its affine and rigid warps and its point searches, along with Mls's
 * static distort, angleDiff and meanAngle, and RectangleFinder on built masks. The warp and the
 * searches read moveNodeOrigin, angleOffset and anchorPoints as static fields of Mls, and tests
 * change them. So corners resets them before every test and builds a fresh mesh whose node i sits
 * at row i of anchorPoints: the corners of a 100-unit square centred on the origin.
 */
package com.dravotor.mls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import processing.core.PGraphics;
import processing.core.PVector;

/** WarpMesh, Mls's angle and distortion rules, and RectangleFinder as a library. */
@RunWith(RobolectricTestRunner.class)
public class WarpMeshTest {
  WarpMesh mesh;

  static float[] anchor(float x, float y) {
    return new float[] {x, y, 0, 0, 0, 0, 0, 0, 0, -1};
  }

  @Before
  public void corners() {
    Mls.moveNodeOrigin = -1;
    Mls.angleOffset = 0;
    Mls.anchorPoints = new float[][] {anchor(-50, -50), anchor(50, -50), anchor(50, 50), anchor(-50, 50)};
    mesh = new WarpMesh();
    for (float[] a : Mls.anchorPoints) {
      mesh.addPoint(new PVector(a[0], a[1]));
    }
  }

  @Test
  public void weightsHitExcludeAndFallWithDistance() {
    WarpMesh two = new WarpMesh();
    two.addPoint(new PVector(0, 0));
    two.addPoint(new PVector(3, 0));
    // Distances 1 and 2 at power 2 give raw weights 1 and 1/4; dividing by their sum, 1.25, gives
    // 0.8 and 0.2.
    assertArrayEquals(new float[] {0.8f, 0.2f}, two.computeWeights(new PVector(1, 0), 0, -1, 2), 1e-5f);
    // A query on a node puts all the weight on it, so no division by a zero distance takes place.
    assertArrayEquals(new float[] {1, 0}, two.computeWeights(new PVector(0, 0), 0, -1, 2), 0);
    assertArrayEquals(new float[] {0, 1}, two.computeWeights(new PVector(0, 0), 0, 0, 2), 0);
    // Mode 1 measures to the current positions.
    two.setPosition(1, 1, 0);
    assertArrayEquals(new float[] {0, 1}, two.computeWeights(new PVector(1, 0), 1, -1, 2), 0);
  }

  @Test
  public void affineWarpIsIdentityUntilANodeMoves() {
    PVector p = mesh.warp(new PVector(10, -20));
    assertEquals(10, p.x, 1e-3);
    assertEquals(-20, p.y, 1e-3);
    mesh.setPosition(1, 70, -60);
    PVector moved = mesh.warp(new PVector(50, -50));
    assertEquals(70, moved.x, 1e-3);
    assertEquals(-60, moved.y, 1e-3);
    PVector far = mesh.warp(new PVector(-40, 40));
    // The far corner moves less than the node did, whose shift (20, -10) has a length of about
    // 22.36.
    assertTrue(PVector.dist(far, new PVector(-40, 40)) < new PVector(20, -10).mag());
  }

  @Test
  public void anchorsAddFisheyeAndTwirlWithinTheirRadius() {
    PVector outside = Mls.distort(new PVector(20, 0), 10, 100, 1, 0.5f, 1, 0);
    assertEquals(0, outside.mag(), 0);
    PVector centre = Mls.distort(new PVector(1, 0), 10, 100, 1, 0.5f, 1, 0);
    assertEquals(0, centre.mag(), 0);
    PVector fisheye = Mls.distort(new PVector(5, 0), 10, 100, 1, 0.5f, 1, 0);
    // The last argument picks the term: 0 pushes outwards along the offset, 1 turns it, 2 does
    // both and 3 adds nothing.
    assertTrue(fisheye.x > 0);
    assertEquals(0, fisheye.y, 1e-6);
    PVector twirl = Mls.distort(new PVector(5, 0), 10, 100, 1, 0.5f, 1, 1);
    assertTrue(twirl.y > 0);
    PVector both = Mls.distort(new PVector(5, 0), 10, 100, 1, 0.5f, 1, 2);
    assertTrue(both.x != 0 && both.y > 0);
    assertEquals(0, Mls.distort(new PVector(5, 0), 10, 100, 1, 0.5f, 1, 3).mag(), 0);

    // In the warp, an anchor with a type adds its term around its rest position.
    Mls.anchorPoints[0][4] = 30;
    Mls.anchorPoints[0][3] = 900;
    Mls.anchorPoints[0][6] = 1;
    // Slot 9 goes from the anchor's -1 to 0, the value that picks the outward push in distort, so
    // a point 5 units right of the anchor's rest moves further right.
    Mls.anchorPoints[0][9] = 0;
    mesh.setWeightPower(1);
    PVector bulged = mesh.warp(new PVector(-45, -50));
    assertTrue(bulged.x > -45);
  }

  @Test
  public void rigidWarpKeepsRestAndFollowsAMovedNode() {
    mesh.mode = 1;
    PVector p = mesh.warp(new PVector(10, -20));
    assertEquals(10, p.x, 1e-3);
    assertEquals(-20, p.y, 1e-3);
    mesh.setPosition(2, 60, 60);
    PVector near = mesh.warp(new PVector(49, 49));
    assertTrue(near.x > 49 && near.y > 49);
    // A point with a node's only neighbour straight behind it still follows the nodes.
    WarpMesh two = new WarpMesh();
    two.mode = 1;
    two.addPoint(new PVector(-50, 0));
    two.addPoint(new PVector(50, 0));
    // Both nodes shift by +10 in x, so a point outside the segment between them also moves by 10,
    // from -100 to -90.
    two.setPosition(0, -40, 0);
    two.setPosition(1, 60, 0);
    PVector behind = two.warp(new PVector(-100, 0));
    assertEquals(-90, behind.x, 1e-3);
    assertEquals(0, behind.y, 1e-3);
  }

  @Test
  public void closestPointsPreferTheTargetUnlessTheOriginMoves() {
    // Node 0 rests at (-50, -50) and now sits at (-30, -50), so -31 is 1 unit from its target and
    // -49 is 1 unit from its rest.
    mesh.setPosition(0, -30, -50);
    float[] atTarget = mesh.findClosestPoints(new PVector(-31, -50), 5);
    assertEquals(0, atTarget[2], 0);
    assertEquals(1, atTarget[3], 0);
    float[] atRest = mesh.findClosestPoints(new PVector(-49, -50), 5);
    assertEquals(0, atRest[2], 0);
    assertEquals(1, atRest[3], 0);
    Mls.moveNodeOrigin = 1;
    assertEquals(0, mesh.findClosestPoints(new PVector(-49, -50), 5)[3], 0);
    assertEquals(-1, mesh.findClosestPoints(new PVector(0, 0), 5)[2], 0);

    PVector nearest = mesh.findNearestPoint(new PVector(48, 47), 10);
    // The nearest node to (48, 47) is node 2 at (50, 50), so y holds 2 and x holds sqrt(2² + 3²),
    // about 3.606.
    assertEquals(2, nearest.y, 0);
    assertEquals(Math.hypot(2, 3), nearest.x, 1e-4);
    assertEquals(-1, mesh.findNearestPoint(new PVector(0, 0), 10).y, 0);
    mesh.removePoint(1);
    assertEquals(3, mesh.getPointCount());
  }

  @Test
  public void anglesWrapAndAverage() {
    // 0.1 − 6.2 = −6.1, which wraps by 2π to about 0.183; swapping the arguments flips the sign.
    assertEquals(0.1 + 2 * Math.PI - 6.2, Mls.angleDiff(0.1f, 6.2f), 1e-4);
    assertEquals(-Mls.angleDiff(0.1f, 6.2f), Mls.angleDiff(6.2f, 0.1f), 1e-5);
    assertEquals(0.5f, Mls.angleDiff(1.5f, 1f), 1e-6);
    ArrayList<Float> angles = new ArrayList<>(Arrays.asList(0.1f, (float) (2 * Math.PI) - 0.1f));
    // With equal weights, 0.1 and 2π − 0.1 average to 0 across the wrap rather than to π; weights
    // {1, 0} keep the first angle alone.
    assertEquals(0, Mls.meanAngle(angles, new float[] {1, 1}), 1e-5);
    assertEquals(0.1f, Mls.meanAngle(angles, new float[] {1, 0}), 1e-5);
  }

  static PGraphics mask(int w, int h, boolean[][] white) {
    PGraphics g = new PGraphics(w, h);
    g.loadPixels();
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        g.pixels[y * w + x] = white[y][x] ? 0xffffffff : 0xff000000;
      }
    }
    g.updatePixels();
    return g;
  }

  @Test
  public void rectangleFinderFindsTheLargestNonBlackRectangle() {
    boolean[][] none = new boolean[10][10];
    assertArrayEquals(new float[] {0, -1}, new RectangleFinder().findLargestRectangle(mask(10, 10, none))[0], 0);
    boolean[][] all = new boolean[10][10];
    boolean[][] ell = new boolean[10][10];
    for (int y = 0; y < 10; y++) {
      for (int x = 0; x < 10; x++) {
        all[y][x] = true;
        ell[y][x] = x < 4 || y >= 8;
      }
    }
    float[][] r = new RectangleFinder().findLargestRectangle(mask(10, 10, all));
    assertArrayEquals(new float[] {0, 0}, r[0], 0);
    assertArrayEquals(new float[] {10, 10}, r[1], 0);
    // The L shape offers either the left four columns, 4 × 10 = 40 pixels, or the bottom two rows,
    // 10 × 2 = 20, so the result starts at (0, 0) with extent {4, 10}.
    r = new RectangleFinder().findLargestRectangle(mask(10, 10, ell));
    assertArrayEquals(new float[] {0, 0}, r[0], 0);
    assertArrayEquals(new float[] {4, 10}, r[1], 0);
  }
}
