/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

import java.util.ArrayList;
import java.util.List;

public class Frame {

  private final Camera camera;

  Frame(Camera camera) {
    this.camera = camera;
  }

  public Camera getCamera() {
    return camera;
  }

  /** What lies under the screen point (x, y), nearest first: this device finds no plane. */
  public List<HitResult> hitTest(float x, float y) {
    return new ArrayList<>();
  }
}
