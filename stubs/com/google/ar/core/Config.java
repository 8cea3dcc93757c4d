/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

public class Config {

  public enum UpdateMode {
    BLOCKING,
    LATEST_CAMERA_IMAGE
  }

  public Config(Session session) {}

  /** This device always hands on its newest camera image, whatever the mode. */
  public Config setUpdateMode(UpdateMode mode) {
    return this;
  }
}
