/*
 * Preview implementation with extra public texture fields. The constructor only passes parent and
 * transform up, so every field starts at its default: textureDetached is false and the others are
 * null.
 */
package app.camera.preview;

import java.util.concurrent.atomic.AtomicReference;

import camera.PreviewSurfaceRequest;

import futures.FutureCompleter;

import listenable.ObservableFuture;

import viewcallbacks.SurfaceCallbacks;

/** The TextureView preview implementation. */
public final class TexturePreviewImplementation extends PreviewImplementation {
    public boolean textureDetached;
    public AtomicReference<FutureCompleter> nextFrameCompleter;
    public PreviewSurfaceRequest surfaceRequest;
    public ObservableFuture surfaceReleaseFuture;
    public SurfaceCallbacks notInUseListener;

    public TexturePreviewImplementation(PreviewView parent, PreviewTransform transform) {
        super(parent, transform);
    }
}
