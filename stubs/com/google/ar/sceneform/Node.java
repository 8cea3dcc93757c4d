/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;

public class Node {

  private Node parent;
  private ModelRenderable renderable;
  private Vector3 localScale = new Vector3(1f, 1f, 1f);

  public void setParent(Node parent) {
    this.parent = parent;
  }

  public void setRenderable(ModelRenderable renderable) {
    this.renderable = renderable;
  }

  public ModelRenderable getRenderable() {
    return renderable;
  }

  public void setLocalScale(Vector3 scale) {
    localScale = scale;
  }

  public Vector3 getLocalScale() {
    return localScale;
  }
}
