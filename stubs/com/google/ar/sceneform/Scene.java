/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class Scene {

  public interface OnUpdateListener {
    void onUpdate(FrameTime frameTime);
  }

  private final List<OnUpdateListener> listeners = new ArrayList<>();
  private final List<Node> children = new ArrayList<>();

  Scene() {}

  public void addOnUpdateListener(OnUpdateListener listener) {
    listeners.add(listener);
  }

  public void addChild(Node node) {
    children.add(node);
  }

  public void removeChild(Node node) {
    children.remove(node);
  }

  void dispatchUpdate(FrameTime frameTime) {
    for (OnUpdateListener listener : new ArrayList<>(listeners)) {
      listener.onUpdate(frameTime);
    }
  }
}
