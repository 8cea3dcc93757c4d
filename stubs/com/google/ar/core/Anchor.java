/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

public class Anchor {

  private final Pose pose;

  Anchor(Pose pose) {
    this.pose = pose;
  }

  public Pose getPose() {
    return pose;
  }

  /** The held-still device keeps no anchors up to date, so there is nothing to let go. */
  public void detach() {}
}
