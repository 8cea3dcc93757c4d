/*
 * Stand-in for Sceneform (com.google.ar.sceneform), the 3D renderer over ARCore, which no registry
 * here serves: only the members this app calls, written from its callers. It renders nothing; it
 * runs the ARCore session once per display frame and keeps the scene graph.
 */
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

/** A 3D model read from a .glb file of the app's assets. */
public class ModelRenderable {

  private ModelRenderable() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Context context;
    private Uri source;

    public Builder setSource(Context context, Uri source) {
      this.context = context;
      this.source = source;
      return this;
    }

    /** Reads the model; the future fails when the file can't be read. */
    public CompletableFuture<ModelRenderable> build() {
      CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
      try (InputStream in = context.getAssets().open(source.getPath())) {
        in.readAllBytes();
        future.complete(new ModelRenderable());
      } catch (IOException | RuntimeException e) {
        future.completeExceptionally(e);
      }
      return future;
    }
  }
}
