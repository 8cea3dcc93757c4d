/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform;

/** The time of one display frame, handed to the scene's update listeners. */
public class FrameTime {

  FrameTime() {}
}
