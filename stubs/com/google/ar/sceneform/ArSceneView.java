/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;

public class ArSceneView extends SurfaceView implements Choreographer.FrameCallback {

  private final Scene scene = new Scene();
  private Session session;
  private Frame frame;
  private boolean resumed;

  public ArSceneView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setupSession(Session session) {
    this.session = session;
  }

  public Session getSession() {
    return session;
  }

  public Scene getScene() {
    return scene;
  }

  /** The frame of the last update, or null before the first one. */
  public Frame getArFrame() {
    return frame;
  }

  public void resume() throws CameraNotAvailableException {
    if (session != null) {
      session.resume();
    }
    if (!resumed) {
      resumed = true;
      Choreographer.getInstance().postFrameCallback(this);
    }
  }

  public void pause() {
    resumed = false;
    Choreographer.getInstance().removeFrameCallback(this);
    if (session != null) {
      session.pause();
    }
  }

  public void destroy() {
    pause();
    if (session != null) {
      session.close();
      session = null;
    }
  }

  /** Each display frame: the session's newest frame, then the scene's update listeners. */
  @Override
  public void doFrame(long frameTimeNanos) {
    if (!resumed) {
      return;
    }
    Choreographer.getInstance().postFrameCallback(this);
    if (session == null) {
      return;
    }
    try {
      frame = session.update();
    } catch (CameraNotAvailableException e) {
      return;
    }
    scene.dispatchUpdate(new FrameTime());
  }
}
