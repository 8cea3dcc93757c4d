/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;

public class Session {

  private final Camera camera = new Camera();
  private boolean resumed;

  public Session(Context context)
      throws UnavailableArcoreNotInstalledException, UnavailableDeviceNotCompatibleException {
    switch (ArCoreApk.getInstance().checkAvailability(context)) {
      case SUPPORTED_INSTALLED:
        return;
      case UNSUPPORTED_DEVICE_NOT_CAPABLE:
        throw new UnavailableDeviceNotCompatibleException();
      default:
        throw new UnavailableArcoreNotInstalledException();
    }
  }

  /** The held-still device runs the same way under every configuration. */
  public void configure(Config config) {}

  public void resume() throws CameraNotAvailableException {
    resumed = true;
  }

  public void pause() {
    resumed = false;
  }

  public void close() {
    resumed = false;
  }

  /** The newest camera frame; a session that is not running has none. */
  public Frame update() throws CameraNotAvailableException {
    if (!resumed) {
      throw new CameraNotAvailableException();
    }
    return new Frame(camera);
  }

  public Anchor createAnchor(Pose pose) {
    return new Anchor(pose);
  }
}
