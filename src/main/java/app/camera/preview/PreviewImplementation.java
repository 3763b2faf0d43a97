/*
 * Abstract base for ways of showing the camera preview inside a PreviewView, holding the parent
 * view and its PreviewTransform.
 */
package app.camera.preview;

import camera.PreviewSurfaceRequest;

import listenable.ObservableFuture;

import viewcallbacks.SurfaceCallbacks;

/** A way of showing the preview inside a {@link PreviewView}. */
public abstract class PreviewImplementation {
    public final PreviewView parent;
    public final PreviewTransform transform;

    protected PreviewImplementation(PreviewView parent, PreviewTransform transform) {
        this.parent = parent;
        this.transform = transform;
    }

    /**
     * Both base methods throw UnsupportedOperationException, so a subclass that is given surface
     * requests or frame waits must override them.
     */
    public void onSurfaceRequested(PreviewSurfaceRequest request, SurfaceCallbacks onSurfaceNotInUse) {
        throw new UnsupportedOperationException();
    }

    public ObservableFuture waitForNextFrame() {
        throw new UnsupportedOperationException();
    }
}
