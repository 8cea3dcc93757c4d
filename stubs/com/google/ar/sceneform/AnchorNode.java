/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

/** A node held where an ARCore anchor is. */
public class AnchorNode extends Node {

  private final Anchor anchor;

  public AnchorNode(Anchor anchor) {
    this.anchor = anchor;
  }

  public Anchor getAnchor() {
    return anchor;
  }
}
