/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

public class HitResult {

  private final Trackable trackable;
  private final Pose hitPose;

  HitResult(Trackable trackable, Pose hitPose) {
    this.trackable = trackable;
    this.hitPose = hitPose;
  }

  public Trackable getTrackable() {
    return trackable;
  }

  public Anchor createAnchor() {
    return new Anchor(hitPose);
  }
}
