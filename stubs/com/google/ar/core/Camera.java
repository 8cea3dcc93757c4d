/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

public class Camera {

  /** Held still where the session started: the world's origin. */
  private final Pose pose = Pose.makeTranslation(0f, 0f, 0f);

  Camera() {}

  public TrackingState getTrackingState() {
    return TrackingState.TRACKING;
  }

  public TrackingFailureReason getTrackingFailureReason() {
    return TrackingFailureReason.NONE;
  }

  public Pose getPose() {
    return pose;
  }
}
