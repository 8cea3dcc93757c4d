/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

/** A rigid transform: a translation and a unit rotation quaternion (x, y, z, w). */
public class Pose {

  private final float[] t;
  private final float[] q;

  public Pose(float[] translation, float[] rotation) {
    t = translation.clone();
    q = rotation.clone();
  }

  public static Pose makeTranslation(float x, float y, float z) {
    return new Pose(new float[] {x, y, z}, new float[] {0f, 0f, 0f, 1f});
  }

  /** This pose applied after rhs: rhs's translation is rotated by this rotation and moved. */
  public Pose compose(Pose rhs) {
    float x = q[0], y = q[1], z = q[2], w = q[3];
    float[] v = rhs.t;
    // v + 2w (q x v) + 2 q x (q x v)
    float cx = y * v[2] - z * v[1], cy = z * v[0] - x * v[2], cz = x * v[1] - y * v[0];
    float[] moved = {
      t[0] + v[0] + 2 * (w * cx + y * cz - z * cy),
      t[1] + v[1] + 2 * (w * cy + z * cx - x * cz),
      t[2] + v[2] + 2 * (w * cz + x * cy - y * cx),
    };
    float[] r = rhs.q;
    float[] turned = {
      w * r[0] + x * r[3] + y * r[2] - z * r[1],
      w * r[1] - x * r[2] + y * r[3] + z * r[0],
      w * r[2] + x * r[1] - y * r[0] + z * r[3],
      w * r[3] - x * r[0] - y * r[1] - z * r[2],
    };
    return new Pose(moved, turned);
  }
}
