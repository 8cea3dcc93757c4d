/*
 * Stand-in for ARCore (com.google.ar.core), which no registry here serves: a plain device with
 * only the members this app calls, written from its callers. The device is a phone held still:
 * its camera tracks and it finds no plane.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {

  private static final ArCoreApk INSTANCE = new ArCoreApk();

  public enum Availability {
    UNSUPPORTED_DEVICE_NOT_CAPABLE,
    SUPPORTED_NOT_INSTALLED,
    SUPPORTED_APK_TOO_OLD,
    SUPPORTED_INSTALLED;

    /** This device answers at once, so no answer is one still being checked. */
    public boolean isTransient() {
      return false;
    }
  }

  public enum InstallStatus {
    INSTALLED,
    INSTALL_REQUESTED
  }

  public static ArCoreApk getInstance() {
    return INSTANCE;
  }

  /** Answers from the device: its AR camera feature and whether ARCore's package is installed. */
  public Availability checkAvailability(Context context) {
    PackageManager pm = context.getPackageManager();
    if (!pm.hasSystemFeature("android.hardware.camera.ar")) {
      return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
    try {
      pm.getPackageInfo("com.google.ar.core", 0);
      return Availability.SUPPORTED_INSTALLED;
    } catch (PackageManager.NameNotFoundException e) {
      return Availability.SUPPORTED_NOT_INSTALLED;
    }
  }

  /**
   * Installed: INSTALLED. Missing: the first request, asked by the user, is pending; one made
   * again while ARCore is still missing means the user declined.
   */
  public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
      throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
    switch (checkAvailability(activity)) {
      case SUPPORTED_INSTALLED:
        return InstallStatus.INSTALLED;
      case UNSUPPORTED_DEVICE_NOT_CAPABLE:
        throw new UnavailableDeviceNotCompatibleException();
      default:
        if (userRequestedInstall) {
          return InstallStatus.INSTALL_REQUESTED;
        }
        throw new UnavailableUserDeclinedInstallationException();
    }
  }
}
